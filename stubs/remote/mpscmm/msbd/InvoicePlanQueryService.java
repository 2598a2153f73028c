/*
 * Stand-in for the supply chain's remote invoice-plan query service (cloud mpscmm, app msbd),
 * reached through DispatchServiceHelper.invokeBizService, reading the stand-in's invoice plans (see
 * InvoicePlanProjectWriteBackService).
 */
package remote.mpscmm.msbd;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class InvoicePlanQueryService {

    /** The entries still locked whose wbs and project match one of the {wbsId, projectId} pairs, as {entryId} rows. */
    public static List<Map<String, Object>> queryPendingUnlockPlans(List<Map<String, Long>> conditions) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject entry : InvoicePlanProjectWriteBackService.entries(
                Store.rows(InvoicePlanProjectWriteBackService.PLAN)).values()) {
            if (!"locked".equals(entry.getString("lockstatus"))) {
                continue;
            }
            for (Map<String, Long> cond : conditions) {
                if (cond.get("wbsId") == entry.getLong("wbs") && cond.get("projectId") == entry.getLong("project")) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("entryId", entry.getLong("id"));
                    rows.add(row);
                    break;
                }
            }
        }
        return rows;
    }
}
