/*
 * Issues upload credentials for an OSS bucket in one of two ways. getTemporaryUploadToken obtains
 * temporary STS credentials through AssumeRole, with a policy limited to upload actions under
 * basePath. getSignUploadTask signs a browser POST policy with the long-lived key pair instead.
 * Both build a key of saveDir, a generated file id and the extension, and fill an StsUploadInfo.
 * When a callback URL is set, both also attach a Base64 JSON callback whose form body carries the
 * file id, the key and OSS image variables.
 */
package com.jz.aliyun.tools;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.common.utils.BinaryUtil;
import com.aliyun.oss.model.MatchMode;
import com.aliyun.oss.model.PolicyConditions;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.exceptions.ServerException;
import com.aliyuncs.http.MethodType;
import com.aliyuncs.http.ProtocolType;
import com.aliyuncs.profile.DefaultProfile;
import com.aliyuncs.profile.IClientProfile;
import com.aliyuncs.sts.model.v20150401.AssumeRoleRequest;
import com.aliyuncs.sts.model.v20150401.AssumeRoleResponse;
import com.jz.aliyun.beans.AliyunConfig;
import com.jz.aliyun.beans.StsTokenConfig;
import com.jz.aliyun.beans.StsUploadInfo;
import com.jz.common.utils.json.GsonTools;
import com.jz.common.utils.jz.IdTools;
import com.jz.common.utils.security.EncryptionTools;
import com.jz.common.utils.text.StringTools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StsTools {
    private static final Logger logger = LoggerFactory.getLogger(StsTools.class);
    // STS 请求所用的区域
    private static final String REGION_CN_BEIJING = "cn-beijing";
    
    /**
     * Sent as the version on every AssumeRole request.
     */
    private static final String STS_API_VERSION = "2015-04-01";
    
    // 角色
    private static final String roleArn = "acs:ram::ACCOUNT_ID:role/ramonlyupload";
    
    /**
     * Supplies the bucket, endpoint and access key pair; each getInstance call builds a new
     * wrapper around it.
     */
    private AliyunConfig config;
    
    private StsTools(AliyunConfig config) {
        this.config = config;
    }
    
    public static StsTools getInstance(AliyunConfig config) {
        return new StsTools(config);
    }
    
    /**
     * Encodes the identity plus 10 random characters, so repeated calls for the same identity give
     * different ids; the prefix goes through StringTools.ternary first.
     */
    private String getFileId(String prefix, String identity) {
        return StringTools.ternary(prefix) + IdTools.encode(identity + StringTools.RandomString.random(10));
    }
    
    /**
     * Extends the caller's body with "&name=value" pairs in order: host (only if non-blank),
     * fileId, path, OSS variables and data.
     */
    private String getCallbackBody(String callbackBody,
            String host, String fileId, String savePath, String data) throws UnsupportedEncodingException {
        if (StringTools.isNotEmptyAndBlank(host)) {
            callbackBody += "&host=" + host;
        }
        // Only the path is URL-encoded; the fileId, the host and data go in as they are.
        callbackBody += "&fileId=" + fileId + "&path=" + URLEncoder.encode(savePath, "UTF-8");
        // OSS fills these ${...} placeholders when it calls back, giving the uploaded file's MIME
        // type and image format, height and width.
        callbackBody += "&mimeType=${mimeType}&imageInfo.format=${imageInfo.format}&imgHeight=${imageInfo.height}&imgWidth=${imageInfo.width}";
        callbackBody += "&data=" + data;
        return callbackBody;
    }
    
    /**
     * 获取【阿里云】STS临时令牌【后台上传】
     */
    public StsUploadInfo getTemporaryUploadToken(String identity, StsTokenConfig tokenConfig) throws Exception {
        // Path trace: basePath "upload", saveDir "img", ext "jpg" gives "upload/img/<fileId>.jpg";
        // saveDir "upload/img/" is kept and gives the same key.
        String fileId = getFileId(tokenConfig.getPrefix(), identity);
        String path = tokenConfig.getSaveDir();
        // This is a plain prefix test, so saveDir "uploads" with basePath "upload" is left
        // unchanged.
        if (!path.startsWith(tokenConfig.getBasePath())) {
            path = tokenConfig.getBasePath() + "/" + path;
        }
        if (!path.endsWith("/")) {
            path += "/";
        }
        path += fileId + "." + tokenConfig.getExt();
        StsUploadInfo info = StsUploadInfo.of();
        // The MD5 of the identity names the STS session, so the same identity always gets the same
        // session name.
        String roleSessionName = EncryptionTools.MD5(identity);
        // 定制policy
        String policy = buildPolicy(tokenConfig.getBasePath(), config.getBucketName());
        // 获取token
        AssumeRoleResponse resp = assumeRole(config.getAccessKeyId(),
                config.getAccessKeySecret(), roleArn, roleSessionName, policy,
                ProtocolType.HTTPS, tokenConfig.getTokenExpireSeconds());
        // When HTTPS is disabled, no scheme is added, so the host is just "bucket.endpoint".
        StringBuilder ossHost = new StringBuilder(config.getBucketName()).append(".");
        if (tokenConfig.isEnableHttps()) {
            ossHost.insert(0, "https://");
        }
        ossHost.append(config.getEndpoint());
        // The STS security token is returned in the signature field; expire is in epoch seconds,
        // counted from now rather than from the STS response.
        info.setAccessKeyId(resp.getCredentials().getAccessKeyId())
                .setSecret(resp.getCredentials().getAccessKeySecret())
                .setHost(ossHost.toString())
                .setKey(path)
                .setSignature(resp.getCredentials().getSecurityToken())
                .setExpire(System.currentTimeMillis() / 1000 + tokenConfig.getTokenExpireSeconds());
        // The callback is built only when a callback URL is present; otherwise it stays unset.
        if (StringTools.isNotEmpty(tokenConfig.getCallback())) {
            String callbackBody = getCallbackBody(tokenConfig.getCallbackBody(), tokenConfig.getCdnHost(), fileId, path, tokenConfig.getData());
            logger.info("set callback {}, {}", tokenConfig.getCallback(), callbackBody);
            info.setCallback(genCallback(tokenConfig.getCallback(), callbackBody));
        }
        return info;
    }
    
    /**
     * 获取阿里云API签名上传任务【前端上传】
     */
    public StsUploadInfo getSignUploadTask(String identity, StsTokenConfig tokenConfig) throws UnsupportedEncodingException {
        
        // The client is used here only to build and sign the policy, and it is shut down right
        // after signing.
        OSSClient client = new OSSClient(config.getEndpoint(), config.getAccessKeyId(), config.getAccessKeySecret());
        
        String ossHost = config.getBucketName() + "." + config.getEndpoint();
        ossHost = (tokenConfig.isEnableHttps() ? "https://" : "http://") + ossHost;
        // Milliseconds here; divided by 1000 for the returned expire value.
        long expireEndTime = System.currentTimeMillis() + tokenConfig.getTokenExpireSeconds() * 1000;
        Date expiration = new Date(expireEndTime);
        PolicyConditions policyConds = new PolicyConditions();
        // Allows bodies from 0 to 1048576000 bytes, which is 1000 × 1048576, or 1000 MiB.
        policyConds.addConditionItem(PolicyConditions.COND_CONTENT_LENGTH_RANGE, 0, 1048576000);
        // The key built below is saveDir + "/" + fileName, so it meets this prefix condition;
        // basePath is not prepended here, unlike in the token flow.
        policyConds.addConditionItem(MatchMode.StartWith, PolicyConditions.COND_KEY, tokenConfig.getSaveDir());
        
        String postPolicy = client.generatePostPolicy(expiration, policyConds);
        
        byte[] binaryData = postPolicy.getBytes("UTF-8");
        String encodedPolicy = BinaryUtil.toBase64String(binaryData);
        
        String postSignature = client.calculatePostSignature(postPolicy);
        client.shutdown();
        String fileId = getFileId(tokenConfig.getPrefix(), identity);
        String fileName = fileId + "." + tokenConfig.getExt();
        String savePath = tokenConfig.getSaveDir() + "/" + fileName;
        StsUploadInfo info = StsUploadInfo.of()
                .setAccessKeyId(config.getAccessKeyId())
                .setHost(ossHost)
                .setPolicy(encodedPolicy)
                .setSignature(postSignature)
                .setKey(savePath)
                .setFileName(fileName)
                .setExpire(expireEndTime / 1000);
        // The callback host is chosen by StringTools.ternary from the CDN host and the bucket
        // host, not left blank as it can be in the token flow.
        if (StringTools.isNotEmpty(tokenConfig.getCallback())) {
            String callbackBody = getCallbackBody(tokenConfig.getCallbackBody(),
                    StringTools.ternary(tokenConfig.getCdnHost(), ossHost),
                    fileId, savePath, tokenConfig.getData());
            logger.info("set callback {}, {}", tokenConfig.getCallback(), callbackBody);
            info.setCallback(genCallback(tokenConfig.getCallback(), callbackBody));
        }
        return info;
    }
    
    private String buildPolicy(String basepath, String bucket) {
        List<String> actions = new ArrayList<>();
        actions.add("oss:PutObject");
        actions.add("oss:InitMultipartUpload");
        actions.add("oss:UploadPart");
        actions.add("oss:ListParts");
        actions.add("oss:CompleteMultipartUpload");
        actions.add("oss:DeleteMultipartUpload");
        List<String> resources = new ArrayList<>();
        resources.add("acs:oss:*:*:" + bucket);
        if ("/".equals(basepath)) {
            resources.add("acs:oss:*:*:" + bucket + "/*");
        } else {
            resources.add("acs:oss:*:*:" + bucket + "/" + basepath + "/*");
        }
        Map<String, Object> statement = new HashMap<>();
        statement.put("Action", actions);
        statement.put("Resource", resources);
        statement.put("Effect", "Allow");
        Map<String, Object> policy = new HashMap<>();
        policy.put("Statement", Arrays.asList(statement));
        policy.put("Version", "1");
        return GsonTools.gson.toJson(policy);
    }
    
    /**
     * Builds a new STS client for cn-beijing from the given keys and sends one POST AssumeRole
     * request. The inline policy narrows what the assumed role may do, and STS or client failures
     * surface as the declared exceptions.
     */
    private AssumeRoleResponse assumeRole(String accessKeyId, String accessKeySecret, String roleArn,
            String roleSessionName, String policy, ProtocolType protocolType, long durationSeconds)
            throws ServerException, ClientException {
        IClientProfile profile = DefaultProfile.getProfile(REGION_CN_BEIJING, accessKeyId, accessKeySecret);
        DefaultAcsClient client = new DefaultAcsClient(profile);

        // 创建一个 AssumeRoleRequest 并设置请求参数
        final AssumeRoleRequest request = new AssumeRoleRequest();
        request.setVersion(STS_API_VERSION);
        request.setMethod(MethodType.POST);
        request.setProtocol(protocolType);
        request.setRoleArn(roleArn);
        request.setRoleSessionName(roleSessionName);
        request.setPolicy(policy);
        request.setDurationSeconds(durationSeconds);
        
        // 发起请求，并得到响应
        return client.getAcsResponse(request);
    }
    
    /**
     * Serialises the URL, the body and the form-urlencoded body type as JSON, then Base64-encodes
     * it, as OSS expects in its callback parameter.
     */
    private String genCallback(String callbackUrl, String callbackBody) throws UnsupportedEncodingException {
        Map<String, String> callback = new HashMap<>();
        callback.put("callbackUrl", callbackUrl);
        callback.put("callbackBody", callbackBody);
        callback.put("callbackBodyType", "application/x-www-form-urlencoded");
        // getBytes() uses the platform default charset to turn the JSON into bytes.
        return new String(Base64.encodeBase64(GsonTools.gson.toJson(callback).getBytes()));
    }
    
    
}
