/*
 * Stand-in for the analysis platform's answer writer: an answer object as UTF-8 JSON bytes.
 */
package com.kingdee.bos.qing.response;

import java.nio.charset.StandardCharsets;

import com.kingdee.bos.qing.util.JsonUtil;

public class ResponseUtil {

    public static byte[] output(Object response) {
        return JsonUtil.encodeToString(response).getBytes(StandardCharsets.UTF_8);
    }
}
