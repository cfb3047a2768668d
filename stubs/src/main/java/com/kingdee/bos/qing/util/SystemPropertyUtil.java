/*
 * Stand-in for the analysis platform's settings: the settings are Java system properties.
 */
package com.kingdee.bos.qing.util;

public class SystemPropertyUtil {

    public static String getString(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return Boolean.parseBoolean(getString(key, String.valueOf(defaultValue)));
    }
}
