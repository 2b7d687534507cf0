/*
 * Shares one default Gson instance for JSON encoding and decoding.
 */
package com.jz.common.utils.json;

import com.google.gson.Gson;

public class GsonTools {
    public static final Gson gson = new Gson();
}
