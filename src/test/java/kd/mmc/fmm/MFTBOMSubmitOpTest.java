/*
 * Runs the pdm_mftbom submit operation through the JobTest runner on data built as text. BASE
 * supplies shared master data, and bom, entry and mft build records on top of it. Each test
 * submits one or more BOMs, then checks the result, its messages and the stored rows.
 */
package kd.mmc.fmm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.JobTest;
import kd.bos.dataentity.entity.DynamicObject;

public class MFTBOMSubmitOpTest extends JobTest {

    /**
     * Org 100 has parent 90. BOM type 401 and versions 611, 612, 614, 615 and 616 use rule VR1,
     * while version 602 uses VR2. Production info 302 belongs to org 100 and carries a warehouse,
     * location, supply org, attribute and key-part flag; infos 303 and 305 belong to org 999.
     */
    private static final String BASE = "'bos_org': [{'id': 100, 'name': {'zh_CN': 'Org1'}, 'parent': {'id': 90}}, {'id': 90}],"
            + "'pdm_versionrule': [{'id': 501, 'number': 'VR1'}, {'id': 502, 'number': 'VR2'}],"
            + "'pdm_version': [{'id': 611, 'versionrule': {'id': 501}}, {'id': 602, 'versionrule': {'id': 502}}, {'id': 612, 'versionrule': {'id': 501}},"
            + " {'id': 614, 'versionrule': {'id': 501}}, {'id': 615, 'versionrule': {'id': 501}}, {'id': 616, 'versionrule': {'id': 501}}],"
            + "'pdm_bomtype': [{'id': 401, 'purpose': 'A', 'checkrepeat': 'A', 'versionrule': {'id': 501}}],"
            + "'bd_warehouse': [{'id': 701, 'isopenlocation': true, 'entryentity': [{'id': 7011, 'location': {'id': 711}}]}],"
            + "'bd_material': [{'id': 201, 'number': 'P1', 'configproperties': '1'}, {'id': 202, 'number': 'C1', 'configproperties': '1'},"
            + " {'id': 205, 'number': 'C5'}, {'id': 206, 'number': 'CP6'}],"
            + "'bd_materialmftinfo': [" + mft(301, 201, 90, "") + mft(302, 202, 100, ", 'materialattr': '10040', 'warehouse': {'id': 701},"
            + " 'location': {'id': 711}, 'iskeypart': true, 'supplyorgunitid': {'id': 100}") + mft(303, 202, 999, "") + mft(305, 205, 999, "")
            + mft(306, 206, 100, ", 'isjointproduct': false") + "],"
            + "'bos_entityobject': [{'id': 'bd_customer', 'name': {'zh_CN': 'Customer'}}]";

    private static String mft(long id, long master, long org, String more) {
        // Builds an enabled, status-C production info for material `master` created by `org`,
        // followed by a comma for the next item.
        return "{'id': " + id + ", 'masterid': {'id': " + master + "}, 'createorg': {'id': " + org + "}, 'enable': '1', 'status': 'C'" + more + "},";
    }

    private static String bom(long id, String more) {
        // The default version is 610 + id: BOM 1 gets 611 and BOM 5 gets 615. Keys given in `more`
        // come after the defaults, and the tests rely on the later value taking effect, as with
        // BOM 3's version 602.
        return "{'id': " + id + ", 'number': 'BOM" + id + "', 'status': 'A', 'createorg': {'id': 100}, 'type': {'id': 401},"
                + " 'material': {'id': 301}, 'materialid': {'id': 201}, 'version': {'id': " + (610 + id) + "}" + more + "}";
    }

    private static String entry(long id, long seq, String more) {
        // By default a component uses production info 302 of org 100 and material 202, with a
        // numerator of 1.
        return "{'id': " + id + ", 'seq': " + seq + ", 'entrytype': 'A', 'entrymaterial': {'id': 302}, 'entrymaterialid': {'id': 202},"
                + " 'entryqtynumerator': 1" + more + "}";
    }

    private void submit(String boms, String ids) {
        // `ids` is pasted into the JSON array as written, such as "2, 3".
        run("{'data': {" + BASE + ", 'pdm_mftbom': [" + boms + "]}, 'operate': {'entity': 'pdm_mftbom', 'key': 'submit', 'ids': [" + ids + "]}}");
    }

    @Test
    public void aGoodBomIsSubmittedWithItsProductionInfoBroughtUpToDate() {
        // The entry starts on info 303 of org 999; the assertions expect submit to switch it to
        // 302, the info under the BOM's org 100, and copy over its details.
        submit(bom(1, ", 'entry': [" + entry(11, 1, ", 'entrymaterial': {'id': 303}, 'entryownertype': 'bos_org'") + "]"), "1");
        assertTrue(messages(), result.isSuccess());
        DynamicObject bom = stored(1);
        // Submit moves the status from A to B.
        assertEquals("B", bom.getString("status"));
        assertEquals(201L, bom.getLong("materialid_id"));
        DynamicObject entry = stored(11);
        assertEquals(302L, entry.getLong("entrymaterial_id"));
        assertEquals(701L, entry.getLong("entrywarehouse_id"));
        assertEquals(711L, entry.getLong("entrylocation_id"));
        assertEquals(100L, entry.getLong("entrysupplyorg_id"));
        assertEquals("10040", entry.getString("entrymaterialattr"));
        assertTrue(entry.getBoolean("entryiskey"));
        // entryseq is expected to equal the entry's seq of 1.
        assertEquals(1L, entry.getLong("entryseq"));
        assertEquals("1", entry.getString("configproperties"));
    }

    @Test
    public void eachFaultyBomIsRefused() {
        // Each BOM carries its own faults. BOM 2's component C5 has info only under org 999, and
        // BOM 3's version 602 uses VR2 against the type's VR1. BOM 4's co-product 306 is not a
        // joint product, and BOM 6 names a customer replacement. BOM 5 has four bad entries: a
        // virtual part with the stepped quantity type, a zero numerator, workstation quantities 6
        // + 5 = 11 above its quantity of 10, and version 602.
        submit(bom(2, ", 'entry': [" + entry(21, 1, ", 'entrymaterial': {'id': 305}, 'entrymaterialid': {'id': 205}") + "]") + ","
                + bom(3, ", 'version': {'id': 602}") + ","
                + bom(4, ", 'copentry': [{'id': 41, 'seq': 1, 'copentrymaterial': {'id': 306}, 'copentrymaterialid': {'id': 206}}]") + ","
                + bom(5, ", 'entry': [" + entry(51, 1, ", 'entrymaterialattr': '10020', 'entryqtytype': 'C'") + ","
                        + entry(52, 2, ", 'entryqtynumerator': 0") + ","
                        + entry(53, 3, ", 'entryqty': 10, 'workstationentry': [{'id': 531, 'workcenter': {'id': 801}, 'workentryqty': 6},"
                                + " {'id': 532, 'workcenter': {'id': 801}, 'workentryqty': 5}]") + ","
                        + entry(54, 4, ", 'entryversion': {'id': 602}") + "]") + ","
                + bom(6, ", 'replaceentity': {'id': 'bd_customer'}, 'newreplaceno': 901, 'replacenonum': 'CUS9'"), "2, 3, 4, 5, 6");
        String m = messages();
        assertTrue(m, m.contains("物料C5 ：在BOM创建组织Org1下不存在可用且已审核的物料生产信息。"));
        assertTrue(m, m.contains("BOM“BOM3”的版本号对应的版本规则“VR2”与BOM类型的版本规则“VR1”不一致"));
        assertTrue(m, m.contains("联副产品第1行，产品编码对应生产信息未开启联副产品。"));
        assertTrue(m, m.contains("组件分录第1行，“物料属性”为“虚拟”，“用量类型”不能为“阶梯”。"));
        assertTrue(m, m.contains("第2行组件分录，用量分子必须大于0。"));
        assertTrue(m, m.contains("数量总和大于组件数量"));
        assertTrue(m, m.contains("BOM“BOM5”的第“4”行组件分录的版本号对应的版本规则“VR2”"));
        // Only the prefix of the message for BOM 6 is checked.
        assertTrue(m, m.contains("Error [6]: "));
        // A single fault keeps each BOM at status A.
        for (DynamicObject bom : rows("pdm_mftbom")) {
            assertEquals("A", bom.getString("status"));
        }
    }

    @Test
    public void aBomAfterOneWithAnInvalidReplacementIsStillChecked() {
        // BOM 4 fails first on its replacement, and the test expects BOM 5's zero numerator to
        // still be reported.
        submit(bom(4, ", 'replaceentity': {'id': 'bd_customer'}, 'newreplaceno': 901, 'replacenonum': 'CUS9'") + ","
                + bom(5, ", 'entry': [" + entry(51, 1, ", 'entryqtynumerator': 0") + "]"), "4, 5");
        assertTrue(messages(), messages().contains("Error [5]: 第1行组件分录，用量分子必须大于0。"));
        // BOM 5 stays unsubmitted because of its own fault.
        assertEquals("A", stored(5).getString("status"));
    }
}
