/*
 * Stand-in for the host platform's request context: the current user and org come from the
 * runner's parameters ("user", "org").
 */
package kd.bos.context;

import host.Store;
import host.Values;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return Values.toLong(Store.PARAMS.get("user"));
    }

    public long getOrgId() {
        return Values.toLong(Store.PARAMS.get("org"));
    }
}
