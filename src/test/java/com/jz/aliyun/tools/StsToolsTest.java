/*
 * JUnit 4 tests of StsTools against a local HTTPS server that is launched once per class from
 * stubs/StsServer.java and accepts only CONFIG's access key id. They check the STS credentials,
 * key shape, expiry and callback body from getTemporaryUploadToken, and the host, key, HMAC-SHA1
 * signature, policy and callback from getSignUploadTask. startStsServer must run before any test,
 * because it sets the SDK endpoint and the JVM trust store.
 */
package com.jz.aliyun.tools;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.aliyun.oss.common.comm.IdleConnectionReaper;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.profile.DefaultProfile;
import com.jz.aliyun.beans.AliyunConfig;
import com.jz.aliyun.beans.StsTokenConfig;
import com.jz.aliyun.beans.StsUploadInfo;
import com.jz.common.utils.json.GsonTools;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class StsToolsTest {
    private static final String ENDPOINT = "oss-cn-beijing.aliyuncs.com";
    private static final String OSS_HOST = "https://bucket." + ENDPOINT;
    private static final AliyunConfig CONFIG = AliyunConfig.of().setEndpoint(ENDPOINT).setBucketName("bucket")
            .setAccessKeyId("LTAItest").setAccessKeySecret("secret");
    private static Process stsServer;

    // 启动 STS 替身（stubs/StsServer.java），SDK 指向它并信任其证书
    @BeforeClass
    public static void startStsServer() throws Exception {
        int port;
        // Binding port 0 asks the OS for a free port; the socket is closed before the server
        // process binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the current JVM's single-file source launcher with the port and CONFIG's key id,
        // merging stderr into stdout; the paths are relative, so the tests must run from the
        // project root.
        stsServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StsServer.java",
                String.valueOf(port), CONFIG.getAccessKeyId()).redirectErrorStream(true).start();
        // Blocks until the server prints its first line, which it does after start(), so the tests
        // do not race the startup.
        new BufferedReader(new InputStreamReader(stsServer.getInputStream())).readLine();
        DefaultProfile.addEndpoint("cn-beijing", "Sts", "localhost:" + port);
        // The server's certificate comes from stubs/localhost.p12; making that file the JVM trust
        // store lets the SDK's HTTPS calls accept the certificate.
        System.setProperty("javax.net.ssl.trustStore", "stubs/localhost.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @AfterClass
    public static void stopStsServer() {
        stsServer.destroy();
    }

    private static StsTokenConfig tokenConfig() {
        return StsTokenConfig.of().setBasePath("upload").setSaveDir("avatar").setPrefix("img_").setExt("png")
                .setTokenExpireSeconds(600).setEnableHttps(true).setCdnHost("https://cdn.example.com")
                .setCallback("https://example.com/callback").setCallbackBody("object=${object}").setData("d1");
    }

    /**
     * Decodes the Base64 callback to JSON and returns one named field, such as callbackBody or
     * callbackUrl.
     */
    private static String callback(StsUploadInfo info, String name) {
        return (String) GsonTools.gson.fromJson(new String(Base64.getDecoder().decode(info.getCallback()), UTF_8),
                Map.class).get(name);
    }

    @Test
    public void temporaryUploadToken() throws Exception {
        StsUploadInfo info = StsTools.getInstance(CONFIG).getTemporaryUploadToken("user-1", tokenConfig());
        assertTrue(info.getAccessKeyId().startsWith("STS."));
        assertTrue(info.getSecret().length() > 0 && info.getSignature().length() > 0);
        assertEquals(OSS_HOST, info.getHost());
        assertTrue(info.getKey().matches("upload/avatar/img_[0-9a-z]+\\.png"));
        // Expiry must be within 5 seconds of now plus the 600-second lifetime set in tokenConfig.
        assertEquals(System.currentTimeMillis() / 1000 + 600, info.getExpire(), 5);
        // Strips the folder and the 4-character ".png" to get the generated id, so
        // upload/avatar/img_ab12.png gives img_ab12.
        String fileId = info.getKey().substring("upload/avatar/".length(), info.getKey().length() - 4);
        // The callback body must carry the CDN host, that id and the URL-encoded key, in that
        // order.
        assertTrue(callback(info, "callbackBody").contains("&host=https://cdn.example.com&fileId="
                + fileId + "&path=" + URLEncoder.encode(info.getKey(), "UTF-8")));
    }

    @Test
    public void temporaryUploadTokenSavePathBlankCdnHostAndWrongKey() throws Exception {
        // A trailing slash in saveDir must not double the slash in the key, and a blank CDN host
        // must drop the host field from the callback body.
        StsUploadInfo info = StsTools.getInstance(CONFIG).getTemporaryUploadToken("user-1",
                tokenConfig().setSaveDir("upload/avatar/").setCdnHost(" "));
        assertTrue(info.getKey().matches("upload/avatar/img_[0-9a-z]+\\.png"));
        assertFalse(callback(info, "callbackBody").contains("&host="));
        AliyunConfig wrongKey = AliyunConfig.of().setEndpoint(ENDPOINT).setBucketName("bucket")
                .setAccessKeyId("wrong").setAccessKeySecret("secret");
        // A key id the server does not know must raise a ClientException with the server's error
        // code; reaching fail() means no exception was thrown.
        try {
            StsTools.getInstance(wrongKey).getTemporaryUploadToken("user-1", tokenConfig());
            fail();
        } catch (ClientException e) {
            assertEquals("InvalidAccessKeyId.NotFound", e.getErrCode());
        }
    }

    @Test
    public void signUploadTask() throws Exception {
        // Compares the OSS idle reaper's count of connection managers before and after the call,
        // so the call must not leave an OSS client registered.
        int connectionManagers = IdleConnectionReaper.size();
        StsUploadInfo info = StsTools.getInstance(CONFIG).getSignUploadTask("user-1", tokenConfig().setCdnHost(""));
        assertEquals(connectionManagers, IdleConnectionReaper.size());
        assertEquals(OSS_HOST, info.getHost());
        assertTrue(info.getFileName().matches("img_[0-9a-z]+\\.png"));
        // Here the key is saveDir plus the file name, without basePath, unlike the temporary-token
        // key, which starts with upload/.
        assertEquals("avatar/" + info.getFileName(), info.getKey());
        // Recomputes the expected signature as the Base64 HMAC-SHA1 of the Base64 policy under
        // CONFIG's long-term secret.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("secret".getBytes(UTF_8), "HmacSHA1"));
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(info.getPolicy().getBytes(UTF_8))), info.getSignature());
        // The decoded policy must restrict uploads to keys starting with saveDir.
        assertTrue(new String(Base64.getDecoder().decode(info.getPolicy()), UTF_8)
                .contains("[\"starts-with\",\"$key\",\"avatar\"]"));
        assertEquals(System.currentTimeMillis() / 1000 + 600, info.getExpire(), 5);
        assertEquals("https://example.com/callback", callback(info, "callbackUrl"));
        String fileId = info.getFileName().substring(0, info.getFileName().length() - 4);
        String body = callback(info, "callbackBody");
        assertTrue(body.contains("&host=" + OSS_HOST + "&fileId=" + fileId + "&path=" + URLEncoder.encode(info.getKey(), "UTF-8")));
        assertTrue(body.endsWith("&data=d1"));
    }

    @Test
    public void signUploadTaskHttpCdnHostNoCallbackAndNewIds() throws Exception {
        StsTools tools = StsTools.getInstance(CONFIG);
        // With https off the host becomes http, and an empty callback URL leaves the callback
        // null.
        StsUploadInfo plain = tools.getSignUploadTask("user-1", tokenConfig().setEnableHttps(false).setCallback(""));
        assertEquals("http://bucket." + ENDPOINT, plain.getHost());
        assertNull(plain.getCallback());
        // A second call must produce a different file name, and must use the CDN host when one is
        // set.
        StsUploadInfo other = tools.getSignUploadTask("user-1", tokenConfig());
        assertTrue(callback(other, "callbackBody").contains("&host=https://cdn.example.com&"));
        assertNotEquals(plain.getFileName(), other.getFileName());
    }
}
