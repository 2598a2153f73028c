/*
 * Stand-in for the supply chain's remote invoice-plan write-back service (cloud mpscmm, app msbd),
 * reached through DispatchServiceHelper.invokeBizService. It works on the stand-in's invoice plans,
 * read from the runner's data file: "msbd_invoiceplan" rows whose "entryentity" rows carry project,
 * wbs, milestone (the linked milestone's id, 0 for none) and lockstatus ("locked" while waiting to
 * be unlocked, "unlocked"). A call naming an unknown entry id changes nothing and answers failure.
 */
package remote.mpscmm.msbd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class InvoicePlanProjectWriteBackService {

    static final String PLAN = "msbd_invoiceplan";
    static final String ENTRY = "entryentity";

    /**
     * Sets each entry's milestone to the given id (0 unlinks it). Answers success, results (entryId,
     * success, errorMsg per entry) and errorMsg.
     */
    public static Map<String, Object> batchUpdateMilestone(List<Map<Long, Long>> items) {
        List<DynamicObject> plans = Store.rows(PLAN);
        Map<Long, DynamicObject> entries = entries(plans);
        List<Map<String, Object>> results = new ArrayList<>();
        String errorMsg = null;
        for (Map<Long, Long> item : items) {
            for (Map.Entry<Long, Long> link : item.entrySet()) {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("entryId", link.getKey());
                DynamicObject entry = entries.get(link.getKey());
                if (entry == null) {
                    errorMsg = "开票计划分录不存在：" + link.getKey();
                    r.put("success", false);
                    r.put("errorMsg", errorMsg);
                } else {
                    entry.set("milestone", link.getValue());
                    r.put("success", true);
                }
                results.add(r);
            }
        }
        if (errorMsg == null) {
            plans.forEach(Store::save);
        }
        Map<String, Object> out = new HashMap<>();
        out.put("success", errorMsg == null);
        out.put("results", results);
        out.put("errorMsg", errorMsg);
        return out;
    }

    /** Unlocks the entries; false when an entry id is unknown. */
    public static Boolean batchUnlockByEntryIds(List<Long> entryIds) {
        List<DynamicObject> plans = Store.rows(PLAN);
        Map<Long, DynamicObject> entries = entries(plans);
        if (!entries.keySet().containsAll(entryIds)) {
            return false;
        }
        for (Long entryId : entryIds) {
            entries.get(entryId).set("lockstatus", "unlocked");
        }
        plans.forEach(Store::save);
        return true;
    }

    /** The entry rows of the plans by id. */
    static Map<Long, DynamicObject> entries(List<DynamicObject> plans) {
        Map<Long, DynamicObject> entries = new LinkedHashMap<>();
        for (DynamicObject plan : plans) {
            for (DynamicObject entry : plan.getDynamicObjectCollection(ENTRY)) {
                entries.put(entry.getLong("id"), entry);
            }
        }
        return entries;
    }
}
