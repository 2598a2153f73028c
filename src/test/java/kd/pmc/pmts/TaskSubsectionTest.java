/*
 * Tests the task subsection operation by running data files built from one template, holding a
 * calendar, a project on that calendar, and tasks 30 and 31 as predecessor and successor. It then
 * checks the messages, which are compared exactly, and the stored dates and rows.
 */
package kd.pmc.pmts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.Test;

import host.JobTest;

public class TaskSubsectionTest extends JobTest {

    /** Task 30 (4 days from 2 March, calendar of 2026) with subsection rows, before task 31. */
    private String file(String task, String rows) {
        // The task text must end with a comma, because it is spliced in before subsectionentry. A
        // key it repeats, such as plantime or planenddate, comes after the default in task 30's
        // object and replaces it when parsed.
        return "{'data': {'mpdm_calendar': [{'id': 5, 'startdate': '2026-01-01', 'enddate': '2026-12-31'}],"
                + "'pmpd_project': [{'id': 1, 'pjcale': {'id': 5}}],"
                + "'pmts_task': [{'id': 30, 'projectnum': {'id': 1}, 'plantime': 4, 'planstartdate': '2026-03-02',"
                + " 'planenddate': '2026-03-05', " + task + " 'subsectionentry': [" + rows + "],"
                + " 'postpositiontaskentry': [{'postpositiontask': {'id': 31}}]},"
                + "{'id': 31, 'plantime': 2, 'prepositiontaskentry': [{'prepositiontask': {'id': 30}}]}]},"
                + "'operate': {'entity': 'pmts_task', 'key': 'subsection', 'ids': [30]}}";
    }

    /**
     * Each row ends with a comma so rows can be joined by plain concatenation before file wraps
     * them in brackets.
     */
    private static String row(String start, String end, int days) {
        return "{'subplanstartdate': '2026-" + start + "', 'subsubplanenddate': '2026-" + end + "', 'subplantime': " + days + "},";
    }

    @Test
    public void aGoodSubsectionDelaysTheTaskAndItsSuccessor() {
        run(file("", row("03-02", "03-03", 2) + row("03-06", "03-07", 2)));
        assertTrue(messages(), result.isSuccess());
        SimpleDateFormat f = new SimpleDateFormat("MM-dd");
        // Rows of 2 + 2 days match plantime 4, so the task now ends with its last row on 03-07.
        // Successor 31 starts the next day, 03-08, and with its plantime of 2 ends on 03-09.
        assertEquals("03-07", f.format(stored(30).getDate("planenddate")));
        assertEquals("03-08", f.format(stored(31).getDate("planstartdate")));
        assertEquals("03-09", f.format(stored(31).getDate("planenddate")));
    }

    @Test
    public void theSubsectionRowsSentAreStored() {
        String sent = file("", row("03-02", "03-03", 2) + row("03-06", "03-07", 2));
        // Task 30's whole object, rows included, is cut out of a full file and sent as a new row
        // in place of the ids list. The stored task 30 has no rows, so the two counted afterwards
        // come from the row sent.
        run(file("", "").replace("'ids': [30]", "'new': [" + sent.substring(sent.indexOf("{'id': 30"), sent.indexOf(",{'id': 31")) + "]"));
        assertTrue(messages(), result.isSuccess());
        assertEquals(2, stored(30).getDynamicObjectCollection("subsectionentry").size());
    }

    @Test
    public void badTasksAndRowsAreRefused() {
        String[][] cases = {{"'plantime': 0,", "无工期任务无需拆分。"},
                {"'planenddate': null,", "任务计划开始时间或计划完成时间为空，无法拆分。"},
                {"'finishpercent': 100,", "任务实际完成进度已达100%，无需拆分。"}};
        for (String[] c : cases) {
            // Only the task-level message is expected even though a single row is also given, so
            // the row checks are not reached after a task is refused.
            run(file(c[0], row("03-02", "03-05", 4)));
            assertFalse(result.isSuccess());
            assertEquals("Error [30]: " + c[1] + "\n", messages());
        }
        run(file("", row("03-02", "03-05", 4)));
        assertTrue(messages(), messages().contains("操作失败，至少输入两条分段。"));

        // Row 1 ends on 03-04, the day row 2 starts, and that shared day counts as overlap. Row 3
        // ends before it starts, row 4 has no dates, and the days sum to 2 + 3 + 1 + 1 = 7, not
        // plantime 4.
        run(file("", row("03-02", "03-04", 2) + row("03-04", "12-31", 3) + row("03-09", "03-08", 1) + "{'subplantime': 1}"));
        assertFalse(result.isSuccess());
        for (String m : new String[]{"“分段时间”第1行, 存在重叠的计划时间：第2行。", "“分段时间”第3行, “计划完成时间”需大于“计划开始时间”。",
                "“分段时间”第4行, “计划开始时间”或“计划完成时间”为空。", "“分段计划工期”之和不等于“计划工期”。"}) {
            assertTrue(messages(), messages().contains(m));
        }
        // The calendar now ends on 03-05, so row 2, running from 03-05 to 03-06, reaches past it
        // while the rows are otherwise valid.
        run(file("", row("03-02", "03-03", 2) + row("03-05", "03-06", 2)).replace("'2026-12-31'", "'2026-03-05'"));
        assertEquals("Error [30]: 第“2”行的计划开始时间超出日历范围。修改成日历范围内方可提交。\n", messages());
    }

    @Test
    public void everyTaskOfABatchIsChecked() {
        // task 31 has no dates, then dates and two good rows in a project without calendar; task 30 has one row
        String batch = file("", row("03-02", "03-05", 4)).replace("'ids': [30]", "'ids': [31, 30]");
        run(batch);
        assertEquals("Error [31]: 任务计划开始时间或计划完成时间为空，无法拆分。\nError [30]: 操作失败，至少输入两条分段。\n", messages());
        // Task 31 moves to project 2, which has no pjcale, and gets dates and two 1-day rows
        // summing to its plantime of 2. Its message disappears, so a project without a calendar is
        // not refused for that.
        run(batch.replace("{'id': 1, 'pjcale'", "{'id': 2}, {'id': 1, 'pjcale'").replace("{'id': 31, 'plantime': 2,",
                "{'id': 31, 'plantime': 2, 'projectnum': {'id': 2}, 'planstartdate': '2026-03-09', 'planenddate': '2026-03-10',"
                + " 'subsectionentry': [" + row("03-09", "03-10", 1) + row("03-11", "03-12", 1) + "],"));
        assertEquals("Error [30]: 操作失败，至少输入两条分段。\n", messages());
    }
}
