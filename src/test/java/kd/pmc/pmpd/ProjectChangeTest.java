/*
 * Drives project change bills and change applications through save and audit via the JobTest
 * harness. Saving a change bill compares it with the project of the same number and writes a
 * change log with one entry per differing field. Auditing copies only the fields listed in that
 * log onto the project and the matching basic project. Saves are refused while another change bill
 * or a change application for the project is open. PROJECT and CHANGE are shared fixtures that the
 * tests edit by string replacement.
 */
package kd.pmc.pmpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import host.JobTest;
import kd.bos.dataentity.entity.DynamicObject;

public class ProjectChangeTest extends JobTest {

    /**
     * Audited project P1 in group 50 with changeneedapply set. Both groups are seeded with names
     * so that a group change can be logged as Capex to Opex.
     */
    private static final String PROJECT = "'pmpd_project': [{'id': 1, 'number': 'P1', 'name': {'zh_CN': 'Plant'},"
            + " 'status': 'C', 'pjstage': 'A', 'pjmglevel': '100', 'expstartdate': '2026-01-05', 'group': {'id': 50},"
            + " 'changeneedapply': true}],"
            + "'bd_projectgroup': [{'id': 50, 'name': {'zh_CN': 'Capex'}}, {'id': 51, 'name': {'zh_CN': 'Opex'}}]";

    /**
     * Change bill PC1 aimed at P1 through pnumber. Its name, status, pjstage, pjmglevel and group
     * differ from the project, while its expected start matches.
     */
    private static final String CHANGE = "{'id': 10, 'number': 'PC1', 'pnumber': 'P1', 'name': {'zh_CN': 'Plant II'},"
            + " 'status': 'A', 'pjstage': 'B', 'pjmglevel': '99', 'expstartdate': '2026-01-05', 'group': {'id': 51}}";

    @Test
    public void savingAChangeBillWritesOneLogRowPerDifferingFieldAndDropsEarlierLogs() {
        // Log 300 already exists for the same bill and project and is expected to be replaced. The
        // user parameter 7 is expected as the new log's creator.
        run("{'data': {" + PROJECT + ", 'pmpd_pchangelog': [{'id': 300, 'pcnumber': 'PC1', 'pnumber': 'P1'}]},"
                + " 'params': {'user': 7}, 'operate': {'entity': 'pmpd_changeproject', 'key': 'save', 'new': [" + CHANGE + "]}}");
        assertTrue(messages(), result.isSuccess());
        assertNull(stored(300));
        List<DynamicObject> logs = rows("pmpd_pchangelog");
        assertEquals(1, logs.size());
        DynamicObject log = logs.get(0);
        assertEquals(7L, log.getLong("creator"));
        StringBuilder changes = new StringBuilder();
        for (DynamicObject entry : log.getDynamicObjectCollection("entryentity")) {
            changes.append(entry.getString("pfield")).append(':').append(entry.getString("changebefore"))
                    .append('>').append(entry.getString("changeafter")).append(' ');
        }
        // Status also differs but gets no entry, and the unchanged expected start gets none
        // either. Group is logged by group name, not by id.
        assertEquals("name:Plant>Plant II pjstage:A>B pjmglevel:A>B group:Capex>Opex ", changes.toString());
    }

    @Test
    public void anOwnerChangeIsLoggedByItsDisplayNameWithTheSchemeRemarkAndApplied() {
        // Adds manager 200 to P1, two named users, and a permission-control scheme whose project
        // type list holds type 60.
        String data = PROJECT.replace("true}", "true, 'pjmanagersys': {'id': 200}}")
                + ", 'bos_user': [{'id': 200, 'name': 'Ann'}, {'id': 201, 'name': 'Bob'}],"
                + " 'pmpd_projpermctrlsch': [{'id': 55, 'ispermctrl': true, 'pjtype': [{'id': 56, 'fbasedataid': {'id': 60}}]}]";
        // CHANGE ends with "}}" after its group, so this inserts pjtype 60 and manager 201 as the
        // bill's last fields.
        String change = CHANGE.replace("}}", "}, 'pjtype': {'id': 60}, 'pjmanagersys': {'id': 201}}");
        run("{'data': {" + data + "}, 'operate': {'entity': 'pmpd_changeproject', 'key': 'save', 'new': [" + change + "]}}");
        StringBuilder owner = new StringBuilder();
        for (DynamicObject entry : rows("pmpd_pchangelog").get(0).getDynamicObjectCollection("entryentity")) {
            // Only entries that carry a remark are collected; the owner entry is expected to be
            // the only one.
            owner.append(entry.getString("remark") == null ? "" : entry.getString("pfield") + ": " + entry.getString("remark"));
        }
        // The owner entry is keyed by a display label rather than a field key, and its remark
        // comes from the permission scheme.
        assertEquals("负责人: 项目admin管理权限由“0”替换为“1”。", owner.toString());
        // Second run: audits the stored bill with a log whose single entry names the owner label,
        // so only the manager is copied.
        run("{'data': {" + data + ", 'pmpd_changeproject': [" + change + "], 'pmpd_pchangelog': [{'id': 300, 'pcnumber': 'PC1',"
                + " 'pnumber': 'P1', 'entryentity': [{'id': 301, 'pfield': '负责人'}]}]}, 'operate': {'entity': 'pmpd_changeproject', 'key': 'audit', 'ids': [10]}}");
        assertTrue(messages(), result.isSuccess());
        assertEquals(201L, stored(1).getLong("pjmanagersys_id"));
    }

    @Test
    public void aChangeBillIsRefusedWhileAnotherOrItsApplicationIsOpen() {
        // Another change bill of P1, still in status B.
        String other = ", 'pmpd_changeproject': [{'id': 20, 'number': 'PC0', 'pnumber': 'P1', 'status': 'B'}]";
        run("{'data': {" + PROJECT + other + "}, 'operate': {'entity': 'pmpd_changeproject', 'key': 'save', 'new': [" + CHANGE + "]}}");
        assertFalse(result.isSuccess());
        assertTrue(messages(), messages().contains("存在未审核的项目变更单，不能保存。"));
        assertTrue(rows("pmpd_pchangelog").isEmpty());

        // Application 30 is audited and application 31 is still in status B, so P1 has an open
        // application.
        String applies = ", 'pmpd_changeprojectapply': [{'id': 30, 'project': {'id': 1}, 'billstatus': 'C', 'createtime': '2026-01-01'},"
                + " {'id': 31, 'project': {'id': 1}, 'billstatus': 'B', 'createtime': '2026-02-01'}]";
        run("{'data': {" + PROJECT + applies + "}, 'operate': {'entity': 'pmpd_changeproject', 'key': 'save', 'new': [" + CHANGE + "]}}");
        assertTrue(messages(), messages().contains("变更申请待审批，请等待。"));
    }

    @Test
    public void auditingAChangeBillCopiesItsChangesToTheProjectAndTheBasicProject() {
        // The log lists name, pjstage and expstartdate; the bill's expected start is moved so that
        // the date copy can be seen.
        run("{'data': {" + PROJECT + ", 'bd_project': [{'id': 2, 'number': 'P1', 'name': {'zh_CN': 'Plant'}}],"
                + " 'pmpd_pchangelog': [{'id': 300, 'pcnumber': 'PC1', 'pnumber': 'P1', 'status': 'A', 'entryentity': ["
                + "{'id': 301, 'pfield': 'name'}, {'id': 302, 'pfield': 'pjstage'}, {'id': 303, 'pfield': 'expstartdate'}]}],"
                + " 'pmpd_changeproject': [" + CHANGE.replace("'2026-01-05'", "'2026-02-01'") + "]},"
                + " 'operate': {'entity': 'pmpd_changeproject', 'key': 'audit', 'ids': [10]}}");
        assertTrue(messages(), result.isSuccess());
        DynamicObject project = stored(1);
        assertEquals("Plant II", project.getString("name"));
        assertEquals("B", project.getString("pjstage"));
        // pjmglevel differs on the bill but is not in the log, so it keeps 100.
        assertEquals("100", project.getString("pjmglevel"));
        assertEquals("2026-02-01", host.Values.text(project.getDate("expstartdate")).substring(0, 10));
        assertEquals("Plant II", stored(2).getString("name"));
        // The basic project's planbegindate takes the project's new expected start.
        assertEquals(project.getDate("expstartdate"), stored(2).getDate("planbegindate"));
        // Audit moves the log to B and the bill to C.
        assertEquals("B", stored(300).getString("status"));
        assertEquals("C", stored(10).getString("status"));
    }

    @Test
    public void aChangeApplicationIsRefusedWhileAnotherOfTheProjectIsOpen() {
        // STATUS is replaced with the existing application's status: B means it is still open, C
        // means it is finished.
        String data = "{'data': {" + PROJECT + ", 'pmpd_changeprojectapply': [{'id': 30, 'billno': 'A0', 'project': {'id': 1},"
                + " 'billstatus': 'STATUS'}]}, 'operate': {'entity': 'pmpd_changeprojectapply', 'key': 'save',"
                + " 'new': [{'billno': 'A1', 'project': {'id': 1}, 'billstatus': 'A'}]}}";
        run(data.replace("STATUS", "B"));
        assertFalse(result.isSuccess());
        assertTrue(messages(), messages().contains("当前项目存在未审核的变更申请。"));
        run(data.replace("STATUS", "C"));
        assertTrue(messages(), result.isSuccess());
        // The new application is stored next to the existing one.
        assertEquals(2, rows("pmpd_changeprojectapply").size());
    }
}
