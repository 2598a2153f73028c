/*
 * Tests how saving and submitting tasks link predecessors and successors both ways, assign order
 * numbers and derive plan dates. It also covers the crossline and setdayone operations. TASKS
 * seeds project 1 with T10, flagged as day one and linked finish-to-start to T11. file wraps an
 * operate block with that data, and dates prints a task's plan range as month-day.
 */
package kd.pmc.pmts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.Test;

import host.JobTest;
import kd.bos.dataentity.entity.DynamicObject;

public class TaskScheduleTest extends JobTest {

    /** T10 (day one, 2 to 4 March) is the predecessor of T11 (5 to 6 March). */
    private static final String TASKS = "'pmpd_project': [{'id': 1, 'number': 'P1'}],"
            + "'bos_devportal_bizapp': [{'id': 900, 'number': 'pmts'}, {'id': 901, 'number': 'pmpd'}],"
            + "'pmts_task': [{'id': 10, 'name': 'A', 'projectnum': {'id': 1}, 'version': 0, 'orderno': 1, 'isdayone': '1',"
            + " 'planstartdate': '2026-03-02', 'planenddate': '2026-03-04', 'plantime': 3,"
            + " 'postpositiontaskentry': [{'id': 101, 'postpositiontask': {'id': 11}, 'taskrelationtwo': 'FS'}]},"
            + "{'id': 11, 'name': 'B', 'projectnum': {'id': 1}, 'version': 0, 'orderno': 2,"
            + " 'planstartdate': '2026-03-05', 'planenddate': '2026-03-06', 'plantime': 2,"
            + " 'prepositiontaskentry': [{'id': 111, 'prepositiontask': {'id': 10}, 'taskrelation': 'FS'}]}]";

    private String file(String operate) {
        return "{'data': {" + TASKS + "}, 'operate': " + operate + "}";
    }

    private static String dates(DynamicObject task) {
        SimpleDateFormat f = new SimpleDateFormat("MM-dd");
        return f.format(task.getDate("planstartdate")) + ".." + f.format(task.getDate("planenddate"));
    }

    @Test
    public void savingATaskLinksItBothWaysNumbersItAndDatesItAfterItsPredecessor() {
        // C follows T11 finish-to-start with predelayed 1 and plantime 4. Its start lands two days
        // after T11's last day: the next day plus one day of delay. It then spans four days
        // inclusive.
        run(file("{'entity': 'pmts_task', 'key': 'save', 'new': [{'name': 'C', 'projectnum': {'id': 1}, 'version': 0,"
                + " 'plantime': 4, 'prepositiontaskentry': [{'prepositiontask': {'id': 11}, 'taskrelation': 'FS', 'predelayed': 1}]}]}"));
        assertTrue(messages(), result.isSuccess());
        DynamicObject added = rows("pmts_task").get(2);
        // C's order number 3 follows the highest seeded value, 2.
        assertEquals(3, added.getInt("orderno"));
        assertEquals("03-08..03-11", dates(added));
        // the schedule runs before the pre-task is pushed
        assertEquals(added.getDate("planenddate"), rows("pmts_task_pre").get(0).getDate("planenddate"));
        // T11 gains a successor entry pointing at the new task, so the link exists on both sides.
        DynamicObject link = stored(11).getDynamicObjectCollection("postpositiontaskentry").get(0);
        assertEquals(added.getPkValue(), link.getDynamicObject("postpositiontask").getPkValue());
    }

    @Test
    public void aTaskOfAWbsNodeIsNumberedAfterItsSiblingsBesideATaskWithoutOne() {
        // The replace inserts WBS 20 and task 12 (WBS 20, orderno 4), so rows 3 and 4 are D and E.
        // D has no WBS and gets 3, after tasks 10 and 11. E gets 5, after its WBS sibling 12.
        run(file("{'entity': 'pmts_task', 'key': 'save', 'new': [{'name': 'D', 'projectnum': {'id': 1}, 'version': 0, 'plantime': 1},"
                + " {'name': 'E', 'projectnum': {'id': 1}, 'wbs': {'id': 20}, 'version': 0, 'plantime': 1}]}").replace("'pmts_task': [",
                "'pmts_wbs': [{'id': 20, 'costobj': true}], 'pmts_task': [{'id': 12, 'projectnum': {'id': 1}, 'wbs': {'id': 20}, 'version': 0, 'orderno': 4}, "));
        assertTrue(messages(), result.isSuccess());
        assertEquals("D 3 E 5", rows("pmts_task").get(3).getString("name") + " " + rows("pmts_task").get(3).getInt("orderno") + " "
                + rows("pmts_task").get(4).getString("name") + " " + rows("pmts_task").get(4).getInt("orderno"));
    }

    @Test
    public void removingTheLastPredecessorStartsTheTaskOnDayOne() {
        // T11 is resubmitted with no predecessor and its given start is ignored. It starts on day
        // one's start, T10's start, and spans its two days. Its orderno is kept, and T10's
        // successor link to it is removed as well.
        run(file("{'entity': 'pmts_task', 'key': 'submit', 'new': [{'id': 11, 'projectnum': {'id': 1}, 'version': 0,"
                + " 'orderno': 2, 'planstartdate': '2026-03-20', 'plantime': 2, 'prepositiontaskentry': [], 'postpositiontaskentry': []}]}"));
        assertTrue(messages(), result.isSuccess());
        assertEquals("03-02..03-03", dates(stored(11)));
        assertEquals(2, stored(11).getInt("orderno"));
        assertTrue(stored(10).getDynamicObjectCollection("postpositiontaskentry").isEmpty());
    }

    @Test
    public void aLinkCycleIsRefusedAndNothingIsKept() {
        // Making T11 both predecessor and successor of T10 forms a cycle. The save fails and
        // neither task's links change.
        run(file("{'entity': 'pmts_task', 'key': 'save', 'new': [{'id': 10, 'name': 'A', 'projectnum': {'id': 1}, 'version': 0,"
                + " 'orderno': 1, 'prepositiontaskentry': [{'prepositiontask': {'id': 11}}],"
                + " 'postpositiontaskentry': [{'id': 101, 'postpositiontask': {'id': 11}}]}]}"));
        assertFalse(result.isSuccess());
        assertTrue(messages(), messages().contains("任务“A”的前后置任务存在循环依赖。"));
        assertTrue(stored(10).getDynamicObjectCollection("prepositiontaskentry").isEmpty());
        assertEquals(1, stored(11).getDynamicObjectCollection("prepositiontaskentry").size());
    }

    @Test
    public void aListSubmissionIsSkippedAndAGanttLinkReachesThePlanTypes() {
        // With the modeltypeforwf option set to 'list', the submit leaves T10's link and T11's
        // dates as they were, despite the empty predecessor list.
        run(file("{'entity': 'pmts_task', 'key': 'submit', 'new': [{'id': 11, 'projectnum': {'id': 1}, 'version': 0,"
                + " 'prepositiontaskentry': []}], 'option': {'modeltypeforwf': 'list'}}"));
        assertTrue(messages(), result.isSuccess());
        assertEquals(1, stored(10).getDynamicObjectCollection("postpositiontaskentry").size());
        assertEquals("03-05..03-06", dates(stored(11)));

        // The crossline option is a JSON string with escaped quotes naming the gantt ids of tasks
        // 10 and 11. The second plan type row must belong to task 11 of project 1.
        run(file("{'entity': 'pmts_task', 'key': 'crossline', 'ids': [10],"
                + " 'option': {'crossline': '{\\'taskId\\': \\'task_0_10\\', \\'taskLinkId\\': \\'task_0_11\\'}'}}"));
        assertTrue(messages(), result.isSuccess());
        assertEquals(2, rows("pmts_projectplantype").size());
        DynamicObject planType = rows("pmts_projectplantype").get(1);
        assertEquals("task 11 1", planType.getString("plantype") + " " + planType.getLong("srcid") + " " + planType.getLong("projectnum.id"));
    }

    @Test
    public void settingDayOneWarnsAndMovesTheFlag() {
        // Setting day one on T11 while T10 holds it succeeds with a warning and moves the flag
        // from T10 to T11.
        run(file("{'entity': 'pmts_task', 'key': 'setdayone', 'ids': [11]}"));
        assertTrue(messages(), result.isSuccess());
        assertTrue(messages(), messages().contains("当前项目已经存在第1天。"));
        assertEquals("0", stored(10).getString("isdayone"));
        assertEquals("1", stored(11).getString("isdayone"));
    }
}
