/*
 * Audits publish bills of entity pmts_task_pre_task and runs sysbillresource on release tasks. The
 * checks cover how release rows flow back into the task and into the raw resource table. BASE
 * seeds people, a group and equipment, plus the resource records that tie each one to a resource
 * group. file wraps a data string with BASE and sets user 7. resourceRows reads
 * t_pmts_task_resourceentry straight from Sql.tables, so a test can compare what the sync wrote
 * with the bill's own entries.
 */
package kd.pmc.pmts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import host.JobTest;
import host.Sql;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TaskPublishTest extends JobTest {

    /** Users, resources and their resource records (person 1001, 1002, group 3001, equipment 2001). */
    private static final String BASE = "'bos_user': [{'id': 7}],"
            + "'bos_person': [{'id': 1001, 'number': 'E1', 'name': 'Zhang'}, {'id': 1002, 'number': 'E2', 'name': 'Li'}],"
            + "'mpdm_mangroup': [{'id': 3001, 'number': 'G1', 'name': 'Welders'}], 'mpdm_equipment': [{'id': 2001, 'number': 'M1'}],"
            + "'mpdm_resourcegroup': [{'id': 950, 'number': 'manperson'}, {'id': 951, 'number': 'equipment'}, {'id': 952, 'number': 'personresource'}],"
            + "'mpdm_resource': [{'id': 901, 'person': {'id': 1001}, 'group': {'id': 950}}, {'id': 902, 'person': {'id': 1002}, 'group': {'id': 950}},"
            + " {'id': 903, 'equipment': {'id': 2001}, 'group': {'id': 951}}, {'id': 904, 'personresource': {'id': 3001}, 'group': {'id': 952}}],";

    /** Task 50 and its release 60: 601 published, 602 new, 603 an edit of 601, 604 another user's, 612 deletes 611. */
    private static final String PUBLISH = "'pmts_task': [{'id': 50, 'number': 'T50', 'name': 'Assembly',"
            + " 'hmresourcesentity': [{'id': 501, 'hstype': 'A', 'hsusersys': {'id': 1001}, 'demandperson': 1, 'demandbegdate': '2026-03-01', 'demandendate': '2026-03-05'}],"
            + " 'equipmententry': [{'id': 502, 'equipmentnum': {'id': 2001}, 'demandqty': 1}]}],"
            + "'pmts_task_pre': [{'id': 60, 'srcid': 50, 'hmresourcesentity': ["
            + " {'id': 601, 'hstype': 'A', 'hsusersys': {'id': 1001}, 'demandperson': 1, 'demandbegdate': '2026-03-01', 'demandendate': '2026-03-05', 'publishtype': 'B', 'pssrcentryid': 501, 'opuser': {'id': 7}},"
            + " {'id': 602, 'hstype': 'A', 'hsusersys': {'id': 1002}, 'demandperson': 1, 'demandbegdate': '2026-03-02', 'demandendate': '2026-03-04', 'publishtype': 'A', 'opuser': {'id': 7}},"
            + " {'id': 603, 'hstype': 'A', 'hsusersys': {'id': 1001}, 'demandperson': 2, 'demandbegdate': '2026-03-01', 'demandendate': '2026-03-06', 'publishtype': 'A', 'pssrcentryid': 501, 'opuser': {'id': 7}, 'optype': 'B'},"
            + " {'id': 604, 'hstype': 'A', 'hsusersys': {'id': 1002}, 'publishtype': 'A', 'opuser': {'id': 8}}],"
            + " 'equipmententry': [{'id': 611, 'equipmentnum': {'id': 2001}, 'publishtype1': 'B', 'eqsrcentryid': 502},"
            + " {'id': 612, 'equipmentnum': {'id': 2001}, 'publishtype1': 'A', 'eqsrcentryid': 502, 'opuser1': {'id': 7}}],"
            + " 'sourceentryentity': [{'id': 621, 'resourcetype': 'A', 'tasksourceentryid': 601}, {'id': 622, 'resourcetype': 'D', 'tasksourceentryid': 611}]}],"
            + "'t_pmts_task_resourceentry': [{'fentryid': 621, 'fid': 60, 'fmpdmresourceid': null}, {'fentryid': 622, 'fid': 60}],"
            + "'pmts_task_pre_task': [{'id': 70, 'entryentity': [{'optype': 'A', 'taskid': 60, 'sourcetaskid': 50, 'resourcetype': 'A', 'tasksourceentryid': 602},"
            + " {'optype': 'B', 'taskid': 60, 'sourcetaskid': 50, 'resourcetype': 'A', 'tasksourceentryid': 603},"
            + " {'optype': 'C', 'taskid': 60, 'sourcetaskid': 50, 'resourcetype': 'D', 'tasksourceentryid': 612}]}]";

    /**
     * BASE ends with a comma, so data must consist of further entity entries.
     */
    private String file(String data, String operate) {
        return "{'params': {'user': 7}, 'data': {" + BASE + data + "}, 'operate': " + operate + "}";
    }

    private static List<Map<String, Object>> resourceRows() {
        return Sql.tables().get("t_pmts_task_resourceentry");
    }

    @Test
    public void publishingChangesTheTaskAndMarksTheReleaseRows() {
        // Publish bill 70 carries three rows for release 60 and source task 50: entry 602, entry
        // 603, and equipment entry 612.
        run(file(PUBLISH, "{'entity': 'pmts_task_pre_task', 'key': 'audit', 'ids': [70]}"));
        assertTrue(messages(), result.isSuccess());
        DynamicObjectCollection people = stored(50).getDynamicObjectCollection("hmresourcesentity");
        assertEquals(2, people.size());
        // Task row 501 takes demandperson 2 from edit 603, a second row for person 1002 comes from
        // 602, and equipment 502 is removed.
        assertEquals(2, people.get(0).getInt("demandperson"));
        assertEquals(1002L, people.get(1).getLong("hsusersys.id"));
        assertTrue(stored(50).getDynamicObjectCollection("equipmententry").isEmpty());

        DynamicObject release = stored(60);
        DynamicObjectCollection rows = release.getDynamicObjectCollection("hmresourcesentity");
        // Release 60 ends with two person rows. The first carries the edited count of 2. The
        // second is marked B and points at the task's newly added row.
        assertEquals(2, rows.size());
        assertEquals(2, rows.get(0).getInt("demandperson"));
        assertEquals("B", rows.get(1).getString("publishtype"));
        assertEquals(people.get(1).getPkValue(), rows.get(1).getLong("pssrcentryid"));
        assertTrue(release.getDynamicObjectCollection("equipmententry").isEmpty());
        // the resource sync ran on the release: 621 updated, 622 deleted, one row for 602 inserted
        assertEquals(2, resourceRows().size());
        // Row 621 now holds resource 901, the record of person 1001.
        assertEquals(901L, resourceRows().get(0).get("fmpdmresourceid"));
        assertEquals(602L, resourceRows().get(1).get("ftasksourceentryid"));
    }

    @Test
    public void overlappingResourceTimesAreRefusedAndNothingIsKept() {
        // Making 602 person 1001 gives that person two rows with overlapping demand days. The
        // publish fails, and the message names the task by number and name.
        run(file(PUBLISH.replace("'hsusersys': {'id': 1002}, 'demandperson': 1", "'hsusersys': {'id': 1001}, 'demandperson': 1"),
                "{'entity': 'pmts_task_pre_task', 'key': 'audit', 'ids': [70]}"));
        assertFalse(result.isSuccess());
        assertEquals("Error: T50(Assembly)中存在时间重合的资源。\n", messages());
        // The failed audit keeps nothing. The task still has one row, 602 stays A, and the raw
        // table keeps its two rows with 621's resource id still null.
        assertEquals(1, stored(50).getDynamicObjectCollection("hmresourcesentity").size());
        assertEquals("A", stored(602).getString("publishtype"));
        assertEquals(2, resourceRows().size());
        assertNull(resourceRows().get(0).get("fmpdmresourceid"));
    }

    @Test
    public void syncingResourcesInsertsUpdatesAndDeletesRows() {
        // Release 60 holds person row 601, group row 605 of type C, equipment row 611 and its own
        // source row 621. The raw table also holds row 623, which the bill does not list.
        run(file("'pmts_task_pre': [{'id': 60, 'hmresourcesentity': ["
                + " {'id': 601, 'hstype': 'A', 'hsusersys': {'id': 1001}, 'demandperson': 2, 'publishtype': 'B', 'pssrcentryid': 501},"
                + " {'id': 605, 'hstype': 'C', 'manresourcegroup': {'id': 3001}, 'demandperson': 4, 'opuser': {'id': 7}}],"
                + " 'equipmententry': [{'id': 611, 'equipmentnum': {'id': 2001}, 'demandqty': 1, 'eqsrcentryid': 502}],"
                + " 'sourceentryentity': [{'id': 621, 'resourcetype': 'A', 'tasksourceentryid': 601}]}],"
                + "'t_pmts_task_resourceentry': [{'fentryid': 621, 'fid': 60}, {'fentryid': 623, 'fid': 60, 'fresourcetype': 'A', 'ftasksourceentryid': 699}]",
                "{'entity': 'pmts_task_pre', 'key': 'sysbillresource', 'ids': [60]}"));
        assertTrue(messages(), result.isSuccess());
        List<Map<String, Object>> rows = resourceRows();
        assertEquals(3, rows.size());
        // Row 621 is filled from person 1001: the person id, the name, resource 901 and source
        // entry 501, which 601 came from.
        assertEquals("[621, 1001, Zhang, 901, 501]", "[" + rows.get(0).get("fentryid") + ", " + rows.get(0).get("fuserld") + ", "
                + rows.get(0).get("fsourcename") + ", " + rows.get(0).get("fmpdmresourceid") + ", " + rows.get(0).get("fsourceentryid") + "]");
        // Group entry 605 becomes a row of type C with group 3001 and resource 904. Equipment 611
        // becomes a row of type D with resource 903.
        assertEquals("C", rows.get(1).get("fresourcetype"));
        assertEquals(3001L, rows.get(1).get("fresourcegroup"));
        assertEquals(904L, rows.get(1).get("fmpdmresourceid"));
        assertEquals("D", rows.get(2).get("fresourcetype"));
        assertEquals(903L, rows.get(2).get("fmpdmresourceid"));
        // the table holds the bill's sourceentryentity rows: 623 (given there only) was deleted, the bill shows what the SQL wrote
        DynamicObjectCollection own = stored(60).getDynamicObjectCollection("sourceentryentity");
        assertEquals(3, own.size());
        assertEquals(903L, own.get(2).getLong("mpdmresourceid"));
    }

    @Test
    public void syncingTwiceKeepsOneRowForAPersonEntryOfAnotherType() {
        // Entry 606 has hstype B and no person or group set.
        run(file("'pmts_task_pre': [{'id': 60, 'hmresourcesentity': [{'id': 606, 'hstype': 'B', 'demandperson': 2}]}]",
                "{'entity': 'pmts_task_pre', 'key': 'sysbillresource', 'ids': [60]}"));
        // A second sysbillresource run, called directly through OperationServiceHelper, must not
        // add a second row for entry 606.
        assertTrue(OperationServiceHelper.executeOperate("sysbillresource", "pmts_task_pre", new Object[]{60L}, OperateOption.create()).isSuccess());
        assertEquals(1, resourceRows().size());
        assertEquals(606L, resourceRows().get(0).get("ftasksourceentryid"));
    }
}
