/*
 * Gives the MD5 of text as an unsigned base-36 number, so the result runs up to 25 characters.
 */
package com.jz.common.utils.jz;

import java.math.BigInteger;

import org.apache.commons.codec.digest.DigestUtils;

public class IdTools {
    /**
     * 文本转为只含字母数字的短id，同一文本得到同一id
     */
    public static String encode(String text) {
        return new BigInteger(1, DigestUtils.md5(text)).toString(36);
    }
}
