/*
 * Saves and audits task change bills, checking the per-row validations and the fields an audit
 * copies onto the tasks. bill builds a bill with a row of type 0 naming task 21 and a row of type
 * 1 that carries a reason, a source and whatever changed fields the test passes in. Row numbers in
 * the messages are 1-based, so the type 1 row is reported as row 2.
 */
package kd.pmc.pmts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.JobTest;
import kd.bos.dataentity.entity.DynamicObject;

public class TaskChangeTest extends JobTest {

    private static final String TASKS = "'pmts_task': [{'id': 21, 'name': 'Install', 'planarea': 10, 'plantime': 8},"
            + " {'id': 22, 'name': 'Paint', 'planarea': 5}]";

    private static String bill(long id, String changed) {
        return "{'id': " + id + ", 'billstatus': 'B', 'entryentity': [{'changestype': '0', 'taskid': 21, 'taskname': 'Install'},"
                + " {'changestype': '1', 'taskid': 21, 'changereason': 'scope', 'changesource': 'customer', " + changed + "}]}";
    }

    @Test
    public void changeRowsNeedAReasonAndASourceAndTheirTasks() {
        // Four bills go into one save. Bill 71 loses its reason, 72 starts after it finishes, and
        // 73 points at task 99, which TASKS lacks. Only 74 is valid, so exactly one bill is stored
        // while the save as a whole reports failure.
        run("{'data': {" + TASKS + "}, 'operate': {'entity': 'pmts_taskdatachange', 'key': 'save', 'new': ["
                + bill(71, "'taskname': 'X'").replace("'changereason': 'scope', ", "") + ", "
                + bill(72, "'starttime': '2026-02-10', 'finnishtime': '2026-02-01'") + ", "
                + bill(73, "'taskname': 'X'").replace("'taskid': 21, 'changereason'", "'taskid': 99, 'changereason'") + ", "
                + bill(74, "'taskname': 'X'") + "]}}");
        assertFalse(result.isSuccess());
        assertTrue(messages(), messages().contains("第2行，变更原因和变更来源不能为空。"));
        assertTrue(messages(), messages().contains("第2行，计划开始时间不能晚于计划完成时间。"));
        assertTrue(messages(), messages().contains("第2行，变更的任务不存在。"));
        assertEquals(1, rows("pmts_taskdatachange").size());
    }

    @Test
    public void aChangedFirstRowNeedsAReasonAndASourceToo() {
        // The lone row is of type 1 with a source but no reason, so it is refused as row 1. The
        // message is prefixed with bill id 75 and nothing is stored.
        run("{'data': {" + TASKS + "}, 'operate': {'entity': 'pmts_taskdatachange', 'key': 'save', 'new': [{'id': 75,"
                + " 'entryentity': [{'changestype': '1', 'taskid': 21, 'taskname': 'X', 'changesource': 'customer'}]}]}}");
        assertEquals("Error [75]: 第1行，变更原因和变更来源不能为空。\n", messages());
        assertEquals(0, rows("pmts_taskdatachange").size());
    }

    @Test
    public void auditingAChangeBillOverwritesThePlanFieldsOfItsTasks() {
        // The audit copies the type 1 row's name, area, time and both dates onto task 21; one
        // joined string checks all five at once. Task 22 is not named in the bill and keeps its
        // name.
        run("{'data': {" + TASKS + ", 'pmts_taskdatachange': [" + bill(71, "'taskname': 'Install 2', 'planingarea': 12,"
                + " 'plainingtime': 16, 'starttime': '2026-01-12', 'finnishtime': '2026-01-28'") + "]},"
                + " 'operate': {'entity': 'pmts_taskdatachange', 'key': 'audit', 'ids': [71]}}");
        assertTrue(messages(), result.isSuccess());
        DynamicObject task = stored(21);
        assertEquals("Install 2 12 16 2026-01-12 00:00:00 2026-01-28 00:00:00", task.getString("name") + " " + task.getInt("planarea")
                + " " + task.getInt("plantime") + " " + task.getString("planstartdate") + " " + task.getString("planenddate"));
        assertEquals("Paint", stored(22).getString("name"));
    }
}
