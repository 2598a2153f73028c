/*
 * Stand-in for the host platform's org unit service, on the data file's "bos_org" rows and their
 * "parent": the stand-in has one org structure, whatever the view.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class OrgUnitServiceHelper {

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
