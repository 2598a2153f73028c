/*
 * Runs the task bill's audit, unaudit and finish operations against a seeded invoice plan and
 * checks what they write back to the plan's entries and to the task. The file helper builds the
 * whole data set for each run: invoice plan 300 with locked entries 301 and 302, and task 1001
 * whose invoiceplan rows point at those entries. The operate block is passed in verbatim. Each
 * test varies only the task's billstatus, the milestone already on the entries and the second
 * row's entry id.
 */
package kd.pmc.pmts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.JobTest;

public class MilestoneOpTest extends JobTest {

    /**
     * The second parameter lets a test point the second milestone row at an entry that plan 300
     * does not hold, such as 399. Only row 11 carries an invoice amount, so only its amount can be
     * checked after an operation.
     */
    private static String file(String status, long milestone, String second, String operate) {
        return "{'data': {'msbd_invoiceplan': [{'id': 300, 'billno': 'IP-1', 'entryentity': ["
                + "{'id': 301, 'milestone': " + milestone + ", 'lockstatus': 'locked'},"
                + "{'id': 302, 'milestone': " + milestone + ", 'lockstatus': 'locked'}]}],"
                + " 'bos_devportal_bizapp': [{'id': 900, 'number': 'pmpd'}],"
                + " 'pmts_task': [{'id': 1001, 'name': 'M1', 'taskstatus': '1', 'percenttype': '1', 'executestatus': '2',"
                + " 'billstatus': '" + status + "', 'projectnum': {'id': 10}, 'invoiceplan': ["
                + "{'id': 11, 'invoiceplanentry': 301, 'invoiceplanid': 300, 'invoiceamt': 400},"
                + "{'id': 12, 'invoiceplanentry': " + second + ", 'invoiceplanid': 300}]}]},"
                + " 'operate': {'entity': 'pmts_task', " + operate + "}}";
    }

    @Test
    public void approveLinksTheEntriesAndWritesThePlanToTheMilestone() {
        // Auditing from status B must set both entries' milestone to task 1001, leave row 11's
        // amount at 400 and move the task to C.
        run(file("B", 0, "302", "'key': 'audit', 'ids': [1001]"));
        assertTrue(messages(), result.isSuccess());
        assertEquals(1001L, stored(301).getLong("milestone"));
        assertEquals(1001L, stored(302).getLong("milestone"));
        assertEquals(400L, stored(11).getLong("invoiceamt"));
        assertEquals("C", stored(1001).getString("billstatus"));
    }

    @Test
    public void unauditWritesZeroBack() {
        run(file("C", 1001, "302", "'key': 'unaudit', 'ids': [1001]"));
        assertTrue(messages(), result.isSuccess());
        assertEquals(0L, stored(301).getLong("milestone"));
        assertEquals(0L, stored(302).getLong("milestone"));
    }

    @Test
    public void finishUnlocksTheEntries() {
        run(file("C", 1001, "302", "'key': 'finish', 'ids': [1001]"));
        assertTrue(messages(), result.isSuccess());
        assertEquals("unlocked", stored(301).getString("lockstatus"));
        assertEquals("unlocked", stored(302).getString("lockstatus"));
    }

    @Test
    public void changedEntriesAndServiceFailuresAreRefused() {
        // The 'new' block replaces the task's rows with row 11 alone, so they no longer match the
        // stored entries. The finish must report the changed-entries message, and entry 301 stays
        // locked.
        run(file("C", 1001, "302", "'key': 'finish', 'new': [{'id': 1001, 'executestatus': '2', 'invoiceplan': [{'id': 11, 'invoiceplanentry': 301}]}]"));
        assertTrue(messages(), messages().contains("里程碑开票页签分录已变更，请刷新页面后重新操作。"));
        assertEquals("locked", stored(301).getString("lockstatus"));

        // Entry 399 is absent from plan 300, so the whole audit fails: entry 301 keeps milestone 0
        // and the task keeps status B.
        run(file("B", 0, "399", "'key': 'audit', 'ids': [1001]"));
        assertFalse(result.isSuccess());
        assertTrue(messages(), messages().contains("开票计划分录不存在：399"));
        assertEquals(0L, stored(301).getLong("milestone"));
        assertEquals("B", stored(1001).getString("billstatus"));
    }
}
