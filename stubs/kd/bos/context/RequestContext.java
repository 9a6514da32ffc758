// Stand-in of the platform type: the context of the current request (user, tenant, account).
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);
    /** 运行器的登录用户。 */
    public static final long DEFAULT_USER_ID = 1L;

    /**
     * User 1, account 1 and tenant "local" are fixed here for every thread, whereas the platform
     * takes the user, account and tenant from the signed-in session.
     */
    private String userId = String.valueOf(DEFAULT_USER_ID);
    private String userName = "administrator";
    private String accountId = "1";
    private String tenantId = "local";
    private String traceId;

    public static RequestContext get() {
        return CURRENT.get();
    }

    /** 后台线程沿用发起线程的上下文。 */
    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    /** 本次请求的跟踪号；运行器每个用户动作开始一次新请求。 */
    public String getTraceId() {
        if (traceId == null) {
            beginRequest();
        }
        return traceId;
    }

    /** 开始一次新请求：换一个跟踪号。 */
    public void beginRequest() {
        traceId = java.util.UUID.randomUUID().toString().replace("-", "");
    }

    /** 后台线程复制发起线程的上下文。 */
    public static RequestContext copyAndSet(RequestContext ctx) {
        RequestContext copy = new RequestContext();
        copy.userId = ctx.userId;
        copy.userName = ctx.userName;
        copy.accountId = ctx.accountId;
        copy.tenantId = ctx.tenantId;
        copy.traceId = ctx.traceId;
        CURRENT.set(copy);
        return copy;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserName() {
        return userName;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    /** 登录会话标识（本宿主一次运行一个会话）。 */
    public String getGlobalSessionId() {
        return "session-" + userId;
    }
}
