/*
 * Stand-in for the host platform's organisation service, on the data file's "bos_org" rows: the
 * root org is the runner's parameter "rootorg"; an org's business functions are the codes listed in
 * the "orgfunctions" field of its stored row (e.g. "01,04,05"); subordinates follow "parent", in one
 * org structure whatever the view.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    /** The orgs below the given ones (at any depth), and the given ones too when includeSelf. */
    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf) {
        List<Long> found = new ArrayList<>(orgIds);
        for (int i = 0; i < found.size(); i++) {
            for (DynamicObject org : Store.rows("bos_org")) {
                DynamicObject parent = org.getDynamicObject("parent");
                if (parent != null && parent.getLong("id") == found.get(i) && !found.contains(org.getLong("id"))) {
                    found.add(org.getLong("id"));
                }
            }
        }
        if (!includeSelf) {
            found.removeAll(orgIds);
        }
        return found;
    }
}
