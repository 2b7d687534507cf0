/*
 * Mutable upload settings with chainable setters: of() returns an empty instance and each setter
 * returns the same object. StsTools reads them to build the object key, the token or policy
 * lifetime, the host scheme and the optional OSS callback.
 */
package com.jz.aliyun.beans;

public class StsTokenConfig {
    /**
     * Root folder for keys, and the folder the STS policy grants writes under; "/" grants the
     * whole bucket.
     */
    private String basePath;
    /**
     * Folder for the key; token uploads prefix basePath unless it already starts with it, and
     * signed uploads require keys to start with it.
     */
    private String saveDir;
    /**
     * Appended after a dot to the generated file id.
     */
    private String ext;
    private String prefix;
    private String cdnHost;
    private String callback;
    /**
     * Start of the form-encoded callback body; StsTools appends more fields with "&".
     */
    private String callbackBody;
    /**
     * Lifetime in seconds for the STS token or post policy, and for the returned expire value.
     */
    private int tokenExpireSeconds;
    private boolean enableHttps;
    /**
     * Appended unencoded as the callback's data field.
     */
    private String data;
    
    public static StsTokenConfig of() {
        return new StsTokenConfig();
    }

    public String getBasePath() {
        return basePath;
    }

    public StsTokenConfig setBasePath(String basePath) {
        this.basePath = basePath;
        return this;
    }

    public String getSaveDir() {
        return saveDir;
    }

    public StsTokenConfig setSaveDir(String saveDir) {
        this.saveDir = saveDir;
        return this;
    }

    public String getExt() {
        return ext;
    }

    public StsTokenConfig setExt(String ext) {
        this.ext = ext;
        return this;
    }

    public String getPrefix() {
        return prefix;
    }

    public StsTokenConfig setPrefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    public String getCdnHost() {
        return cdnHost;
    }

    public StsTokenConfig setCdnHost(String cdnHost) {
        this.cdnHost = cdnHost;
        return this;
    }

    public String getCallback() {
        return callback;
    }

    public StsTokenConfig setCallback(String callback) {
        this.callback = callback;
        return this;
    }

    public String getCallbackBody() {
        return callbackBody;
    }

    public StsTokenConfig setCallbackBody(String callbackBody) {
        this.callbackBody = callbackBody;
        return this;
    }

    public int getTokenExpireSeconds() {
        return tokenExpireSeconds;
    }

    public StsTokenConfig setTokenExpireSeconds(int tokenExpireSeconds) {
        this.tokenExpireSeconds = tokenExpireSeconds;
        return this;
    }

    public boolean isEnableHttps() {
        return enableHttps;
    }

    public StsTokenConfig setEnableHttps(boolean enableHttps) {
        this.enableHttps = enableHttps;
        return this;
    }

    public String getData() {
        return data;
    }

    public StsTokenConfig setData(String data) {
        this.data = data;
        return this;
    }
}
