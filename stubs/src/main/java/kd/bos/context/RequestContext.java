/*
 * Stand-in for the host platform's request context: the tenant, account, user and session of the
 * request that the current thread serves. No user means an anonymous request.
 */
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<RequestContext>() {
        @Override
        protected RequestContext initialValue() {
            return new RequestContext(null, null, null, null);
        }
    };

    private final String tenantId;
    private final String accountId;
    private final String userId;
    private final String globalSessionId;

    public RequestContext(String tenantId, String accountId, String userId, String globalSessionId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.userId = userId;
        this.globalSessionId = globalSessionId;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext requestContext) {
        CURRENT.set(requestContext);
    }

    public static void remove() {
        CURRENT.remove();
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUserId() {
        return userId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }
}
