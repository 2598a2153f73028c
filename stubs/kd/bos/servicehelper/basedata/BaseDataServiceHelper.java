/*
 * Stand-in for the host platform's base data service: which base data rows an org may use, and
 * an entity's control strategy. Orgs are the data file's "bos_org" rows (with their "parent");
 * control strategies are its "bd_ctrlstrategy" rows ("entity", "defaultctrlstrategy", "ctrlview").
 */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataServiceHelper {

    /** Rows created by the org or by an org above it: what is handed down to it. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        List<Long> orgs = new ArrayList<>();
        DynamicObject org = orgId == null ? null : Store.get(orgId);
        Long id = orgId;
        while (id != null && id != 0L && !orgs.contains(id)) {
            orgs.add(id);
            DynamicObject parent = org == null ? null : org.getDynamicObject("parent");
            id = parent == null ? null : parent.getLong("id");
            org = parent;
        }
        return new QFilter("createorg", "in", orgs);
    }

    /** The entity's control strategy row, or null when it has none. */
    public static DynamicObject getDefaultCtrlStrtgy(String entityName) {
        return BusinessDataServiceHelper.loadSingle("bd_ctrlstrategy", "entity,defaultctrlstrategy,ctrlview",
                new QFilter[]{new QFilter("entity", "=", entityName)});
    }

    /** The org view the entity's control strategy works on, or null. */
    public static DynamicObject getCtrlview(String entityName) {
        DynamicObject strategy = getDefaultCtrlStrtgy(entityName);
        return strategy == null ? null : strategy.getDynamicObject("ctrlview");
    }
}
