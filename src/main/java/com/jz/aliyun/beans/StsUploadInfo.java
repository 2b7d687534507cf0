/*
 * Fluent result bean for a browser upload grant: the temporary key pair and signature, target host
 * and object key, expiry, Base64 callback and policy, and the generated file name. It is built
 * with of() and chained setters, each returning this, and the tests read it back through the
 * getters.
 */
package com.jz.aliyun.beans;

public class StsUploadInfo {
    private String accessKeyId;
    private String secret;
    private String host;
    private String key;
    private String signature;
    /**
     * Expiry in epoch seconds; the tests expect roughly now plus the token lifetime, for example
     * 600 seconds ahead, give or take 5.
     */
    private long expire;
    /**
     * Base64 of a JSON object; the tests decode it to read callbackUrl and callbackBody, and
     * expect null when no callback URL is configured.
     */
    private String callback;
    private String policy;
    private String fileName;
    
    public static StsUploadInfo of() {
        return new StsUploadInfo();
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public StsUploadInfo setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
        return this;
    }

    public String getSecret() {
        return secret;
    }

    public StsUploadInfo setSecret(String secret) {
        this.secret = secret;
        return this;
    }

    public String getHost() {
        return host;
    }

    public StsUploadInfo setHost(String host) {
        this.host = host;
        return this;
    }

    public String getKey() {
        return key;
    }

    public StsUploadInfo setKey(String key) {
        this.key = key;
        return this;
    }

    public String getSignature() {
        return signature;
    }

    public StsUploadInfo setSignature(String signature) {
        this.signature = signature;
        return this;
    }

    public long getExpire() {
        return expire;
    }

    public StsUploadInfo setExpire(long expire) {
        this.expire = expire;
        return this;
    }

    public String getCallback() {
        return callback;
    }

    public StsUploadInfo setCallback(String callback) {
        this.callback = callback;
        return this;
    }

    public String getPolicy() {
        return policy;
    }

    public StsUploadInfo setPolicy(String policy) {
        this.policy = policy;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public StsUploadInfo setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }
}
