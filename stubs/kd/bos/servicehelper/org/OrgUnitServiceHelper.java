/*
 * Stand-in for the host platform's organisation service: the root org is the runner's parameter
 * "rootorg"; an org's business functions are the codes listed in the "orgfunctions" field of its
 * stored row (e.g. "01,04,05").
 */
package kd.bos.servicehelper.org;

import java.util.Arrays;

import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;

public class OrgUnitServiceHelper {

    public static long getRootOrgId() {
        return Values.toLong(Store.PARAMS.get("rootorg"));
    }

    public static boolean checkOrgFunction(Long orgId, String orgFunction) {
        DynamicObject org = Store.get(orgId);
        String functions = org == null ? null : org.getString("orgfunctions");
        return functions != null && Arrays.asList(functions.split("\\s*,\\s*")).contains(orgFunction);
    }
}
