/*
 * Runs three project data jobs and the business-project save rule through the JobTest harness.
 * updatecustomer derives a project's customer from its demand source entries. demandsourcefix
 * rebuilds demand source entries from sales contract and order rows. Save keeps a project from
 * moving between business and formal state by hand. Each test seeds projects in single-quoted
 * JSON, runs one operation and reads back stored fields.
 */
package kd.pmc.pmpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.JobTest;
import kd.bos.dataentity.entity.DynamicObject;

public class ProjectDataJobsTest extends JobTest {

    @Test
    public void theCustomerComesFromTheDemandSourceEntries() {
        // P1's entries name only customer 60, plus one entry with no customer, so P1 takes 60.
        // P2's entries name 60 and 61, so its customer is cleared. P3 has no entries and keeps 61.
        String data = "{'data': {'bd_customer': [{'id': 60}, {'id': 61}], 'pmpd_project': ["
                + "{'id': 1, 'number': 'P1', 'customer': {'id': 61}, 'demandsourceentry': [{'id': 11, 'demandcustomer': {'id': 60}},"
                + " {'id': 12, 'demandcustomer': {'id': 60}}, {'id': 13}]},"
                + "{'id': 2, 'number': 'P2', 'customer': {'id': 61}, 'demandsourceentry': [{'id': 21, 'demandcustomer': {'id': 60}},"
                + " {'id': 22, 'demandcustomer': {'id': 61}}]},"
                + "{'id': 3, 'number': 'P3', 'customer': {'id': 61}}]},"
                + " 'operate': {'entity': 'pmpd_project', 'key': 'updatecustomer', 'ids': [1, 2, 3]}}";
        run(data);
        assertTrue(messages(), result.isSuccess());
        assertEquals(60L, stored(1).getLong("customer_id"));
        assertNull(stored(2).getDynamicObject("customer"));
        assertEquals(61L, stored(3).getLong("customer_id"));
    }

    @Test
    public void contractAndOrderRowsBecomeDemandSourceEntries() {
        // Contract 500 already has a type A entry at seq 5. Row 21 adds order 700 and row 22 adds
        // contract 501 with its number and name.
        run("{'data': {'pmpd_project': [{'id': 1, 'number': 'P1', 'demandsourceentry': ["
                + "{'id': 11, 'seq': 5, 'demandsourcetype': 'A', 'demandsourcebillid': 500}],"
                + " 'entryentity': [{'id': 21, 'saleconstract': 500, 'saleorder': 700, 'saleorderno': 'SO-7'},"
                + " {'id': 22, 'saleconstract': 501, 'saleconstractno': 'SC-1', 'saleconstractname': 'Frame'}]}]},"
                + " 'operate': {'entity': 'pmpd_project', 'key': 'demandsourcefix', 'ids': [1]}}");
        assertTrue(messages(), result.isSuccess());
        StringBuilder entries = new StringBuilder();
        for (DynamicObject e : stored(1).getDynamicObjectCollection("demandsourceentry")) {
            entries.append(e.getInt("seq")).append(e.getString("demandsourcetype")).append(e.getLong("demandsourcebillid"))
                    .append(e.getString("demandbillno")).append(e.getString("demandbillname")).append(' ');
        }
        // The entries are renumbered 1 to 3. Contract 500 keeps its empty number and name,
        // contract 501 becomes type A with SC-1 and Frame, and order 700 becomes type B with SO-7.
        assertEquals("1A500nullnull 2A501SC-1Frame 3B700SO-7null ", entries.toString());

        // Both rows carry the same contract 501 and order 700, so the rebuild yields two entries,
        // not four.
        run("{'data': {'pmpd_project': [{'id': 1, 'number': 'P1', 'entryentity': [{'id': 21, 'saleconstract': 501, 'saleorder': 700},"
                + " {'id': 22, 'saleconstract': 501, 'saleorder': 700}]}]}, 'operate': {'entity': 'pmpd_project', 'key': 'demandsourcefix', 'ids': [1]}}");
        assertTrue(messages(), result.isSuccess());
        assertEquals(2, stored(1).getDynamicObjectCollection("demandsourceentry").size());
    }

    @Test
    public void aBusinessProjectCanNeitherBeMadeFormalByHandNorTurnedBack() {
        // P1 is a business project that has not been converted; P2 was converted from one.
        String data = "{'data': {'pmpd_project': [{'id': 1, 'number': 'P1', 'isbusiproj': true, 'frombusiproj': false},"
                + " {'id': 2, 'number': 'P2', 'isbusiproj': false, 'frombusiproj': true}]},"
                + " 'operate': {'entity': 'pmpd_project', 'key': 'save', 'new': [NEW]}}";
        // Each new version flips its project's flags: P1 toward formal and P2 back to business.
        run(data.replace("NEW", "{'id': 1, 'number': 'P1', 'isbusiproj': false, 'frombusiproj': false},"
                + " {'id': 2, 'number': 'P2', 'isbusiproj': true, 'frombusiproj': true}"));
        assertFalse(result.isSuccess());
        assertTrue(messages(), messages().contains("“P1”为商机项目，不允许手工调整为正式项目"));
        assertTrue(messages(), messages().contains("“P2” 已从商机项目转为正式项目，不允许再转为商机项目。"));
        // The refused save leaves P1's stored flag unchanged.
        assertTrue(stored(1).getBoolean("isbusiproj"));

        // A business project whose flags stay the same may still have other fields edited.
        run(data.replace("NEW", "{'id': 1, 'number': 'P1', 'name': {'zh_CN': 'Bid'}, 'isbusiproj': true, 'frombusiproj': false}"));
        assertTrue(messages(), result.isSuccess());
        assertEquals("Bid", stored(1).getString("name"));
    }
}
