/*
 * Exercises the task bill's save, audit, unaudit, unsubmit, delete and finish operations through
 * JobTest.run and inspects the outcome. Each test seeds data and runs one operation, or two in the
 * unaudit test. It then reads results through stored by id, rows by entity, or the raw tables
 * returned by Sql.tables. ids joins one field of every entry row into a space-separated string so
 * a whole collection can be compared in one assertion. APPS seeds the two business apps that
 * several operations look up.
 */
package kd.pmc.pmts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.Test;

import host.JobTest;
import host.Sql;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class TaskJobsTest extends JobTest {

    private static final String APPS = "'bos_devportal_bizapp': [{'id': 900, 'number': 'pmts'}, {'id': 901, 'number': 'pmpd'}]";

    /**
     * Each value is appended through StringBuilder's string conversion, so a missing value shows
     * as null. The trailing space is trimmed, and an empty collection gives an empty string.
     */
    private static String ids(DynamicObjectCollection rows, String field) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : rows) {
            sb.append(row.get(field)).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void savingATaskChecksItsDatesResourcesAndInvoicePlanAndFillsOrgsFromTheWbs() {
        String task = "'projectnum': {'id': 1}, 'wbs': {'id': 10}, 'planstartdate': '2026-01-10', 'planenddate': '2026-02-10'";
        // A format template whose two placeholders are the day of the month of the demand start
        // and the demand end.
        String res = "{'hstype': 'A', 'hsusersys': {'id': 7}, 'demandbegdate': '2026-01-%s', 'demandendate': '2026-01-%s'}";
        // Task 21 should pass. Its invoice plan row with entry 0 is dropped, and its two resource
        // rows end and start on consecutive days, so they do not overlap. Task 22 starts one day
        // before WBS 10's range. Task 23's first three rows overlap, and its fourth row ends
        // before it begins. Task 24 repeats entry 5. Only task 21 is kept.
        run("{'data': {" + APPS + ", 'bos_org': [{'id': 100, 'orgfunctions': '01,02,05'}],"
                + " 'pmpd_project': [{'id': 1, 'number': 'P1'}], 'pmts_tasktypedef': [{'id': 60, 'machiningtype': 'OUT'}],"
                + " 'pmts_wbs': [{'id': 10, 'costobj': true, 'accountingorg': {'id': 100}, 'planstartdate': '2026-01-10', 'planenddate': '2026-02-10'}]},"
                + " 'params': {'pmts.strictcontroltasktime': true}, 'operate': {'entity': 'pmts_task', 'key': 'save', 'new': ["
                + "{'id': 21, " + task + ", 'tasktypedef': {'id': 60}, 'invoiceplan': [{'invoiceplanentry': 0}, {'invoiceplanentry': 5}],"
                + " 'hmresourcesentity': [" + String.format(res, "10", "20") + ", " + String.format(res, "21", "30") + "]},"
                + "{'id': 22, " + task.replace("01-10", "01-09") + "},"
                + "{'id': 23, " + task + ", 'hmresourcesentity': [" + String.format(res, "10", "20") + ", " + String.format(res, "25", "26")
                + ", " + String.format(res, "20", "25") + ", " + String.format(res, "29", "28") + "]},"
                + "{'id': 24, " + task + ", 'invoiceplan': [{'invoiceplanentry': 5}, {'invoiceplanentry': 5}]}]}}");
        String messages = messages();
        assertTrue(messages, messages.contains("项目任务的起止时间必须包含在WBS的起止时间内(2026-01-10~2026-02-10)。"));
        assertTrue(messages, messages.contains("人力资源分配第4行分录需求结束日期不能早于需求开始日期。"));
        assertTrue(messages, messages.contains("人力资源分配第1,2,3行分录需求时间有重合。"));
        assertTrue(messages, messages.contains("里程碑开票页签中存在重复的开票计划分录行，请检查。"));
        assertEquals(1, rows("pmts_task").size());
        DynamicObject saved = stored(21);
        assertEquals("5", ids(saved.getDynamicObjectCollection("invoiceplan"), "invoiceplanentry"));
        // The only link to org 100 in the data is WBS 10's accountingorg, which task 21
        // references. All three org fields are expected to carry it.
        assertEquals(100L, saved.getLong("accountorg_id"));
        assertEquals(100L, saved.getLong("shippingorg_id"));
        assertEquals(100L, saved.getLong("executingorg_id"));
    }

    @Test
    public void savingTasksPushesMissingPreTasksAndRebuildsExistingOnes() throws Exception {
        // Task 21 already has pre-task 41. Its entry 51 is linked to resource row 31 and its entry
        // 52 has no source. Task 22 has no pre-task, so saving both rebuilds 41 and pushes a new
        // pre-task for 22. The user param makes 7 the current user.
        run("{'data': {" + APPS + ", 'pmpd_project': [{'id': 1}], 'pmts_task': ["
                + "{'id': 21, 'number': 'T1', 'name': 'Install', 'projectnum': {'id': 1}, 'planenddate': '2026-02-10',"
                + " 'hmresourcesentity': [{'id': 31, 'hstype': 'A', 'hsusersys': {'id': 7}}, {'id': 32, 'hstype': 'A', 'hsusersys': {'id': 8}}]},"
                + "{'id': 22, 'number': 'T2', 'name': 'Paint', 'projectnum': {'id': 1}, 'equipmententry': [{'id': 33, 'demandqty': 2}]}],"
                + " 'pmts_task_pre': [{'id': 41, 'srcid': 21, 'name': 'Old', 'hmresourcesentity': ["
                + "{'id': 51, 'pssrcentryid': 31, 'publishtype': 'B', 'hsusersys': {'id': 6}}, {'id': 52, 'publishtype': 'A', 'hstype': 'A'}]}]},"
                + " 'params': {'user': 7}, 'operate': {'entity': 'pmts_task', 'key': 'save', 'ids': [21, 22]}}");
        assertTrue(messages(), result.isSuccess());
        DynamicObject rebuilt = stored(41);
        assertEquals("Install", rebuilt.getString("name"));
        // The rebuilt pre-task's plan end is moved to the last second of the task's end day.
        assertEquals("2026-02-10 23:59:59", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(rebuilt.getDate("planenddate")));
        DynamicObjectCollection entries = rebuilt.getDynamicObjectCollection("hmresourcesentity");
        // Rebuilt entries keep their order. Row 31 reuses entry 51 and takes the task's user 7 in
        // place of 6. Row 32 is added with publish type B and publish user 7, the current user.
        // The unlinked entry 52 stays last with a null source.
        assertEquals("31 32 null", ids(entries, "pssrcentryid"));
        assertEquals(51L, entries.get(0).getPkValue());
        assertEquals(7L, entries.get(0).getLong("hsusersys_id"));
        assertEquals("B 7", entries.get(1).getString("publishtype") + " " + entries.get(1).getLong("publishuser"));
        String resources = Sql.tables().get("t_pmts_task_resourceentry").toString();
        // The added row for resource 32 is also written to the raw resource table, carrying user 7
        // and type B.
        assertTrue(resources, resources.contains("fpublishuser2=7, fopuser2=7, foptype2=B, fsourceentryid=32}"));
        assertEquals(52L, entries.get(2).getPkValue());
        assertEquals(2, rows("pmts_task_pre").size());
        DynamicObject pushed = rows("pmts_task_pre").get(1);
        assertEquals(22L, pushed.getLong("srcid"));
        assertEquals("Paint", pushed.getString("name"));
        assertEquals("33", ids(pushed.getDynamicObjectCollection("equipmententry"), "eqsrcentryid"));
        // No plan type rows were seeded, and the save leaves two.
        assertEquals(2, rows("pmts_projectplantype").size());
    }

    /**
     * Tasks 21 and 22 each have a pre-task, and task 21 names task 23 as its release task. Task 22
     * has a blank taskstatus. Each test replaces the 'S' status placeholder and the KEY operation
     * placeholder.
     */
    private static final String STATUS_DATA = "{'data': {'pmts_task': ["
            + "{'id': 21, 'number': 'T1', 'status': 'S', 'taskstatus': '1', 'percenttype': '1', 'releasetask': {'id': 23}},"
            + "{'id': 22, 'number': 'T2', 'status': 'S', 'taskstatus': ' ', 'percenttype': '1'},"
            + "{'id': 23, 'number': 'T1-R', 'status': 'S', 'taskstatus': '1', 'percenttype': '1'}],"
            + " 'pmts_task_pre': [{'id': 41, 'srcid': 21, 'status': 'S'}, {'id': 42, 'srcid': 22, 'status': 'S'}, {'id': 43, 'srcid': 23, 'status': 'S'}]},"
            + " 'operate': {'entity': 'pmts_task', 'key': 'KEY', 'ids': [21, 22]}}";

    @Test
    public void auditClosesThePreTasksAndIsRepeatedOnTheReleaseTask() {
        // Task 22 fails its blank taskstatus check and keeps B, as does its pre-task 42. Task 21
        // and its release task 23 move to C, together with pre-tasks 41 and 43. The result still
        // reports failure because one bill failed.
        run(STATUS_DATA.replace("'S'", "'B'").replace("KEY", "audit"));
        assertFalse(result.isSuccess());
        assertTrue(messages(), messages().contains("任务【T2】的“taskstatus”不能为空。"));
        assertEquals("C C B", stored(21).getString("status") + " " + stored(23).getString("status") + " " + stored(22).getString("status"));
        assertEquals("C B C", stored(41).getString("status") + " " + stored(42).getString("status") + " " + stored(43).getString("status"));
    }

    @Test
    public void aReleaseTaskThatCannotBeAuditedFailsTheAudit() {
        // Only task 21 is audited, but release task 23 now has a blank taskstatus. The whole audit
        // fails, and both tasks stay at B.
        run(STATUS_DATA.replace("'S'", "'B'").replace("KEY", "audit").replace("'T1-R', 'status': 'B', 'taskstatus': '1'", "'T1-R', 'status': 'B', 'taskstatus': ' '")
                .replace("[21, 22]", "[21]"));
        assertFalse(result.isSuccess());
        assertTrue(messages(), messages().contains("任务【T1-R】的“taskstatus”不能为空。"));
        assertEquals("B B", stored(21).getString("status") + " " + stored(23).getString("status"));
    }

    @Test
    public void unsubmitAndUnauditReopenThePreTasks() {
        // Unaudit from C reopens all three pre-tasks to A, including 43 of release task 23. The
        // second run unsubmits task 22 alone, so only 42 reopens and 41 keeps B.
        run(STATUS_DATA.replace("'S'", "'C'").replace("KEY", "unaudit"));
        assertTrue(messages(), result.isSuccess());
        assertEquals("A A A", stored(41).getString("status") + " " + stored(42).getString("status") + " " + stored(43).getString("status"));
        run(STATUS_DATA.replace("'S'", "'B'").replace("KEY", "unsubmit").replace("[21, 22]", "[22]"));
        assertEquals("A B", stored(42).getString("status") + " " + stored(41).getString("status"));
    }

    @Test
    public void deletingATaskRemovesItsPreTasksLinksRelationsAndPlanType() {
        // Tasks 22 and 23 each hold one entry pointing at 21 (63 and 64) and one pointing
        // elsewhere (65 and 66). Pre-task 41, bill relation 81 and plan type 81's neighbour 91 are
        // tied to 21. The raw link tables hold entries 61 and 62 of task 21 and entry 66 of task
        // 23.
        run("{'data': {'pmts_task': ["
                + "{'id': 21, 'prepositiontaskentry': [{'id': 61, 'prepositiontask': {'id': 22}}],"
                + " 'postpositiontaskentry': [{'id': 62, 'postpositiontask': {'id': 23}}]},"
                + "{'id': 22, 'postpositiontaskentry': [{'id': 63, 'postpositiontask': {'id': 21}}, {'id': 65, 'postpositiontask': {'id': 23}}]},"
                + "{'id': 23, 'prepositiontaskentry': [{'id': 64, 'prepositiontask': {'id': 21}}, {'id': 66, 'prepositiontask': {'id': 22}}]}],"
                + " 'pmts_task_pre': [{'id': 41, 'srcid': 21}, {'id': 42, 'srcid': 22}],"
                + " 'pmts_billrelation': [{'id': 81, 'targetbillid': '21'}, {'id': 82, 'targetbillid': '22'}],"
                + " 'pmts_projectplantype': [{'id': 91, 'plantype': 'task', 'srcid': 21}, {'id': 92, 'plantype': 'task', 'srcid': 22}],"
                + " 't_pmts_pre_task': [{'fentryid': 61, 'fid': 21}, {'fentryid': 66, 'fid': 23}], 't_pmts_post_task': [{'fentryid': 62, 'fid': 21}]},"
                + " 'operate': {'entity': 'pmts_task', 'key': 'delete', 'ids': [21]}}");
        assertTrue(messages(), result.isSuccess());
        assertNull(stored(21));
        assertEquals("65", ids(stored(22).getDynamicObjectCollection("postpositiontaskentry"), "id"));
        assertEquals("66", ids(stored(23).getDynamicObjectCollection("prepositiontaskentry"), "id"));
        assertNull(stored(41));
        assertNull(stored(81));
        assertNull(stored(91));
        // One row of each related entity remains, the one tied to task 22.
        assertEquals(3, rows("pmts_task_pre").size() + rows("pmts_billrelation").size() + rows("pmts_projectplantype").size());
        // Task 21's rows are gone from both raw link tables, and the emptied post table no longer
        // appears in the map.
        assertEquals("{t_pmts_pre_task=[{fentryid=66, fid=23}]}", host.Sql.tables().toString());
    }

    @Test
    public void finishingATaskCompletesItAndReleasesItsResources() {
        // Task 21 has executestatus 2 and is expected to finish, while task 22 has 1 and is
        // refused with a message. Resource 31's demand lies far in the future and resource 32's in
        // the past. The release-on-finish parameter is switched on.
        run("{'data': {" + APPS + ", 'pmts_task': [{'id': 21, 'executestatus': '2', 'hmresourcesentity': ["
                + "{'id': 31, 'demandbegdate': '2999-01-05', 'demandendate': '2999-01-10'}, {'id': 32, 'demandbegdate': '2020-01-05', 'demandendate': '2020-01-10'}],"
                + " 'equipmententry': [{'id': 33, 'demandbegindate': '2020-02-01'}]}, {'id': 22, 'number': 'T2', 'executestatus': '1'}]},"
                + " 'params': {'pmpd.finishreleaseresource': true}, 'operate': {'entity': 'pmts_task', 'key': 'finish', 'ids': [21, 22]}}");
        assertTrue(messages(), messages().contains("执行状态不为进行中，无法完成。"));
        DynamicObject done = stored(21);
        // Finishing sets executestatus to 4 and the finish percent to 100.
        assertEquals("4 100", done.getString("executestatus") + " " + done.getInt("finishpercent"));
        DynamicObjectCollection hm = done.getDynamicObjectCollection("hmresourcesentity");
        // The future resource row 31 is cut back so that its start and end both equal the actual
        // end date, while the past row 32 keeps its own end.
        assertEquals(done.getDate("actualenddate"), hm.get(0).getDate("demandendate"));
        assertEquals(done.getDate("actualenddate"), hm.get(0).getDate("demandbegdate"));
        assertEquals("2020-01-10 00:00:00", hm.get(1).getString("demandendate"));
        // The equipment row's demand end is set to the task's actualdate.
        assertEquals(done.getDate("actualdate"), done.getDynamicObjectCollection("equipmententry").get(0).getDate("demandenddate"));
        assertEquals("1", stored(22).getString("executestatus"));
    }
}
