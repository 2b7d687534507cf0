/*
 * Command-line demo: registers a local STS endpoint for region cn-beijing, builds the OSS config
 * and upload-token settings from the arguments, then prints both upload grants from StsTools as
 * JSON.
 */
package com.jz.aliyun;

import com.aliyuncs.profile.DefaultProfile;
import com.jz.aliyun.beans.AliyunConfig;
import com.jz.aliyun.beans.StsTokenConfig;
import com.jz.aliyun.tools.StsTools;
import com.jz.common.utils.json.GsonTools;

/**
 * 示例：参数 OSS endpoint、bucket、AccessKeyId、AccessKeySecret、STS 替身端口、identity
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // args[4] is the port; registering it before any StsTools call points the SDK's STS
        // requests for cn-beijing at localhost.
        DefaultProfile.addEndpoint("cn-beijing", "Sts", "localhost:" + args[4]);
        AliyunConfig config = AliyunConfig.of().setEndpoint(args[0]).setBucketName(args[1])
                .setAccessKeyId(args[2]).setAccessKeySecret(args[3]);
        StsTokenConfig tokenConfig = StsTokenConfig.of().setBasePath("upload").setSaveDir("upload/avatar")
                .setPrefix("img_").setExt("png").setTokenExpireSeconds(900).setEnableHttps(true)
                .setCallback("https://example.com/oss/callback")
                .setCallbackBody("bucket=${bucket}&object=${object}&size=${size}").setData("user");
        StsTools tools = StsTools.getInstance(config);
        // Both calls pass args[5] as the identity and use the same token settings.
        System.out.println(GsonTools.gson.toJson(tools.getTemporaryUploadToken(args[5], tokenConfig)));
        System.out.println(GsonTools.gson.toJson(tools.getSignUploadTask(args[5], tokenConfig)));
    }
}
