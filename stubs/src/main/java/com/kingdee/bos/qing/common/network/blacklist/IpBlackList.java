/*
 * Stand-in for the analysis platform's address blacklist: the addresses that may not upload files
 * are the comma-separated list of the setting qing.file.blacklist, read on each question.
 */
package com.kingdee.bos.qing.common.network.blacklist;

import java.util.Arrays;

import com.kingdee.bos.qing.util.SystemPropertyUtil;

public class IpBlackList {

    private static final IpBlackList INSTANCE = new IpBlackList();

    public static IpBlackList getInstance() {
        return INSTANCE;
    }

    public boolean isInFileBlackList(String ip) {
        String blackList = SystemPropertyUtil.getString("qing.file.blacklist", "");
        return Arrays.asList(blackList.split("\\s*,\\s*")).contains(ip);
    }
}
