/*
 * Stand-in for the analysis platform's URL helper: query parameters encoded in UTF-8.
 */
package com.kingdee.bos.qing.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class URLUtil {

    private static final String UTF_8 = "UTF-8";

    /**
     * Appends name=value with "?" or "&"; a null value is appended as an empty one.
     */
    public static String appendParamToUrl(String url, String name, String value) {
        try {
            return url + (url.contains("?") ? "&" : "?") + URLEncoder.encode(name, UTF_8) + "="
                    + (value == null ? "" : URLEncoder.encode(value, UTF_8));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The decoded value of the first query parameter of that name, or null.
     */
    public static String getUrlParam(String url, String name) {
        int queryStart = url.indexOf('?');
        try {
            for (String param : url.substring(queryStart + 1).split("&")) {
                String[] pair = param.split("=", 2);
                if (pair.length == 2 && URLDecoder.decode(pair[0], UTF_8).equals(name)) {
                    return URLDecoder.decode(pair[1], UTF_8);
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }
}
