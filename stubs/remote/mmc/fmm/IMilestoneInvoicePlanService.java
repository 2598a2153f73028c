/*
 * Stand-in for the remote milestone invoice-plan service (cloud mmc, app fmm), reached through
 * DispatchServiceHelper.invokeBizService. It writes the invoice plan of each request into its
 * milestone, the "pmts_task" row whose id is milestoneId: each entry becomes (or refreshes) the
 * milestone's "invoiceplan" row of the same invoiceplanentry. A request naming an unknown milestone
 * or an entry id missing from the stand-in's invoice plans ("msbd_invoiceplan") changes nothing and
 * answers failure.
 */
package remote.mmc.fmm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class IMilestoneInvoicePlanService {

    /** Request key and milestone invoiceplan field of each value written. */
    private static final String[][] FIELDS = {{"invoicePlanId", "invoiceplanid"}, {"billNo", "billno"},
        {"invoiceDate", "invoicedate"}, {"invoiceRate", "invoicerate"}, {"invoiceAmt", "invoiceamt"}, {"currency", "currency_id"}};

    /** Answers success, totalProcessed (entries written) and errorMsg. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> batchWriteInvoicePlanToMilestone(List<Map<String, Object>> requests) {
        List<DynamicObject> milestones = new ArrayList<>();
        String errorMsg = null;
        int total = 0;
        for (Map<String, Object> req : requests) {
            DynamicObject milestone = "pmts_task".equals(Store.entityOf(req.get("milestoneId")))
                    ? Store.get(req.get("milestoneId")) : null;
            if (milestone == null) {
                errorMsg = "里程碑不存在：" + req.get("milestoneId");
                continue;
            }
            for (Map<String, Object> plan : (List<Map<String, Object>>) req.get("invoicePlanEntryIds")) {
                long entryId = Long.parseLong(String.valueOf(plan.get("entryId")));
                if (Query.query("msbd_invoiceplan", "entryentity.id",
                        new QFilter[]{new QFilter("entryentity.id", "=", entryId)}, null, 1).isEmpty()) {
                    errorMsg = "开票计划分录不存在：" + entryId;
                    continue;
                }
                DynamicObject row = null;
                for (DynamicObject r : milestone.getDynamicObjectCollection("invoiceplan")) {
                    if (r.getLong("invoiceplanentry") == entryId) {
                        row = r;
                    }
                }
                if (row == null) {
                    row = milestone.getDynamicObjectCollection("invoiceplan").addNew();
                    row.set("invoiceplanentry", entryId);
                }
                for (String[] field : FIELDS) {
                    if (plan.containsKey(field[0])) {
                        Object value = plan.get(field[0]);
                        row.set(field[1], "invoiceplanid".equals(field[1]) ? Long.valueOf((String) value) : value);
                    }
                }
                total++;
            }
            milestones.add(milestone);
        }
        if (errorMsg == null) {
            milestones.forEach(Store::save);
        }
        Map<String, Object> out = new HashMap<>();
        out.put("success", errorMsg == null);
        out.put("totalProcessed", errorMsg == null ? total : 0);
        out.put("errorMsg", errorMsg);
        return out;
    }
}
