/*
 * Tests the WBS save, delete and close operations on small stores. Save is expected to refuse each
 * broken row with its own message while still saving the valid ones. Delete refuses WBS rows that
 * have children or tasks, and close unlocks only the invoice-plan entries that match both the WBS
 * and its project.
 */
package kd.pmc.pmts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.JobTest;

public class WbsOpTest extends JobTest {

    /**
     * Keys in more come after the defaults and replace them, as with 'costobj': false or
     * 'projectnum': {'id': 11}.
     */
    private static String wbs(int id, String more) {
        return "{'id': " + id + ", 'number': 'W" + id + "', 'projectnum': {'id': 10}, 'costobj': true" + more + "}";
    }

    @Test
    public void saveRefusesEachBrokenRuleAndReportsTheGoodKeys() {
        // Each row is built to trip one rule: 2 sits under invoiced parent 1, and 3 sits above
        // invoiced child 4. New 50 reuses base WBS number W50, 5 switches costobj off while task
        // 21 points at it, 60 is in project 11 marked isplan, and 80 ends before it starts.
        run("{'data': {'pmpd_project': [{'id': 10}, {'id': 11, 'isplan': true}], 'bd_wbs': [{'id': 500, 'number': 'W50'}],"
                + " 'pmts_wbs': [" + wbs(1, ", 'isinvoice': true") + "," + wbs(2, ", 'isinvoice': true, 'parent': {'id': 1}") + ","
                + wbs(3, ", 'isinvoice': true") + "," + wbs(4, ", 'isinvoice': true, 'parent': {'id': 3}") + "," + wbs(5, "") + ","
                + wbs(6, "") + "], 'pmts_task': [{'id': 21, 'wbs': {'id': 5}}],"
                + " 'pmts_projectplantype': [{'id': 900, 'plantype': 'wbs', 'srcid': 6, 'projectnum': {'id': 11}}]},"
                + " 'operate': {'entity': 'pmts_wbs', 'key': 'save', 'ids': [2, 3, 6], 'new': [" + wbs(50, "") + ","
                + wbs(5, ", 'costobj': false") + "," + wbs(60, ", 'projectnum': {'id': 11}") + ","
                + wbs(80, ", 'planstartdate': '2026-03-01', 'planenddate': '2026-02-01'") + "," + wbs(70, ", 'parent': {'id': 6}") + "]}}");
        String m = messages();
        assertTrue(m, m.contains("上级已开票") && m.contains("子级已开票") && m.contains("编码“W50”与基础服务的WBS重复")
                && m.contains("不能把成本核算对象更改成“否”") && m.contains("不支持创建WBS") && m.contains("WBS“W80”的计划结束时间不能早于"));
        assertNull(stored(50));
        assertNull(stored(60));
        assertTrue(stored(5).getBoolean("costobj"));
        // Saving WBS 6 moves its plan-type record 900 from project 11 to project 10, and new WBS
        // 70, a child of 6, gets the second record.
        assertEquals(2, rows("pmts_projectplantype").size());
        assertEquals(10L, stored(900).getLong("projectnum"));
        assertEquals(70L, rows("pmts_projectplantype").get(1).getLong("srcid"));
    }

    @Test
    public void aNewInvoicedWbsWithoutAnIdIsSaved() {
        // Parent 1 is not invoiced, and this new row carries no id, yet the save adds it.
        run("{'data': {'pmts_wbs': [" + wbs(1, "") + "]}, 'operate': {'entity': 'pmts_wbs', 'key': 'save', 'new': ["
                + "{'number': 'W2', 'projectnum': {'id': 10}, 'parent': {'id': 1}, 'costobj': true, 'isinvoice': true}]}}");
        assertTrue(messages(), result.isSuccess());
        assertEquals(2, rows("pmts_wbs").size());
    }

    @Test
    public void deleteRefusesAWbsWithChildrenOrTasks() {
        run("{'data': {'pmts_wbs': [" + wbs(1, "") + "," + wbs(2, ", 'parent': {'id': 1}") + "," + wbs(3, "") + "," + wbs(4, "")
                + "], 'pmts_task': [{'id': 21, 'wbs': {'id': 3}}], 'pmts_projectplantype': [{'id': 904, 'plantype': 'wbs', 'srcid': 4},"
                + " {'id': 905, 'plantype': 'task', 'srcid': 4}]}, 'operate': {'entity': 'pmts_wbs', 'key': 'delete', 'ids': [1, 3, 4]}}");
        assertTrue(messages(), messages().contains("WBS“W1”存在下级WBS，不能删除。") && messages().contains("WBS“W3”已经关联了任务，不能删除。"));
        // Both refused WBS rows are still stored.
        assertFalse(stored(1) == null || stored(3) == null);
        assertNull(stored(4));
        // Deleting WBS 4 removes its 'wbs' plan-type record but keeps the 'task' record that has
        // the same srcid.
        assertNull(stored(904));
        assertEquals("task", stored(905).getString("plantype"));
    }

    @Test
    public void closeUnlocksThePendingEntriesOfTheWbsProject() {
        // WBS 2 has no project. Of the locked entries, only 301 matches both WBS 1 and its project
        // 10, while 303 has another WBS and 304 another project.
        run("{'data': {'pmts_wbs': [" + wbs(1, "") + ", {'id': 2}], 'msbd_invoiceplan': [{'id': 300, 'entryentity': ["
                + "{'id': 301, 'project': {'id': 10}, 'wbs': {'id': 1}, 'lockstatus': 'locked'},"
                + "{'id': 303, 'project': {'id': 10}, 'wbs': {'id': 9}, 'lockstatus': 'locked'},"
                + "{'id': 304, 'project': {'id': 11}, 'wbs': {'id': 1}, 'lockstatus': 'locked'}]}]},"
                + " 'operate': {'entity': 'pmts_wbs', 'key': 'bizclose', 'ids': [1, 2]}}");
        assertTrue(messages(), result.isSuccess());
        assertEquals("unlocked", stored(301).getString("lockstatus"));
        assertEquals("locked", stored(303).getString("lockstatus"));
        assertEquals("locked", stored(304).getString("lockstatus"));
    }
}
