/*
 * Stand-in for the analysis platform's in-process web request dispatcher: hands a call for a path,
 * such as /qing_rpt/runtime.do, to the handler registered for that path and app in
 * DispatchServiceHelper.
 */
package com.kingdee.bos.qing.common.framework.web.dependency;

import com.kingdee.bos.qing.common.context.QingContext;

import kd.bos.servicehelper.DispatchServiceHelper;

public class QingWebRequestDispatcher {

    public static Object syncDispatcher(QingContext qingContext, String appId, String path,
            String methodName, Object[] args) {
        return DispatchServiceHelper.invokeBOSService(appId, path, methodName, args);
    }
}
