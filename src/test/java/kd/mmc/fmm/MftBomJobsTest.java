/*
 * Drives the BOM save, audit, submit and delete operations, plus the manufacturing-version and
 * replacement-number saves, through JobTest's run, then checks per-object messages and what was
 * stored. BASE supplies Plant (101) below HQ (100), materials with production info in Plant for
 * all but 202, three BOM types and replacement number R1 held by HQ. The bom and entry builders
 * write BOM and component JSON on top of it, and runOn joins BASE with each test's extra data.
 */
package kd.mmc.fmm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.JobTest;
import kd.bos.dataentity.entity.DynamicObject;

public class MftBomJobsTest extends JobTest {

    /**
     * Material 202 has no bd_materialmftinfo row, which the save tests use to raise the
     * missing-production-info messages; types 400 and 401 differ in purpose and checkrepeat, and
     * the repeat test shows 401 warning where 400 refuses.
     */
    private static final String BASE = "'bos_org': [{'id': 100, 'number': 'O1', 'name': {'zh_CN': 'HQ'}},"
            + " {'id': 101, 'number': 'O2', 'name': {'zh_CN': 'Plant'}, 'parent': {'id': 100}}],"
            + "'bd_material': [{'id': 200, 'number': 'M-P', 'configproperties': '1', 'baseunit': {'id': 900}},"
            + " {'id': 201, 'number': 'M-C1', 'configproperties': '1', 'baseunit': {'id': 901}},"
            + " {'id': 202, 'number': 'M-C2', 'configproperties': '1'},"
            + " {'id': 203, 'number': 'M-CO', 'configproperties': '1', 'isenablematerialversion': true},"
            + " {'id': 204, 'number': 'M-CF', 'configproperties': '2'}, {'id': 205, 'number': 'M-G', 'configproperties': '1'}],"
            + "'bd_materialmftinfo': [{'id': 300, 'masterid': {'id': 200}, 'createorg': {'id': 101}, 'enable': '1', 'status': 'C', 'materialattr': '10030'},"
            + " {'id': 301, 'masterid': {'id': 201}, 'createorg': {'id': 101}, 'enable': '1', 'status': 'C', 'materialattr': '10020'},"
            + " {'id': 304, 'masterid': {'id': 204}, 'createorg': {'id': 101}, 'enable': '1', 'status': 'C'},"
            + " {'id': 303, 'masterid': {'id': 203}, 'createorg': {'id': 101}, 'enable': '1', 'status': 'C'},"
            + " {'id': 305, 'masterid': {'id': 205}, 'createorg': {'id': 101}, 'enable': '1', 'status': 'C'}],"
            + "'mpdm_bomtype': [{'id': 400, 'number': 'T-A', 'purpose': 'A', 'configtype': '', 'checkrepeat': 'C', 'ispercent': false},"
            + " {'id': 401, 'number': 'T-B', 'purpose': 'B', 'configtype': '', 'checkrepeat': 'B', 'ispercent': false},"
            + " {'id': 402, 'number': 'T-C', 'purpose': 'C'}],"
            + "'bos_entityobject': [{'id': 'pdm_bomreplacement', 'name': {'zh_CN': 'RNo'}}],"
            + "'pdm_bomreplacement': [{'id': 500, 'number': 'R1', 'name': {'zh_CN': 'First'}, 'createorg': {'id': 100}, 'enable': '1', 'status': 'C'}]";

    /**
     * The BOM is always created in Plant; a material or type of 0 leaves that field out so
     * validators see it missing, and more is appended raw, so it must be empty or start with a
     * comma.
     */
    private static String bom(long id, long material, long type, String more) {
        return "{'id': " + id + ", 'number': 'BOM-" + id + "', 'createorg': {'id': 101}"
                + (material > 0 ? ", 'materialid': {'id': " + material + "}" : "") + (type > 0 ? ", 'type': {'id': " + type + "}" : "") + more + "}";
    }

    /**
     * Seq is the last digit of the id, e.g. 11 gives seq 1 and 42 gives seq 2, so ids must end in
     * the intended row number.
     */
    private static String entry(long id, long material) {
        return "{'id': " + id + ", 'seq': " + (id % 10) + ", 'entrytype': 'A', 'entrymaterialid': {'id': " + material + "}}";
    }

    /**
     * data must be empty or begin with a comma, since it follows BASE directly.
     */
    private void runOn(String data, String operate) {
        run("{'data': {" + BASE + data + "}, 'operate': " + operate + "}");
    }

    @Test
    public void bomSaveRefusesMissingProductionInfoAndReplaceConflicts() {
        // the replacement number is filled (MFTBomSaveValidator) before BOMSaveValidator compares with BOM 1000
        runOn(", 'pdm_mftbom': [" + bom(1000, 200, 400, ", 'enable': '1', 'status': 'C', 'newreplaceno': 0") + "]",
                "{'entity': 'pdm_mftbom', 'key': 'save', 'new': ["
                + bom(1001, 200, 400, ", 'replaceentity': {'id': 'pdm_bomreplacement'}, 'replacenonum': 'R1', 'entry': ["
                        + entry(11, 201) + "], 'copentry': [{'id': 12, 'copentrymaterialid': {'id': 203}}]") + ","
                + bom(1002, 201, 400, ", 'entry': [" + entry(21, 202) + "]") + ","
                + bom(1003, 202, 400, ", 'entry': [" + entry(31, 201) + "]") + ","
                + bom(1004, 203, 400, ", 'replaceentity': {'id': 'pdm_bomreplacement'}, 'replacenonum': 'R9', 'version': {'id': 450}, 'entry': ["
                        + entry(41, 201) + "]") + "]}");
        String m = messages();
        // 1002 fails on its component row of 202 and 1003 on its product 202; both messages name
        // Plant because bom sets createorg 101.
        assertTrue(m, m.contains("[1002]: 组件第1行物料M-C2：物料在BOM创建组织Plant下不存在可用且已审核的物料生产信息。"));
        assertTrue(m, m.contains("[1003]: 物料M-C2：在BOM创建组织Plant下不存在可用且已审核的物料生产信息。"));
        // R9 matches no pdm_bomreplacement number, so 1004 is refused; with 1002 to 1004 out, only
        // 1001 joins the stored 1000, giving two rows.
        assertTrue(m, m.contains("[1004]: RNo“R9”在BOM创建组织下不存在或未审核、未启用，请修改。"));
        assertEquals(2, rows("pdm_mftbom").size());
        // R1 resolves to row 500 held by HQ, so the stored reference and the name First come from
        // that row.
        DynamicObject saved = stored(1001);
        assertEquals(500L, saved.getLong("newreplaceno"));
        assertEquals("First", saved.getString("replacenoname"));
    }

    @Test
    public void aReplacementNumberHeldByTwoOrgsIsTakenFromTheBomsOrgOrTheNearestAbove() {
        // Adds org 102 below Plant and a second R1, row 506 held by Plant; the regex anchors on
        // the end of BASE, which closes the pdm_bomreplacement list, so 506 joins that list.
        String data = BASE.replace("'parent': {'id': 100}}]", "'parent': {'id': 100}}, {'id': 102, 'parent': {'id': 101}}]")
                .replaceAll("]$", ", {'id': 506, 'number': 'R1', 'createorg': {'id': 101}, 'enable': '1', 'status': 'C'}]");
        String replace = ", 'replaceentity': {'id': 'pdm_bomreplacement'}, 'replacenonum': 'R1'";
        for (int i = 0; i < 4; i++) { // four runs, as the org holding a number once came by hash order
            // 1001 is created in Plant, which holds 506 itself; 1002 is moved to org 102, which
            // holds no R1, so the nearest org above it, Plant, wins over HQ's row 500.
            run("{'data': {" + data + "}, 'operate': {'entity': 'pdm_mftbom', 'key': 'save', 'new': [" + bom(1001, 200, 400, replace)
                    + "," + bom(1002, 201, 400, replace).replace("{'id': 101}", "{'id': 102}") + "]}}");
            assertEquals(messages(), 506L, stored(1001).getLong("newreplaceno"));
            assertEquals(506L, stored(1002).getLong("newreplaceno"));
        }
    }

    @Test
    public void repeatedComponentsWarnOrRefuseByTypeAndReplaceNumbersMustAgree() {
        // Rows 11 and 12 share material 201 and the same end of validity, so their periods
        // overlap; row 13 starts after that end, so the message names row 2 alone.
        String rows = ", 'entry': [" + entry(11, 201).replace("}}", "}, 'entryinvaliddate': '2029-12-31'}") + ","
                + entry(12, 201).replace("}}", "}, 'entryinvaliddate': '2029-12-31'}") + ","
                + entry(13, 201).replace("}}", "}, 'entryvaliddate': '2030-01-01'}") + "]";
        runOn("", "{'entity': 'pdm_mftbom', 'key': 'save', 'new': [" + bom(1001, 203, 401, ", 'version': {'id': 1}" + rows) + ","
                + bom(1002, 200, 400, rows) + "," + bom(1003, 203, 401, ", 'version': {'id': 2},"
                + " 'replaceentity': {'id': 'pdm_bomreplacement'}, 'replaceno': {'id': 500}, 'replacenonum': 'R2'") + "]}");
        String same = "组件第2行：存在“组件编码”、“版本号”、“辅助属性”、“配置号”相同且生效期间重叠的组件";
        // The 401 case is a Warning that still lets 1001 be stored, the 400 case an Error that
        // blocks 1002, and 1003, naming row 500 (R1) while typing R2, gets the mismatch error.
        assertEquals(messages(), "Warning [1001]: " + same + "。\n"
                + "Error [1002]: " + same + "，请修改。\n"
                + "Error [1003]: RNo“R1”与替代号编码“R2”不一致，请修改。\n", messages());
        assertNotNull(stored(1001));
        assertNull(stored(1002));
    }

    @Test
    public void featurePartProductRefusesAFeaturePartComponentNamingItsRow() {
        // bom gets material 0 so the header material can be written inline with configproperties
        // 3, the same value given to component 211 on row 2.
        runOn("", "{'entity': 'pdm_mftbom', 'key': 'save', 'new': [" + bom(1001, 0, 400, ", 'materialid': {'id': 210, 'configproperties': '3'},"
                + " 'entry': [" + entry(11, 201) + ", {'id': 12, 'seq': 2, 'entrymaterialid': {'id': 211, 'configproperties': '3'}}]") + "]}");
        assertTrue(messages(), messages().contains("[1001]: 主产品为特征件时组件不能选择特征件，组件第2行为特征件。"));
    }

    @Test
    public void newBomsWithoutIdsAreAllStored() {
        String rows = ", 'entry': [{'seq': 1, 'entrytype': 'A', 'entrymaterialid': {'id': 20%s}}]";
        // bom(0, …) writes id 0, which the outer replace strips with its separator, so both BOMs
        // reach the save without ids; the format fills in components 201 and 205.
        runOn("", ("{'entity': 'pdm_mftbom', 'key': 'save', 'new': [" + bom(0, 200, 400, String.format(rows, 1)) + ","
                + bom(0, 201, 400, String.format(rows, 5)) + "]}").replace("'id': 0, ", ""));
        assertTrue(messages(), result.isSuccess());
        assertEquals(2, rows("pdm_mftbom").size());
    }

    @Test
    public void bomSaveValidatorRefusesMissingFieldsAndRepeats() {
        // 1001 is stored enabled with status C; 1002 repeats its key, 1003 loses its createorg
        // through the replace, 1004 and 1005 drop material and type, 1006 uses 203, which enables
        // material versions yet has no version, and 1007 and 1008 share a key within the batch.
        runOn(", 'pdm_mftbom': [" + bom(1001, 200, 400, ", 'enable': '1', 'status': 'C'") + ","
                + bom(1002, 200, 400, "") + "," + bom(1003, 201, 400, "").replace("'createorg': {'id': 101}, ", "") + ","
                + bom(1004, 0, 400, "") + "," + bom(1005, 201, 0, "") + "," + bom(1006, 203, 400, "") + ","
                + bom(1007, 201, 400, "") + "," + bom(1008, 201, 400, "") + "]",
                "{'entity': 'pdm_mftbom', 'key': 'audit', 'ids': [1002, 1003, 1004, 1005, 1006, 1007, 1008]}");
        String m = messages();
        assertTrue(m, m.contains("[1002]: 失败：在使用组织“Plant”下存在“产品编码”、“BOM类型”、“版本号”、“WBS”、“替代号”、“辅助属性”相同的BOM数据“BOM-1001(Plant)”"));
        assertTrue(m, m.contains("[1003]: 请填写“创建组织”。"));
        assertTrue(m, m.contains("[1004]: 请填写“产品编码”。"));
        assertTrue(m, m.contains("[1005]: 请填写“BOM类型”。"));
        assertTrue(m, m.contains("[1006]: 请填写“版本号”。"));
        // Within the batch the later BOM 1008 is refused against 1007, which passes; six lines
        // cover 1002 to 1006 and 1008.
        assertTrue(m, m.contains("[1008]: 在使用组织“Plant”下存在“产品编码”、“BOM类型”、“版本号”、“WBS”、“替代号”、“辅助属性”相同的BOM数据“BOM-1007”"));
        assertEquals(6, m.split("\n").length);
        assertEquals("C", stored(1007).getString("status"));
    }

    @Test
    public void importedBomGetsItsDerivedFields() {
        // Warehouse 700 is set up for Plant and lists location 710; version 450 belongs to
        // material 201, not to the header material 200.
        runOn(", 'bd_bomversion_new': [{'id': 450, 'material': {'id': 201}, 'enable': '1', 'status': 'C'}],"
                + "'mpdm_featuretype': [{'id': 800, 'basicunit': {'id': 902}}],"
                + "'im_warehousesetup': [{'id': 720, 'org': {'id': 101}, 'warehouse': {'id': 700}, 'initstatus': 'B', 'startstatus': 'B'}],"
                + "'bd_warehouse': [{'id': 700, 'isopenlocation': true, 'enable': '1', 'status': 'C', 'entryentity': [{'id': 705, 'location': {'id': 710}}]}]",
                "{'entity': 'pdm_mftbom', 'key': 'save', 'option': {'importtag_of_datasource': true}, 'new': ["
                + bom(1001, 200, 401, ", 'headoutputpercent': 50, 'version': {'id': 450}, 'entry': ["
                + "{'id': 11, 'seq': 1, 'entrytype': 'A', 'entrymaterialid': {'id': 201}, 'entryversion': {'id': 450}, 'entrysupplyorg': {'id': 101},"
                + " 'entrywarehouse': {'id': 700}, 'entrylocation': {'id': 710}, 'entryoutorg': {'id': 101}, 'qtyopt': false, 'maxqtyopt': 5, 'entryreplacegroup': 'G1'},"
                + "{'id': 12, 'seq': 2, 'entrytype': 'B', 'featuretype': {'id': 800}},"
                + "{'id': 13, 'seq': 3, 'entrytype': 'A', 'entrymaterialid': {'id': 202}, 'entrysupplyorg': {'id': 101}, 'entrywarehouse': {'id': 701}, 'entrylocation': {'id': 710}}],"
                + " 'copentry': [{'id': 14, 'copentrymaterialid': {'id': 203}, 'outputpercent': 30}]") + "]}");
        assertTrue(messages(), result.isSuccess());
        DynamicObject bom = stored(1001);
        // With the import option, header material 200 resolves to production info 300 and its base
        // unit 900; the stated 50 percent ends as 100 and the co-product's 30 as 0.
        assertEquals(300L, bom.getLong("material_id"));
        assertEquals(900L, bom.getLong("qtybaseunit_id"));
        assertEquals(100, bom.getInt("headoutputpercent"));
        // Version 450 is cleared from the header whose material is 200, yet kept on row 11 whose
        // material is 201.
        assertNull(bom.get("version"));
        DynamicObject row = stored(11);
        // Row 11's material resolves to production info 301, whose materialattr is copied, and
        // base unit 901 becomes the row unit.
        assertEquals(301L, row.getLong("entrymaterial_id"));
        assertEquals("10020", row.getString("entrymaterialattr"));
        assertTrue(row.getBoolean("entryisjumplevel"));
        assertEquals(901L, row.getLong("entryunit_id"));
        assertEquals(450L, row.getLong("entryversion_id"));
        // Location 710 stays as warehouse 700 lists it; entryoutorg is cleared, maxqtyopt 5 with
        // qtyopt false ends as 0, and replace group G1 gets a replace plan.
        assertEquals(710L, row.getLong("entrylocation_id"));
        assertNull(row.get("entryoutorg"));
        assertEquals(0, row.getInt("maxqtyopt"));
        assertTrue(row.getLong("entryreplaceplan_id") > 0);
        // Feature row 12 takes feature type 800's basic unit 902; row 13 names warehouse 701,
        // which has no setup for Plant, so warehouse and location are both cleared.
        assertEquals(902L, stored(12).getLong("entryunit_id"));
        assertNull(stored(13).get("entrywarehouse"));
        assertNull(stored(13).get("entrylocation"));
        assertEquals(303L, stored(14).getLong("copentrymaterial_id"));
        assertEquals(0, stored(14).getInt("outputpercent"));
    }

    @Test
    public void deleteIsRefusedWhileAReplacementBomOfTheSameKeyIsStored() {
        // 1001 and 1002 share material 300 and type 400 and 1002 carries a replacement number;
        // 1003 is the sole BOM of material 301, so it is deleted while 1001 stays.
        runOn(", 'pdm_mftbom': [{'id': 1001, 'material': {'id': 300}, 'type': {'id': 400}},"
                + "{'id': 1002, 'material': {'id': 300}, 'type': {'id': 400}, 'newreplaceno': 500},"
                + "{'id': 1003, 'material': {'id': 301}, 'type': {'id': 400}}]",
                "{'entity': 'pdm_mftbom', 'key': 'delete', 'ids': [1001, 1003]}");
        assertTrue(messages(), messages().contains("[1001]: 存在相同的BOM类型、物料、版本、辅助属性的替代数据，不能被删除。"));
        assertNotNull(stored(1001));
        assertNull(stored(1003));
    }

    @Test
    public void configCodeValidatorChecksPurposesAndEntries() {
        // 1001 lacks a type, 1002 uses type 402 without configured code, 1003's bare row raises
        // nothing, 1004 has code 450 with rows for materials 204 and 201, 1005's row 52 uses the
        // key entrymaterial instead of entrymaterialid, and 1006 uses material 203 with version 1.
        runOn(", 'mpdm_configuredcode': [{'id': 450}]",
                "{'entity': 'pdm_mftbom', 'key': 'submit', 'new': [" + bom(1001, 200, 0, "") + ","
                + bom(1002, 200, 402, "") + "," + bom(1003, 200, 401, ", 'entry': [{'id': 31}]") + ","
                + bom(1004, 200, 402, ", 'configuredcode': {'id': 450}, 'entry': [" + entry(41, 204).replace("}}", "}, 'entryqtynumerator': 1}") + ","
                + entry(42, 201).replace("}}", "}, 'entryconfiguredcode': {'id': 450}, 'entryqtynumerator': 1}") + "]") + ","
                + bom(1005, 201, 400, ", 'entry': [" + entry(51, 201).replace("}}", "}, 'entryqtynumerator': 1}") + ", {'id': 52, 'entrymaterial': {'id': 301}, 'entryqtynumerator': 1}]") + ","
                + bom(1006, 203, 400, ", 'version': {'id': 1}, 'entry': [" + entry(61, 205).replace("}}", "}, 'entryqtynumerator': 1}") + "]") + "]}");
        assertEquals("Error [1001]: 请填写BOM类型。\n"
                + "Error [1002]: BOM类型“T-C”用途为“订单”，请填写“配置号”。\n"
                + "Error [1004]: 组件分录第“1”行，组件编码“M-CF”对应物料为配置件，请填写“配置号”。\n"
                + "Error [1004]: 组件分录第“2”行,组件编码“M-C1”对应物料为通用件，不能填写“配置号”。\n"
                + "Error [1005]: 组件分录第2行,组件编码为空，请填写组件编码。\n", messages());
        assertNotNull(stored(1003));
        // Row 61 is stored with configproperties 1, the value set on its material 205.
        assertEquals("1", stored(61).getString("configproperties"));
    }

    @Test
    public void manuVersionNeedsAnOrderedRangeAndABomOfItsMaterial() {
        // Production info 300 and 301 belong to materials 200 and 201, and BOMs 1001 and 1002 are
        // built on them, so a version's bom must match its material.
        run("{'data': {'bd_materialmftinfo': [{'id': 300, 'masterid': {'id': 200}}, {'id': 301, 'masterid': {'id': 201}}],"
                + "'pdm_mftbom': [{'id': 1001, 'number': 'B1', 'material': {'id': 300}}, {'id': 1002, 'number': 'B2', 'material': {'id': 301}}]},"
                + "'operate': {'entity': 'pdm_manuversion', 'key': 'save', 'new': ["
                + "{'id': 2001, 'material': {'id': 300}, 'bom': {'id': 1001}, 'beginqty': 5, 'endqty': 5},"
                + "{'id': 2002, 'material': {'id': 300}, 'bom': {'id': 1001}, 'beginqty': 10, 'endqty': 5},"
                + "{'id': 2003, 'material': {'id': 300}, 'bom': {'id': 1002}}]}}");
        // 2001 with equal begin and end quantity 5 passes; 2002 runs from 10 down to 5; 2003 names
        // material 300 but BOM 1002 built on 301.
        assertEquals("Error [2002]: 字段\"数量范围从\"不允许大于\"数量至\"，请修改。\n"
                + "Error [2003]: 填写的bom与物料中的bom不一致，请确认。\n", messages());
        assertNotNull(stored(2001));
    }

    @Test
    public void bomReplacementNumbersAreRequiredAndUniqueInTheirOrg() {
        // BASE already stores R1 (row 500) in HQ; the batch adds R2 and R1 in HQ, R1 in Plant, R2
        // again in HQ, a row without number and two id-less R3 rows in HQ.
        runOn("", "{'entity': 'pdm_bomreplacement', 'key': 'save', 'new': ["
                + "{'id': 501, 'number': 'R2', 'createorg': {'id': 100}}, {'id': 502, 'number': 'R1', 'createorg': {'id': 100}},"
                + "{'id': 503, 'number': 'R1', 'createorg': {'id': 101}}, {'id': 504, 'number': 'R2', 'createorg': {'id': 100}},"
                + "{'id': 505, 'createorg': {'id': 100}}, {'number': 'R3', 'createorg': {'id': 100}}, {'number': 'R3', 'createorg': {'id': 100}}]}");
        // 502 clashes with the stored R1 and 504 with 501 earlier in the batch, while 503 passes
        // as its org differs; one R3 row is refused and, having no id, is reported as 0, so four
        // rows remain.
        assertEquals("Error [502]: 替代号“R1”在创建组织下已存在，请修改。\n"
                + "Error [504]: 替代号“R2”在创建组织下已存在，请修改。\n"
                + "Error [505]: 请填写“替代号”。\n"
                + "Error [0]: 替代号“R3”在创建组织下已存在，请修改。\n", messages());
        assertEquals(4, rows("pdm_bomreplacement").size());
    }
}
