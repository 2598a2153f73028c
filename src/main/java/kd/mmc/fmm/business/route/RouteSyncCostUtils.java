/*
 * Copies approved process routes into process-cost records, one for each source route. A single
 * query finds cost records already linked through srcroute, each source reuses its match or gets a
 * new one, and the header fields are overwritten. The entry rows are rebuilt with one row for each
 * activity of each process, and everything is saved in one batch at the end.
 */
package kd.mmc.fmm.business.route;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工艺路线同步工序费用：审核后的工艺路线按来源路线新增或覆盖工序费用，每个工序的每个加工作业一行，带上变更单信息
 */
public class RouteSyncCostUtils {

    /** 工序费用 */
    private static final String COST_ROUTE = "fmm_costroute";

    /**
     * A null or empty array returns without querying. Otherwise every route adds exactly one cost
     * record to the batch.
     */
    public static void syncCost(DynamicObject[] routes) {
        if (routes == null || routes.length == 0) {
            return;
        }
        List<Object> routeIds = new ArrayList<>(routes.length);
        for (DynamicObject route : routes) {
            routeIds.add(route.getPkValue());
        }
        // 已同步过的工序费用，按来源路线覆盖
        Map<Object, DynamicObject> costMap = new HashMap<>(routes.length);
        // One query covers all routes. The map is keyed by the source route's pk for the lookup
        // below.
        for (DynamicObject cost : BusinessDataServiceHelper.load(COST_ROUTE, "id,srcroute",
                new QFilter[]{new QFilter("srcroute", "in", routeIds)})) {
            costMap.put(cost.getDynamicObject("srcroute").getPkValue(), cost);
        }
        List<DynamicObject> costs = new ArrayList<>(routes.length);
        for (DynamicObject route : routes) {
            DynamicObject cost = costMap.get(route.getPkValue());
            if (cost == null) {
                cost = BusinessDataServiceHelper.newDynamicObject(COST_ROUTE);
                cost.set("srcroute", route);
            }
            cost.set("number", route.getString("number"));
            cost.set("createorg", route.getDynamicObject("createorg"));
            cost.set("material", route.getDynamicObject("material"));
            DynamicObjectCollection costEntry = cost.getDynamicObjectCollection("entry");
            // Clearing first makes each sync a full replace of the rows.
            costEntry.clear();
            for (DynamicObject process : route.getDynamicObjectCollection("processentry")) {
                // Process-level fields repeat on each activity row. A process with no activities
                // adds no rows, so processes with 3 and 0 activities give 3 rows.
                for (DynamicObject act : process.getDynamicObjectCollection("actentryentity")) {
                    DynamicObject row = costEntry.addNew();
                    row.set("processseq", process.get("seq"));
                    row.set("workcenter", process.getDynamicObject("workcenter"));
                    row.set("settlementunit", process.getDynamicObject("settlementunit"));
                    row.set("activity", act.getDynamicObject("activity"));
                    row.set("resource", act.getDynamicObject("actresource"));
                    row.set("baseqty", act.getBigDecimal("baseqty"));
                    row.set("ecnno", process.getString("entryecnno"));
                    row.set("ecnid", process.get("entryecnid"));
                }
            }
            costs.add(cost);
        }
        // One save call after all records are built.
        SaveServiceHelper.save(costs.toArray(new DynamicObject[0]));
    }
}
