/*
 * Runs milestone template save checks and a data upgrade through the JobTest harness, passing each
 * scenario as single-quoted JSON with seed data, parameters and an operation. The tests then check
 * the reported messages and the stored rows. loopTpl builds three-row templates whose predecessor
 * placeholders each test rewrites into chains or loops. The pmpd.milestonemultask parameter
 * chooses between a single fronttaskid field and a pretasksubentry list. The upgrade tests share
 * OLD_TPLS and edit it by string replacement. Each message line loses its prefix up to the first
 * ": " before comparison, so only the message text is matched.
 */
package kd.pmc.pmpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.JobTest;

/** Milestone template save checks (MileStoneTplSaveOp) and data upgrade (MileStoneTplDataUpgradeOp). */
public class MileStoneTplTest extends JobTest {

    /**
     * Seeds one business application row numbered pmpd; both save scenarios put it first in their
     * data section.
     */
    private static final String APP = "'bos_devportal_bizapp': [{'id': 95, 'number': 'pmpd'}]";

    /** Three rows T1..T3 of a type B template, row links given as 'pre1', 'pre2', 'pre3'. */
    private static String loopTpl(long id) {
        // Row ids are id * 10 + i, so template 3 holds rows 31, 32 and 33 and template 4 holds 41,
        // 42 and 43; the predecessor ids in the tests point at these.
        StringBuilder rows = new StringBuilder();
        // The bare pre1..pre3 tokens are not valid values, so every caller must replace each one,
        // or cut ", pre1" out, before the text can be read.
        for (int i = 1; i <= 3; i++) {
            rows.append(i > 1 ? ", " : "").append("{'id': ").append(id * 10 + i).append(", 'biztype': 'C', 'taskname': 'T")
                    .append(i).append("', 'standardtask': {'id': 96}, pre").append(i).append("}");
        }
        return "{'id': " + id + ", 'number': 'TPL-" + id + "', 'type': 'B', 'treeentryentity': [" + rows + "]}";
    }

    @Test
    public void saveRefusesPlanDaysNamesStandardsAndLoops() {
        // Single-predecessor mode. Template 1 breaks the per-row rules (plan begin 5 after finish
        // 3, a WBS row with no name, a blank task name). Template 2 lacks standard entries.
        // Template 3 links 31 to 33, 33 to 32 and 32 to 31, which forms a loop. Template 4 is the
        // loop-free chain T1 <- T2 <- T3.
        run("{'data': {" + APP + ", 'pmpd_standardtask': [{'id': 96}]}, 'params': {'pmpd.milestonemultask': false},"
                + " 'operate': {'entity': 'pmpd_milestonetpl', 'key': 'save', 'new': ["
                + " {'id': 1, 'type': 'A', 'treeentryentity': [{'biztype': 'A', 'milestonename': 'M', 'planbegin': 5, 'planfinish': 3},"
                + "  {'biztype': 'B'}, {'biztype': 'C', 'taskname': ' '}]},"
                + " {'id': 2, 'type': 'B', 'treeentryentity': [{'biztype': 'A'}, {'biztype': 'B'}]},"
                + loopTpl(3).replace("pre1", "'fronttaskid': 33").replace("pre2", "'fronttaskid': 31").replace("pre3", "'fronttaskid': 32") + ","
                + loopTpl(4).replace(", pre1", "").replace("pre2", "'fronttaskid': 41").replace("pre3", "'fronttaskid': 42") + "]}}");
        // Only one pair of missing-standard messages is expected although template 1 also has
        // none, and the loop path starts at T1 and returns to it.
        assertEquals("第1行计划开始时间不能晚于计划完成时间。\n第2行WBS名称不能为空。\n第3行任务名称不能为空。\n"
                + "第1行标准里程碑不能为空。\n第2行标准任务不能为空。\n存在循环引用，引用路径为：T1->T3->T2->T1。\n",
                messages().replaceAll("(?m)^.*?: ", ""));
        // Only template 4, the valid chain, is saved.
        assertEquals(1, rows("pmpd_milestonetpl").size());
        assertEquals(4L, rows("pmpd_milestonetpl").get(0).getPkValue());
    }

    @Test
    public void multiPredecessorSearchReportsEachLoop() {
        String sub = "'pretasksubentry': [{'fronttaskidnew': %s}]";
        // Multi-predecessor mode. In template 3, T1 names itself, so its loop path is just T1. A
        // front id of 0 adds no link, so T3 -> T2 closes nothing. Template 4 links T1 to T3, T2 to
        // T1 and T3 to T2, giving one loop reported from T2.
        run("{'data': {" + APP + "}, 'params': {'pmpd.milestonemultask': true},"
                + " 'operate': {'entity': 'pmpd_milestonetpl', 'key': 'save', 'new': ["
                + loopTpl(3).replace("pre1", String.format(sub, "31")).replace("pre2", String.format(sub, "0"))
                        .replace("pre3", "'pretasksubentry': [{'fronttaskidnew': 32}, {'fronttaskidnew': 0}]") + ","
                + loopTpl(4).replace("pre1", String.format(sub, "43")).replace("pre2", String.format(sub, "41"))
                        .replace("pre3", String.format(sub, "42")) + "]}}");
        assertEquals("存在循环引用，引用路径为：T1。\n存在循环引用，引用路径为：T2->T1->T3->T2。\n",
                messages().replaceAll("(?m)^.*?: ", ""));
        // Both templates contain a loop, so neither is stored.
        assertTrue(rows("pmpd_milestonetpl").isEmpty());
    }

    /**
     * Old-style template in which Build follows Design by fronttaskid. Test points at 99, which
     * matches no row, so the upgrade fails unless a test replaces that id.
     */
    private static final String OLD_TPLS = "{'data': {'pmpd_milestonetpl': ["
            + "{'id': 1, 'number': 'TPL-A', 'treeentryentity': [{'id': 11, 'taskname': 'Design'},"
            + " {'id': 12, 'taskname': 'Build', 'fronttaskid': 11}, {'id': 13, 'taskname': 'Test', 'fronttaskid': 99}]}]},"
            + " 'operate': {'entity': 'pmpd_milestonetpl', 'key': 'dataupgrade', 'ids': [1]}}";

    @Test
    public void upgradeMovesSinglePredecessorsIntoSubEntries() {
        // With 99 changed to 12 the chain becomes Design -> Build -> Test. Row 12 therefore gains
        // Design (11) as a pre sub-entry and Test (13) as a post sub-entry.
        run(OLD_TPLS.replace("99", "12"));
        assertTrue(messages(), result.isSuccess());
        assertEquals(11L, stored(12).getDynamicObjectCollection("pretasksubentry").get(0).getLong("fronttaskidnew"));
        assertEquals("Design", stored(12).getDynamicObjectCollection("pretasksubentry").get(0).getString("fronttasknew"));
        assertEquals("Test", stored(12).getDynamicObjectCollection("posttasksubentry").get(0).getString("posttasknew"));
        assertEquals(13L, stored(12).getDynamicObjectCollection("posttasksubentry").get(0).getLong("posttaskidnew"));
    }

    @Test
    public void aFailedUpgradeAbortsWithItsMessageAndUndoesItsWrites() {
        // Adds a valid template 2 to the same run while template 1 keeps its missing predecessor
        // 99.
        run(OLD_TPLS.replace("'ids': [1]", "'ids': [1, 2]").replace("]}]}", "]}, {'id': 2, 'number': 'TPL-B',"
                + " 'treeentryentity': [{'id': 21, 'taskname': 'Start'}, {'id': 22, 'fronttaskid': 21}]}]}"));
        assertFalse(result.isSuccess());
        assertEquals("里程碑模板“TPL-A”第3行的前置任务不存在，升级失败。\n", messages().replaceAll("(?m)^.*?: ", ""));
        // Row 22 of the valid template also stays without sub-entries, so one bad template rolls
        // back the writes for every id in the run.
        assertTrue(stored(22).getDynamicObjectCollection("pretasksubentry").isEmpty());
        assertTrue(stored(12).getDynamicObjectCollection("pretasksubentry").isEmpty());
    }
}
