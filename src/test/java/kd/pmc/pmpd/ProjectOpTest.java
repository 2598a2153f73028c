/*
 * Tests how project operations keep the isleaf flag of parent projects in step with their
 * children, and how unaudit or delete is refused while children exist. Each test wraps one operate
 * section around the PROJECTS fixture through file(), sometimes altering the fixture by string
 * replacement, then runs it through the JobTest harness and checks the success flag, the messages
 * and the stored rows.
 */
package kd.pmc.pmpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.JobTest;

public class ProjectOpTest extends JobTest {

    /**
     * P1 is parent of P1-1. Only P1's text ends in "'isleaf': true}", so the replacements in the
     * tests touch P1 alone.
     */
    private static final String PROJECTS = "'pmpd_project': ["
            + "{'id': 1, 'number': 'P1', 'name': {'zh_CN': 'Parent'}, 'status': 'C', 'isleaf': true},"
            + "{'id': 2, 'number': 'P1-1', 'name': {'zh_CN': 'Child'}, 'status': 'C', 'isleaf': true, 'parent': {'id': 1}}]";

    private String file(String operate) {
        return "{'data': {" + PROJECTS + "}, 'operate': " + operate + "}";
    }

    @Test
    public void savingAChildMarksItsParentAsNoLeaf() {
        // Adds a second child under P1, which must then stop being a leaf.
        run(file("{'entity': 'pmpd_project', 'key': 'save', 'new': [{'number': 'P1-2', 'name': {'zh_CN': 'Second'},"
                + " 'status': 'A', 'parent': {'id': 1}}]}"));
        assertTrue(messages(), result.isSuccess());
        assertFalse(stored(1).getBoolean("isleaf"));
        assertEquals(3, rows("pmpd_project").size());
    }

    @Test
    public void aProjectWithoutParentBecomesALeaf() {
        // Parent 99 matches no project, so P5 is stored as a leaf despite isleaf false, and submit
        // puts it in status B.
        run(file("{'entity': 'pmpd_project', 'key': 'submit', 'new': [{'id': 5, 'number': 'P5', 'isleaf': false,"
                + " 'parent': {'id': 99}}]}"));
        assertTrue(messages(), result.isSuccess());
        assertTrue(stored(5).getBoolean("isleaf"));
        assertEquals("B", stored(5).getString("status"));
    }

    @Test
    public void unauditAndDeleteOfAProjectWithChildrenAreCancelled() {
        // P1 still has child P1-1, so both unaudit and delete are refused.
        run(file("{'entity': 'pmpd_project', 'key': 'unaudit', 'ids': [1]}"));
        assertFalse(result.isSuccess());
        assertTrue(messages(), messages().contains("项目：Parent。子项目已存在，无法反审核。"));
        assertEquals("C", stored(1).getString("status"));

        run(file("{'entity': 'pmpd_project', 'key': 'delete', 'ids': [1]}"));
        assertFalse(result.isSuccess());
        assertTrue(messages(), messages().contains("项目：Parent。子项目已存在，无法删除。"));
        assertEquals(2, rows("pmpd_project").size());
    }

    @Test
    public void deletingTheLastChildMakesTheParentALeafAgain() {
        // P1 starts as a non-leaf; removing its only child makes it a leaf again.
        run(file("{'entity': 'pmpd_project', 'key': 'delete', 'ids': [2]}").replace("'isleaf': true}", "'isleaf': false}"));
        assertTrue(messages(), result.isSuccess());
        assertNull(stored(2));
        assertTrue(stored(1).getBoolean("isleaf"));
    }

    @Test
    public void savingAProjectThatHasChildrenKeepsItANoLeaf() {
        // Re-saves P1 as a non-leaf; its child P1-1 keeps it a non-leaf.
        String saved = file("{'entity': 'pmpd_project', 'key': 'save', 'ids': [1]}").replace("'isleaf': true}", "'isleaf': false}");
        run(saved);
        assertTrue(messages(), result.isSuccess());
        assertFalse(stored(1).getBoolean("isleaf"));

        // Setting a parent that does not exist still leaves P1 a non-leaf, because it has a child
        // of its own.
        run(saved.replace("'isleaf': false}", "'isleaf': false, 'parent': {'id': 99}}"));
        assertTrue(messages(), result.isSuccess());
        assertFalse(stored(1).getBoolean("isleaf"));
    }

    @Test
    public void aBatchDeleteMakesAParentALeafOnlyWhenAllItsChildrenGo() {
        // Makes P1 a non-leaf and adds P3 with child P3-1.
        String third = "'isleaf': false}, {'id': 3, 'number': 'P3', 'name': {'zh_CN': 'Third'}, 'isleaf': false},"
                + " {'id': 4, 'number': 'P3-1', 'isleaf': true, 'parent': {'id': 3}}";
        // Deleting P2 and P3 is refused because of P3's child. All four rows remain, so P2 is kept
        // as well and P1 stays a non-leaf.
        run(file("{'entity': 'pmpd_project', 'key': 'delete', 'ids': [2, 3]}").replace("'isleaf': true}", third));
        assertFalse(result.isSuccess());
        assertTrue(messages(), messages().contains("项目：Third。子项目已存在，无法删除。"));
        assertFalse(stored(1).getBoolean("isleaf"));
        assertEquals(4, rows("pmpd_project").size());

        // With sibling P1-2 added, deleting both of P1's children turns P1 back into a leaf.
        String sibling = "'isleaf': false}, {'id': 5, 'number': 'P1-2', 'isleaf': true, 'parent': {'id': 1}}";
        run(file("{'entity': 'pmpd_project', 'key': 'delete', 'ids': [2, 5]}").replace("'isleaf': true}", sibling));
        assertTrue(messages(), result.isSuccess());
        assertTrue(stored(1).getBoolean("isleaf"));
    }
}
