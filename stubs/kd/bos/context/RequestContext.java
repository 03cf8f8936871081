// Stand-in for the host platform: the current user of a thread.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final String userId;

    private final String traceId;

    private RequestContext(String userId, String traceId) {
        this.userId = userId;
        this.traceId = traceId;
    }

    /** A new context for this user (runner and tests install it with set). */
    public static RequestContext create(long userId) {
        return new RequestContext(String.valueOf(userId), UUID.randomUUID().toString());
    }

    /** The thread's context; a thread without one gets user 0. */
    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = create(0L);
            CURRENT.set(ctx);
        }
        return ctx;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    /** Installs the context for this thread; null removes it. */
    public static void set(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    /** A copy with the same trace id for another user (used by RequestContextUtils). */
    public RequestContext copyFor(String userIdText) {
        return new RequestContext(userIdText, traceId);
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getTraceId() {
        return traceId;
    }
}
