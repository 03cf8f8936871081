// Stand-in for the host platform: builds a request context for another user.
package kd.tdc.tdcs.bussiness.infrastructure.utils;

import kd.bos.context.RequestContext;

public class RequestContextUtils {

    /** A copy of the context (same trace id) whose current user is the given one. */
    public static RequestContext copyRequestContext(RequestContext ctx, String userIdText, String userName) {
        return ctx.copyFor(userIdText);
    }
}
