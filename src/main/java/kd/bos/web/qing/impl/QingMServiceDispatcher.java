/*
 * Calls a method of a back-end service of an app; the service's own errors come back unchecked.
 */
package kd.bos.web.qing.impl;

import kd.bos.servicehelper.DispatchServiceHelper;

public class QingMServiceDispatcher {

    public static Object dispatch(String appId, String serviceName, String methodName,
            Object[] args) {
        return DispatchServiceHelper.invokeBOSService(appId, serviceName, methodName, args);
    }
}
