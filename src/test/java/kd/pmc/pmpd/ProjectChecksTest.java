/*
 * Checks project submit, delete and save validation through the JobTest harness. Each test seeds
 * projects and related rows, runs one operation on several ids with each project built to trip a
 * different check, then counts the messages and inspects the stored rows. The delete test captures
 * standard output to see the event it prints. PARENT is an audited leaf project that the children
 * point at.
 */
package kd.pmc.pmpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import host.JobTest;

/** Project submit, delete and save checks (ProjectSubmitOp, ProjectDeleteOp, ProjectSaveValidator). */
public class ProjectChecksTest extends JobTest {

    private static final String PARENT = "{'id': 1, 'number': 'P1', 'name': {'zh_CN': 'Parent'}, 'status': 'C', 'isleaf': true}";

    @Test
    public void submitRefusesEachValidatorsCaseAndSubmitsTheGoodProject() {
        // P2's type needs an attachment, but attachment 70 belongs to P4. P5 is a main project
        // with a parent. P6's expected finish lies past its calendar's end. P7 reuses SC-1, which
        // P3 already holds although P3 is not submitted. Only P4 passes.
        run("{'data': {'pmpd_projecttype': [{'id': 50, 'needattachment': true}],"
                + " 'pmpd_calendar': [{'id': 60, 'startdate': '2026-01-01', 'enddate': '2026-12-31'}],"
                + " 'bos_attachment': [{'id': 70, 'fbilltype': 'pmpd_project', 'finterid': 4}],"
                + " 'pmpd_project': [" + PARENT + ","
                + " {'id': 2, 'number': 'P2', 'projecttype': {'id': 50}},"
                + " {'id': 3, 'number': 'P3', 'entryentity': [{'saleconstractno': 'SC-1'}]},"
                + " {'id': 4, 'number': 'P4', 'projecttype': {'id': 50}, 'parent': {'id': 1}, 'pjcale': {'id': 60},"
                + "  'expstartdate': '2026-02-01', 'entryentity': [{'saleconstractno': 'SC-2'}]},"
                + " {'id': 5, 'number': 'P5', 'ismain': true, 'parent': {'id': 1}},"
                + " {'id': 6, 'number': 'P6', 'pjcale': {'id': 60}, 'expfinshdate': '2027-01-10'},"
                + " {'id': 7, 'number': 'P7', 'entryentity': [{'saleconstractno': 'SC-1'}]}]},"
                + " 'operate': {'entity': 'pmpd_project', 'key': 'submit', 'ids': [2, 4, 5, 6, 7]}}");
        String m = messages();
        assertTrue(m, m.contains("项目“P2”的项目类型要求上传附件") && m.contains("销售合同号“SC-1”已被项目“P3”使用。")
                && m.contains("项目“P5”为主项目，不能有上级项目。") && m.contains("计划完成日期超出日历范围"));
        // Exactly one message per refused project: four in all.
        assertEquals(4, result.getAllErrorOrValidateInfo().size());
        assertEquals("B", stored(4).getString("status"));
        assertEquals("C", stored(1).getString("status"));
        // Submitting P4 under P1 clears P1's leaf flag and leaves its status untouched.
        assertEquals(0, stored(1).getInt("isleaf"));
    }

    @Test
    public void deleteRefusesAPlannedProjectAndPublishesTheDeletedOnes() {
        // Delete prints its published event to System.out, so output is redirected into a buffer
        // and restored in finally, even if run throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            // PARENT is made a non-leaf. P2 is its child, P3 has task 80, and P4 is a basic-data
            // project.
            run("{'data': {'pmpd_project': [" + PARENT.replace("true", "false") + ","
                    + " {'id': 2, 'number': 'P1-1', 'parent': {'id': 1}},"
                    + " {'id': 3, 'number': 'P3'}, {'id': 4, 'number': 'P4', 'isbdproject': true}],"
                    + " 'pmts_task': [{'id': 80, 'projectnum': {'id': 3}}]},"
                    + " 'operate': {'entity': 'pmpd_project', 'key': 'delete', 'ids': [2, 3, 4]}}");
        } finally {
            System.setOut(out);
        }
        assertTrue(messages(), messages().contains("项目“P3”已存在WBS或任务，不能删除。"));
        // P1 and the refused P3 remain, while P2 and P4 are gone.
        assertEquals(2, rows("pmpd_project").size());
        assertNull(stored(2));
        assertNull(stored(4));
        assertTrue(stored(1).getBoolean("isleaf"));
        // The event lists only P2, so P4 is deleted without being published.
        assertTrue(printed.toString(), printed.toString().contains("event pmpd_project_delete {\"projectids\":[2]}"));
    }

    @Test
    public void saveRefusesMissingOrUsedNumbersAndBadDates() {
        // New project 2 has no number. Project 3 reuses a basic project's number and starts after
        // it finishes. Project 4 is valid.
        run("{'data': {'bd_project': [{'id': 90, 'number': 'BD-7'}], 'pmpd_project': [" + PARENT + "]},"
                + " 'operate': {'entity': 'pmpd_project', 'key': 'save', 'new': [{'id': 2},"
                + " {'id': 3, 'number': 'BD-7', 'expstartdate': '2026-05-01', 'expfinshdate': '2026-04-01'},"
                + " {'id': 4, 'number': 'P1-1', 'parent': {'id': 1}, 'expstartdate': '2026-04-01', 'expfinshdate': '2026-05-01'}]}}");
        assertEquals("项目编号不能为空。\n项目编号“BD-7”已存在。\n预计开始日期不能晚于预计结束日期。\n", messages().replaceAll("(?m)^.*?: ", ""));
        // PARENT plus project 4.
        assertEquals(2, rows("pmpd_project").size());
        assertEquals("P1-1", stored(4).getString("number"));
    }
}
