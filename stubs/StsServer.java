// Stand-in for the Aliyun STS AssumeRole endpoint (not Aliyun's server), for running this project here.
// Start from the project root: java stubs/StsServer.java PORT ACCESS_KEY_ID (key: stubs/localhost.p12, password changeit)

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StsServer {
    private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws Exception {
        String accessKeyId = args[1];
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            // SDK 把全部参数放在查询串里
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int i = pair.indexOf('=');
                query.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
            String requestId = UUID.randomUUID().toString().toUpperCase();
            int status = 200;
            String body;
            // Only AccessKeyId is compared and the Signature parameter is never checked, unlike
            // Aliyun STS, which rejects a request whose signature does not match the secret.
            if (!accessKeyId.equals(query.get("AccessKeyId"))) {
                status = 404;
                body = error(requestId, "InvalidAccessKeyId.NotFound", "Specified access key is not found.");
            } else if (query.get("RoleArn") == null || query.get("RoleSessionName") == null) {
                status = 400;
                body = error(requestId, "MissingParameter", "RoleArn and RoleSessionName are required.");
            } else {
                // Any DurationSeconds is accepted, unlike Aliyun STS, which rejects values below
                // 900 seconds or above the role's maximum session length.
                long seconds = Long.parseLong(query.getOrDefault("DurationSeconds", "3600"));
                String expiration = Instant.now().plusSeconds(seconds).truncatedTo(ChronoUnit.SECONDS).toString();
                String session = query.get("RoleSessionName");
                body = "{\"RequestId\":\"" + requestId + "\","
                        + "\"AssumedRoleUser\":{\"Arn\":\"" + query.get("RoleArn") + "/" + session + "\","
                        + "\"AssumedRoleId\":\"" + random(18) + ":" + session + "\"},"
                        + "\"Credentials\":{\"AccessKeyId\":\"STS." + random(24) + "\","
                        + "\"AccessKeySecret\":\"" + random(44) + "\","
                        + "\"SecurityToken\":\"" + random(128) + "\","
                        + "\"Expiration\":\"" + expiration + "\"}}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("STS stand-in on https://localhost:" + args[0]);
    }

    private static String error(String requestId, String code, String message) {
        return "{\"RequestId\":\"" + requestId + "\",\"Code\":\"" + code + "\",\"Message\":\"" + message + "\"}";
    }

    private static String random(int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
