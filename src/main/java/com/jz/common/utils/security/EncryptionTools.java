/*
 * Returns the MD5 of text as 32 lowercase hex characters.
 */
package com.jz.common.utils.security;

import org.apache.commons.codec.digest.DigestUtils;

public class EncryptionTools {
    /**
     * 32位小写MD5
     */
    public static String MD5(String text) {
        return DigestUtils.md5Hex(text);
    }
}
