/*
 * Runs the audit operation on stored BOM 1 whose cost BOM 90 points back at it through srcbom,
 * then reads both back to check that the audit changes the BOM's status and rewrites the cost BOM
 * from the BOM's header and rows.
 */
package kd.mmc.fmm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.JobTest;
import kd.bos.dataentity.entity.DynamicObject;

public class MFTBomSyncCostBomForAuditOpTest extends JobTest {

    @Test
    public void anAuditedBomReplacesItsCostBom() {
        run("{'data': {'bos_org': [{'id': 100}], 'pdm_bomtype': [{'id': 401, 'purpose': 'A'}], 'pdm_mftbom': [{'id': 1, 'number': 'BOM1',"
                + " 'status': 'B', 'createorg': {'id': 100}, 'type': {'id': 401}, 'materialid': {'id': 201}, 'entry': ["
                + "{'id': 11, 'seq': 1, 'entrymaterialid': {'id': 202}, 'entryqtynumerator': 2, 'entryecnno': 'ECN-7'}, {'id': 12, 'seq': 2}]}],"
                + "'fmm_costbom': [{'id': 90, 'srcbom': {'id': 1}, 'entry': [{'id': 91, 'material': {'id': 203}}]}]},"
                + "'operate': {'entity': 'pdm_mftbom', 'key': 'audit', 'ids': [1]}}");
        assertTrue(messages(), result.isSuccess());
        assertEquals("C", stored(1).getString("status"));
        // BOM row 12 names no material and the old row 91 of material 203 is not kept, so the cost
        // BOM ends with one row, built from BOM row 11.
        DynamicObject costBom = stored(90);
        assertEquals("BOM1", costBom.getString("number"));
        assertEquals(201L, costBom.getLong("material_id"));
        assertEquals(1, costBom.getDynamicObjectCollection("entry").size());
        DynamicObject row = costBom.getDynamicObjectCollection("entry").get(0);
        assertEquals(202L, row.getLong("material_id"));
        assertEquals(2, row.getBigDecimal("qtynumerator").intValue());
        assertEquals("ECN-7", row.getString("ecnno"));
        // One cost BOM in all shows row 90 was rewritten, not joined by a second cost BOM for the
        // same source.
        assertEquals(1, rows("fmm_costbom").size());
    }
}
