/*
 * Mutable holder for the OSS endpoint, bucket name and access key pair, built with of() and then
 * chained setters, since each setter returns this. Example and the tests build one this way and
 * pass it to StsTools.getInstance.
 */
package com.jz.aliyun.beans;

public class AliyunConfig {
    private String endpoint;
    private String accessKeyId;
    private String accessKeySecret;
    private String bucketName;
    
    /**
     * Every field starts null, and nothing here checks that all four are set.
     */
    public static AliyunConfig of() {
        return new AliyunConfig();
    }

    public String getEndpoint() {
        return endpoint;
    }

    public AliyunConfig setEndpoint(String endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public AliyunConfig setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
        return this;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public AliyunConfig setAccessKeySecret(String accessKeySecret) {
        this.accessKeySecret = accessKeySecret;
        return this;
    }

    public String getBucketName() {
        return bucketName;
    }

    public AliyunConfig setBucketName(String bucketName) {
        this.bucketName = bucketName;
        return this;
    }
}
