/*
 * Stand-in for the host platform's Qing context: the tenant, account and user of the current
 * RequestContext.
 */
package kd.bos.mservice.qingshared.common.context;

import com.kingdee.bos.qing.common.context.QingContext;

import kd.bos.context.RequestContext;

public class QingIntegratedContext extends QingContext {

    public QingIntegratedContext() {
        this(RequestContext.get());
    }

    private QingIntegratedContext(RequestContext requestContext) {
        super(requestContext.getTenantId(), requestContext.getAccountId(),
                requestContext.getUserId());
    }
}
