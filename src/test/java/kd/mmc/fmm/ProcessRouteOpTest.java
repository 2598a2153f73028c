/*
 * Runs save, audit and refreshattr on process routes and checks the stored route and the cost
 * route built on audit. ROUTE has unit 601 and two process rows: row 11 with two activities and no
 * settlement unit, and row 12, a storage point with settlement unit 602. The route helper adds
 * activity 851 numbered ACT1 so messages can name it.
 */
package kd.mmc.fmm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.JobTest;
import kd.bos.dataentity.entity.DynamicObject;

public class ProcessRouteOpTest extends JobTest {

    private static final String ROUTE = "{'id': 1, 'number': 'R1', 'status': 'B', 'createorg': {'id': 100}, 'material': {'id': 201}, 'unit': {'id': 601},"
            + " 'processentry': [{'id': 11, 'seq': 1, 'workcenter': {'id': 801}, 'entryecnno': 'ECN-3', 'actentryentity': ["
            + "{'id': 111, 'activity': {'id': 851}, 'actresource': {'id': 861}, 'baseqty': 2}, {'id': 112, 'activity': {'id': 852}, 'baseqty': 1}]},"
            + " {'id': 12, 'seq': 2, 'workcenter': {'id': 801}, 'storagepoint': true, 'settlementunit': {'id': 602}}]}";

    private void route(String key, String operate) {
        run("{'data': {'bd_activity': [{'id': 851, 'number': 'ACT1'}]}, 'operate': {'entity': 'pdm_route', 'key': '" + key + "', " + operate + "}}");
    }

    @Test
    public void savingFillsEmptySettlementUnitsFromTheRouteUnit() {
        route("save", "'new': [" + ROUTE + "]");
        assertTrue(messages(), result.isSuccess());
        assertEquals(601L, stored(11).getLong("settlementunit_id"));
        assertEquals(602L, stored(12).getLong("settlementunit_id"));
    }

    @Test
    public void theRouteSaveChecksRefuseTheirCases() {
        // Route 2 has no createorg; its first process row lacks a work center, ends before it
        // starts, has an activity with base quantity 0 and repeats 851, and both rows are storage
        // points.
        route("save", "'new': [{'id': 2, 'processentry': [{'id': 21, 'storagepoint': true, 'entryvaliddate': '2026-03-01',"
                + " 'entryinvaliddate': '2026-02-01', 'actentryentity': [{'id': 211, 'activity': {'id': 851}, 'baseqty': 0},"
                + " {'id': 212, 'activity': {'id': 851}, 'baseqty': 1}]}, {'id': 22, 'workcenter': {'id': 801}, 'storagepoint': true}]}]");
        assertFalse(result.isSuccess());
        String m = messages();
        assertTrue(m, m.contains("请填写“创建组织”。"));
        assertTrue(m, m.contains("工序信息第1行，请填写“工作中心”。"));
        assertTrue(m, m.contains("工序信息第1行，生效日期不能晚于失效日期。"));
        assertTrue(m, m.contains("工序信息第1行，加工作业第1行，作业基准数必须大于0。"));
        assertTrue(m, m.contains("工序信息第1行，作业“ACT1”重复。"));
        assertTrue(m, m.contains("工艺路线只能有一个工序为入库点。"));
        // The refused route leaves pdm_route empty.
        assertTrue(rows("pdm_route").isEmpty());
    }

    @Test
    public void anAuditedRouteSyncsOneCostRowPerActivity() {
        // Audit yields one cost route linked through srcroute, with one row per activity of row
        // 11; the first carries resource 861, base quantity 2 and the process row's ECN number.
        route("audit", "'new': [" + ROUTE + "]");
        assertTrue(messages(), result.isSuccess());
        DynamicObject cost = rows("fmm_costroute").get(0);
        assertEquals(1L, cost.getLong("srcroute_id"));
        assertEquals(2, cost.getDynamicObjectCollection("entry").size());
        DynamicObject row = cost.getDynamicObjectCollection("entry").get(0);
        assertEquals(861L, row.getLong("resource_id"));
        assertEquals(2, row.getBigDecimal("baseqty").intValue());
        assertEquals("ECN-3", row.getString("ecnno"));
    }

    @Test
    public void refreshAttrRunsUnchanged() {
        run("{'data': {'pdm_route': [" + ROUTE + "]}, 'operate': {'entity': 'pdm_route', 'key': 'refreshattr', 'ids': [1]}}");
        assertTrue(messages(), result.isSuccess());
        assertEquals("B", stored(1).getString("status"));
        // Refreshattr leaves row 11's settlement unit empty, unlike save, which fills it from the
        // route unit.
        assertEquals(0L, stored(11).getLong("settlementunit_id"));
    }
}
