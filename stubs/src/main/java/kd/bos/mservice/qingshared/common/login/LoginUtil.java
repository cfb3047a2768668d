/*
 * Sign-in stand-in for the host platform's login service. A request is signed in as the tenant,
 * account and user of the settings qing.tenantId, qing.accountId and qing.userId, read on each
 * request (no user: anonymous); the replicated-login check always passes.
 */
package kd.bos.mservice.qingshared.common.login;

import com.kingdee.bos.qing.common.context.QingContext;
import com.kingdee.bos.qing.util.SystemPropertyUtil;

import kd.bos.context.RequestContext;

public class LoginUtil {

    public static void signIn(String sessionId) {
        RequestContext.set(new RequestContext(SystemPropertyUtil.getString("qing.tenantId", null),
                SystemPropertyUtil.getString("qing.accountId", null),
                SystemPropertyUtil.getString("qing.userId", null), sessionId));
    }

    public static void checkReplicatedLogin(QingContext qingContext) {
        // no other session can hold this sign-in
    }
}
