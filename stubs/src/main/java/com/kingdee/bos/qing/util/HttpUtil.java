/*
 * Stand-in for the analysis platform's HTTP helper.
 */
package com.kingdee.bos.qing.util;

import javax.servlet.http.HttpServletRequest;

public class HttpUtil {

    public static String getRemoteClientIp(HttpServletRequest request) {
        return request.getRemoteAddr();
    }
}
