/*
 * Runs the fmm_programe save and submit operations with fmm.isprorate on, then checks stored
 * process rows, groupentity component rows and refusal messages. BASE gives units with precision 2
 * and 0, product 200 and its materials, route 400 whose product line operation lists processes 10
 * and 20, and a material plan with wastage rate 0.05 for material 210. HEAD and ROW are spliced
 * into each formula, and the import tests add BOMs that the save expands into component rows.
 */
package kd.mmc.fmm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import host.JobTest;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ProgrameTest extends JobTest {

    private static final String BASE = "'bd_measureunits': [{'id': 300, 'precision': 2, 'precisionaccount': '1'},"
            + " {'id': 301, 'precision': 0, 'precisionaccount': '3'}],"
            + "'bd_material': [{'id': 200, 'number': 'P-1', 'name': 'Paint', 'baseunit': {'id': 300}},"
            + " {'id': 210, 'number': 'M-1', 'name': 'Resin', 'baseunit': {'id': 300}},"
            + " {'id': 220, 'number': 'M-2', 'name': 'Can', 'baseunit': {'id': 301}},"
            + " {'id': 230, 'number': 'S-1', 'name': 'Base', 'baseunit': {'id': 300}},"
            + " {'id': 240, 'number': 'B-1', 'name': 'Sludge', 'baseunit': {'id': 300}}],"
            + "'bd_process': [{'id': 510, 'name': 'Mixing'}, {'id': 520, 'name': 'Filling'}],"
            + "'mpdm_workcentre': [{'id': 400, 'processstrategy': {'id': 410},"
            + " 'processactivetable': [{'processnumber': {'id': 420}, 'processqty': 2.5}]}],"
            + "'fmm_productline_opera': [{'id': 500, 'createorg': {'id': 100}, 'product_line': {'id': 400}, 'status': 'C',"
            + " 'enable': '1', 'proseq_entryentity': [{'step_sequence_seq': 10, 'step_sequence_num': {'id': 510}, 'step': true},"
            + " {'step_sequence_seq': 20, 'step_sequence_num': {'id': 520}, 'parent_sequence_new': '10'}]}],"
            + "'mpdm_materialplan': [{'id': 610, 'createorg': {'id': 100}, 'masterid': {'id': 210}, 'status': 'C',"
            + " 'enable': '1', 'wastagerate': 0.05}]";

    private static final String HEAD = "'createorg': {'id': 100}, 'material': {'id': 200}";

    /**
     * ROW ends with a comma and space, so more fields must follow; tests swap 'A' or 'D' for 'C'
     * to change entryqtytype or prodtype.
     */
    private static final String ROW = "'prodtype': 'D', 'entryqtytype': 'A', 'entryqtydenominator': 1, ";

    /**
     * data must be empty or begin with a comma, since it follows BASE directly.
     */
    private String file(String data, String operate) {
        return "{'data': {" + BASE + data + "}, 'params': {'fmm.isprorate': true}, 'operate': " + operate + "}";
    }

    private static DynamicObjectCollection groups(long id) {
        return stored(id).getDynamicObjectCollection("groupentity");
    }

    @Test
    public void saveFillsProcessRowsFromTheRouteRoundsAndWorksOutWhatIsLeftToAllocate() {
        // Rows 1 and 2 share material 210 and group G, and only row 2 is assigned, to process 10
        // with 1.004 and rate 0.2; row 3 uses material 220 with unit 301.
        run(file("", "{'entity': 'fmm_programe', 'key': 'save', 'new': [{'id': 1000, " + HEAD + ", 'proroute': {'id': 400},"
                + " 'groupentity': [{" + ROW + "'entrymaterial': {'id': 210}, 'groupid': 'G', 'entryqtynumerator': 2.345, 'fixscrap': 0.5},"
                + " {" + ROW + "'entrymaterial': {'id': 210}, 'groupid': 'G', 'entryqtynumerator': 2.345, 'fixscrap': 0.5,"
                + " 'entryprono': 10, 'qtynumerator': 1.004, 'assignrate': 0.2},"
                + " {" + ROW + "'entrymaterial': {'id': 220}, 'entryqtynumerator': 1.2}]}]}"));
        assertTrue(messages(), result.isSuccess());
        DynamicObjectCollection processes = stored(1000).getDynamicObjectCollection("entryentity");
        // Both process rows come from product line operation 500, whose product_line is route 400;
        // the parent 10 comes from parent_sequence_new, and the single activity from work center
        // 400.
        assertEquals(2, processes.size());
        assertEquals("Mixing", processes.get(0).getString("prostatgedesc"));
        assertEquals(1, processes.get(0).getDynamicObjectCollection("activeentity").size());
        assertEquals("10", processes.get(1).getString("parentprocessno"));
        DynamicObjectCollection rows = groups(1000);
        // Unit 300 has precision 2, so 2.345 becomes 2.35 and row 2's 1.004 becomes 1.00, leaving
        // 2.35 - 1.00 = 1.35 to allocate in group G.
        assertEquals(new BigDecimal("2.35"), rows.get(0).getBigDecimal("entryqtynumerator"));
        assertEquals(new BigDecimal("1.35"), rows.get(0).getBigDecimal("assignnumerator"));
        // Fixed scrap 0.5 less row 2's assigned 0.2 leaves 0.30; the 0.05 scrap rate is material
        // 210's plan in org 100.
        assertEquals(new BigDecimal("0.30"), rows.get(0).getBigDecimal("tobeassignrate"));
        assertEquals(new BigDecimal("0.05"), rows.get(0).getBigDecimal("scraprate"));
        // Row 2 names process number 10, so it is linked to the first process row by that row's
        // id.
        assertEquals(String.valueOf(processes.get(0).getPkValue()), rows.get(1).getString("proentryid"));
        // Unit 301 has precision 0 and 1.2 ends as 2, all of it left to allocate since the row has
        // no process.
        assertEquals(new BigDecimal("2"), rows.get(2).getBigDecimal("entryqtynumerator"));
        assertEquals(new BigDecimal("2"), rows.get(2).getBigDecimal("assignnumerator"));
    }

    @Test
    public void anActivityQuantityIsRoundedByItsOwnUnit() {
        // Activity 420 uses unit 301, so the route's 2.5 is rounded by precision 0 to 3, not by
        // the row's unit 300.
        run(file(", 'mpdm_activity': [{'id': 420, 'unit': {'id': 301}}]", "{'entity': 'fmm_programe', 'key': 'save', 'new': [{'id': 1000, "
                + HEAD + ", 'proroute': {'id': 400}, 'groupentity': [{" + ROW + "'entrymaterial': {'id': 210}, 'entryqtynumerator': 2}]}]}"));
        DynamicObject activity = stored(1000).getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("activeentity").get(0);
        assertEquals(new BigDecimal("3"), activity.getBigDecimal("basicqty"));
    }

    @Test
    public void anImportedFormulaIsExpandedFromItsBomsAndRenumbered() {
        // BOM 800 is product 200's BOM, with 210 in replace group 1, a ladder row of 220 and
        // co-product 240 at 10 percent; BOM 810 is 230's BOM with 3 of 210 per unit.
        String boms = ",'bos_devportal_bizapp': [{'id': 50, 'number': 'fmm'}], 'pdm_mftbom': ["
                + "{'id': 800, 'createorg': {'id': 100}, 'material': {'id': 200}, 'status': 'C', 'entry': ["
                + " {'id': 801, 'entrymaterial': {'id': 210}, 'entryqtynumerator': 2, 'entryqtydenominator': 1, 'entryreplacegroup': '1'},"
                + " {'id': 802, 'entrymaterial': {'id': 220}, 'entryqtynumerator': 1, 'entryqtydenominator': 4, 'entryqtytype': 'C',"
                + "  'qtyentry': [{'qtyentrybatchstartqty': 0, 'qtyentrybatchendqty': 100, 'qtyentryqtynumerator': 1}]}],"
                + " 'copentry': [{'id': 803, 'copentrymaterial': {'id': 240}, 'copentrytype': '10730', 'outputpercent': 10, 'copentryqty': 0.1}]},"
                + "{'id': 810, 'createorg': {'id': 100}, 'material': {'id': 230}, 'status': 'C', 'entry': ["
                + " {'id': 811, 'entrymaterial': {'id': 210}, 'entryqtynumerator': 3, 'entryqtydenominator': 1, 'entryreplacegroup': '1'}]}]";
        // A co-product of 240 in group CP at rate 20; the second copy is allocated to process 10
        // with rate 5.
        String byProduct = "'prodtype': 'B', 'entrymaterial': {'id': 240}, 'groupid': 'CP', 'entryqtynumerator': 1,"
                + " 'entryqtydenominator': 1, 'entryprorate': 20";
        run(file(boms, "{'entity': 'fmm_programe', 'key': 'save', 'option': {'importtag_of_datasource': true}, 'new': [{'id': 1000, 'prorate': 1, "
                + HEAD + ", 'groupentity': [{" + ROW + "'entrymaterial': {'id': 230}, 'entrymaterialattr': '10020',"
                + " 'entryqtynumerator': 2, 'entryreplacegroup': '1'}, {" + byProduct + "},"
                + " {" + byProduct + ", 'entryprono': 10, 'qtynumerator': 0.5, 'assignentryprorate': 5}],"
                + " 'entryentity': [{'processno': 10}]}]}"));
        assertTrue(messages(), result.isSuccess());
        assertEquals(800L, stored(1000).getLong("bom_id"));
        DynamicObjectCollection rows = groups(1000);
        // Seven rows: the given 230 row, its child from BOM 810, the two co-product rows, and rows
        // matching BOM 800's component, ladder and co-product rows, with seq renumbered 1 to 7.
        assertEquals(7, rows.size());
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(i + 1, rows.get(i).getInt("seq"));
        }
        assertTrue(rows.get(0).getLong("entryreplaceplan_id") != 0);
        DynamicObject child = rows.get(1);
        assertEquals("C", child.getString("createtype"));
        // The child's quantity is the parent's 2 times BOM 810's 3, i.e. 6; parentmatno and
        // sourceid point back at row 1, and replace groups are renumbered, 2 here and 3 on row 5.
        assertEquals(0, new BigDecimal("6").compareTo(child.getBigDecimal("entryqtynumerator")));
        assertEquals(1, child.getInt("parentmatno"));
        assertEquals(String.valueOf(rows.get(0).getPkValue()), child.getString("sourceid"));
        assertEquals("2", child.getString("entryreplacegroup"));
        // Group CP's rate 20 less the 5 allocated on the next row leaves 15.
        assertEquals(new BigDecimal("15"), rows.get(2).getBigDecimal("unassignentryprorate"));
        assertEquals("B", rows.get(4).getString("createtype"));
        assertEquals("3", rows.get(4).getString("entryreplacegroup"));
        // BOM 800's ladder row brings its one quantity range as a stage row, and its co-product,
        // with nothing allocated, keeps its whole 10 unallocated.
        assertEquals(1, rows.get(5).getDynamicObjectCollection("stageentity").size());
        assertEquals("B", rows.get(6).getString("prodtype"));
        assertEquals(0, new BigDecimal("10").compareTo(rows.get(6).getBigDecimal("unassignentryprorate")));
    }

    @Test
    public void importedFormulasSharingCoProductGroupIdsKeepTheirOwnAllocatedTotals() {
        String byProduct = "'prodtype': 'B', 'entrymaterial': {'id': 240}, 'groupid': 'CP', 'entryqtynumerator': 1,"
                + " 'entryqtydenominator': 1, 'entryprorate': 20";
        String formula = "{'id': 1000, " + HEAD + ", 'entryentity': [{'processno': 10}], 'groupentity': [{" + byProduct + "},"
                + " {" + byProduct + ", 'entryprono': 10, 'qtynumerator': 0.5, 'assignentryprorate': 5}]}";
        // The second formula is a copy with id 2000 and 7 allocated instead of 5, in the same
        // group CP.
        run(file("", "{'entity': 'fmm_programe', 'key': 'save', 'option': {'importtag_of_datasource': true}, 'new': ["
                + formula + ", " + formula.replace("1000", "2000").replace("'assignentryprorate': 5", "'assignentryprorate': 7") + "]}"));
        assertTrue(messages(), result.isSuccess());
        // Each formula subtracts only its own allocation: 20 - 5 = 15 and 20 - 7 = 13.
        assertEquals(0, new BigDecimal("15").compareTo(groups(1000).get(0).getBigDecimal("unassignentryprorate")));
        assertEquals(0, new BigDecimal("13").compareTo(groups(2000).get(0).getBigDecimal("unassignentryprorate")));
    }

    @Test
    public void aStoredFormulaWithoutVersionIsReimportedWithItsRows() {
        // Formula 1000 is stored with BOM 800 and no version, and saved again by id under the
        // import option; row 1001 keeps its id.
        run(file(", 'fmm_programe': [{'id': 1000, " + HEAD + ", 'bom': {'id': 800}, 'groupentity': [{'id': 1001, " + ROW
                + "'entrymaterial': {'id': 210}, 'entryqtynumerator': 2}]}]",
                "{'entity': 'fmm_programe', 'key': 'save', 'option': {'importtag_of_datasource': true}, 'ids': [1000]}"));
        assertTrue(messages(), result.isSuccess());
        assertEquals(1001L, groups(1000).get(0).getPkValue());
    }

    @Test
    public void overlappingStagesNameTheirRowAsTheFormNumbersIt() {
        // Stages 0–100 and 80–200 overlap from 80 to 100; the message numbers the row from 1.
        run(file("", "{'entity': 'fmm_programe', 'key': 'save', 'new': [{'id': 1000, " + HEAD + ", 'groupentity': [{" + ROW.replace("'A'", "'C'")
                + "'entrymaterial': {'id': 220}, 'entryqtynumerator': 1, 'stageentity': [{'batchstartqty': 0, 'batchendqty': 100},"
                + " {'batchstartqty': 80, 'batchendqty': 200}]}]}]}"));
        assertTrue(messages(), messages().contains("组件第“1”行阶梯信息的批量区间重叠"));
    }

    @Test
    public void aSubAssemblyIsExpandedUnderEachParentButNotInsideItself() {
        String jump = "'entryqtydenominator': 1, 'entryisjumplevel': true";
        // BOM 800 uses sub-assembly 230 twice, with 1 and 3; BOM 810 for 230 has 2 of 210 and a
        // row naming 230 itself.
        String boms = ",'pdm_mftbom': [{'id': 800, 'createorg': {'id': 100}, 'material': {'id': 200}, 'status': 'C', 'entry': ["
                + " {'id': 801, 'entrymaterial': {'id': 230}, 'entryqtynumerator': 1, " + jump + "},"
                + " {'id': 802, 'entrymaterial': {'id': 230}, 'entryqtynumerator': 3, " + jump + "}]},"
                + "{'id': 810, 'createorg': {'id': 100}, 'material': {'id': 230}, 'status': 'C', 'entry': ["
                + " {'id': 811, 'entrymaterial': {'id': 210}, 'entryqtynumerator': 2, 'entryqtydenominator': 1},"
                + " {'id': 812, 'entrymaterial': {'id': 230}, 'entryqtynumerator': 1, " + jump + "}]}]";
        run(file(boms, "{'entity': 'fmm_programe', 'key': 'save', 'option': {'importtag_of_datasource': true},"
                + " 'new': [{'id': 1000, " + HEAD + ", 'groupentity': [{" + ROW + "'entrymaterial': {'id': 220}, 'entryqtynumerator': 1}]}]}"));
        assertTrue(messages(), result.isSuccess());
        DynamicObjectCollection rows = groups(1000);
        // The given row plus, for each 230 row, that row and its two BOM 810 rows gives 1 + 3 + 3
        // = 7; the self row of 230 is not expanded again.
        assertEquals(7, rows.size());
        assertEquals(811L, rows.get(5).getLong("bomentryid"));
        // Row 6 is 811 under the second 230 row: 3 × 2 = 6.
        assertEquals(0, new BigDecimal("6").compareTo(rows.get(5).getBigDecimal("entryqtynumerator")));
    }

    @Test
    public void submitAssignsUnallocatedRowsToTheFirstProcessAndRefusesRowsOutsideItsWindow() {
        String process = "'entryentity': [{'id': 1100, 'processno': 10, 'validate': '2026-01-01', 'invalidate': '2026-12-31'}]";
        // Formula 1000's row lies inside process 10's window; formula 2000's row starts before and
        // ends after it.
        run(file("", "{'entity': 'fmm_programe', 'key': 'submit', 'new': ["
                + "{'id': 1000, " + HEAD + ", " + process + ", 'groupentity': [{" + ROW + "'entrymaterial': {'id': 210},"
                + " 'entryqtynumerator': 2, 'fixscrap': 0.3, 'entryvaliddate': '2026-02-01', 'entryinvaliddate': '2026-11-30'}]},"
                + "{'id': 2000, " + HEAD + ", " + process.replace("1100", "2100") + ", 'groupentity': [{" + ROW
                + "'entrymaterial': {'id': 210}, 'entryqtynumerator': 2, 'entryvaliddate': '2025-06-01', 'entryinvaliddate': '2027-01-01'}]}]}"));
        // Formula 2000 is refused on its first component row while 1000 is stored with billstatus
        // B.
        assertTrue(messages(), messages().contains("工序投料及产出分录”第1行"));
        assertFalse(result.getSuccessPkIds().contains(2000L));
        assertEquals("B", stored(1000).getString("billstatus"));
        DynamicObject row = groups(1000).get(0);
        // The unallocated row is assigned to the first process row, number 10 and id 1100, with
        // its full 2.00 allocated, nothing left to allocate, fixed scrap 0.3 as assigned rate and
        // a generated group id.
        assertEquals(10, row.getInt("entryprono"));
        assertEquals("1100", row.getString("proentryid"));
        assertEquals(new BigDecimal("2.00"), row.getBigDecimal("qtynumerator"));
        assertEquals(0, row.getBigDecimal("assignnumerator").signum());
        assertEquals(new BigDecimal("0.30"), row.getBigDecimal("assignrate"));
        assertFalse(row.getString("groupid").isEmpty());
    }

    @Test
    public void submitRefusesARowStartingBeforeOrEndingAfterTheFirstProcessRowsWindow() {
        String formula = "{'id': 1000, " + HEAD + ", 'entryentity': [{'id': 1100, 'processno': 10, 'validate': '2026-01-01',"
                + " 'invalidate': '2026-12-31'}], 'groupentity': [{" + ROW + "'entrymaterial': {'id': 210}, 'entryqtynumerator': 2,"
                + " 'entryvaliddate': '2025-06-01', 'entryinvaliddate': '2026-06-01'}]}";
        // The 2000 copy shifts the row to start inside but end after the window, while 1000's row
        // starts before it, so each yields one message; split gives one more piece than matches,
        // hence the - 1.
        run(file("", "{'entity': 'fmm_programe', 'key': 'submit', 'new': [" + formula + ", " + formula.replace("1000", "2000")
                .replace("1100", "2100").replace("2025-06-01", "2026-02-01").replace("2026-06-01", "2027-06-01") + "]}"));
        assertEquals(messages(), 2, messages().split("工序投料及产出分录”第1行").length - 1);
        assertTrue(result.getSuccessPkIds().isEmpty());
    }

    @Test
    public void submitRefusesASelfParentAndARowOutsideItsProcessRowsWindow() {
        String row = ROW + "'entrymaterial': {'id': 210}, 'groupid': 'G', 'entryqtynumerator': 2,"
                + " 'entryvaliddate': '2026-02-01', 'entryinvaliddate': '2026-05-01'";
        // Process row 2 names itself as parent; component row 2 is assigned to process 20 but
        // starts before that row's window opens.
        run(file("", "{'entity': 'fmm_programe', 'key': 'submit', 'new': [{'id': 1000, " + HEAD + ", 'entryentity': ["
                + "{'seq': 1, 'processno': 10, 'validate': '2026-01-01', 'invalidate': '2026-12-31'},"
                + "{'seq': 2, 'processno': 20, 'parentprocessno': '20', 'validate': '2026-03-01', 'invalidate': '2026-06-30'}],"
                + " 'groupentity': [{" + row + "}, {" + row + ", 'entryprono': 20, 'qtynumerator': 2}]}]}"));
        assertFalse(result.isSuccess());
        assertTrue(messages(), messages().contains("工序分录第2行：“上一级工序号”不能是本行的工序号"));
        assertTrue(messages(), messages().contains("“工序投料及产出分录”第2行，“生/失效时间”不在分配的“工序分录”第2行"));
    }

    @Test
    public void repeatedProcessNumbersAndComponentRowChecksAreRefusedByRow() {
        run(file("", "{'entity': 'fmm_programe', 'key': 'save', 'new': [{'id': 1000, 'number': 'F-1', " + HEAD + ","
                + " 'entryentity': [{'processno': 10}, {'processno': 10}], 'groupentity': ["
                + "{" + ROW + "'entrymaterial': {'id': 210}, 'entryqtynumerator': 2, 'entryvaliddate': '2026-05-01', 'entryinvaliddate': '2026-04-01'},"
                + "{" + ROW.replace("'A'", "'C'") + "'seq': 2, 'entrymaterial': {'id': 220}, 'entryqtynumerator': 2},"
                + "{" + ROW + "'entryqtynumerator': 2},"
                + "{" + ROW.replace("'D'", "'C'") + "'entryqtynumerator': 0}]},"
                + "{'id': 2000, 'number': 'F-2', " + HEAD + "}]}"));
        assertFalse(result.isSuccess());
        // The replaceAll drops whatever precedes the first expected message opening on each line,
        // so only the text is compared: repeated process 10, row 1 ending before it starts, a
        // ladder row without stages, a row without material, a zero numerator and F-2 with no
        // rows.
        assertEquals(messages(), "工序第“2”行工序号“10”重复，请修改。\n组件第“1”行生效时间必须大于失效时间。\n"
                + "组件第“2”行用量类型为阶梯，阶梯信息不能为空。\n配方“F-1”第“3”行组件物料为空，请修改。\n"
                + "配方“F-1”第“4”行组件物料“”的标准用量分子需大于0。\n配方“F-2”物料分录为空，请修改。\n",
                messages().replaceAll("(?m)^.*?(工序第|组件第|配方“)", "$1"));
    }

    @Test
    public void theDataValidatorRefusesRowsThatBreakTheAllocationAndProductRules() {
        // Row 1 is assigned to process 10 with nothing allocated, row 2 repeats product 200 as a
        // material, and row 3 names unknown process 30 with 3 allocated against a standard 2 in
        // group G.
        run(file("", "{'entity': 'fmm_programe', 'key': 'save', 'new': [{'id': 1000, " + HEAD + ", 'entryentity': [{'processno': 10}],"
                + " 'groupentity': [{" + ROW + "'entrymaterial': {'id': 210}, 'entryqtynumerator': 2, 'entryprono': 10},"
                + " {" + ROW + "'entrymaterial': {'id': 200}, 'entryqtynumerator': 2},"
                + " {" + ROW + "'entrymaterial': {'id': 220}, 'groupid': 'G', 'entryqtynumerator': 2, 'entryprono': 30, 'qtynumerator': 3}]}]}"));
        assertFalse(result.isSuccess());
        String messages = messages();
        assertTrue(messages, messages.contains("物料信息第1行：已分配工序/阶梯，但“分配用量：分子”、“阶梯信息”中“分配用量：分子”均为0"));
        assertTrue(messages, messages.contains("物料信息第1行：已分配工序/阶梯，不允许录入“待分配用量：分子”"));
        assertTrue(messages, messages.contains("物料信息第2行：“产品类型”为材料的物料，不能与配方产品或者联副产品重复"));
        assertTrue(messages, messages.contains("物料信息第3行：“工序号”在工序分录不存在"));
        assertTrue(messages, messages.contains("分配组“G”下的累计“分配用量：分子”（3）必须小于等于“标准用量：分子”（2）"));
    }

    @Test
    public void aParentProcessNumberThatIsNoIntegerFailsTheSaveAndAnUnknownOneIsCleared() {
        String operate = "{'entity': 'fmm_programe', 'key': 'save', 'new': [{'id': 1000, 'number': 'F-1', " + HEAD + ","
                + " 'entryentity': [{'processno': 10}, {'processno': 20, 'parentprocessno': 'X'}],"
                + " 'groupentity': [{" + ROW + "'entrymaterial': {'id': 210}, 'entryqtynumerator': 2}]}]}";
        // 10.5 is no integer, so the save fails with a message naming process row 2.
        run(file("", operate.replace("'X'", "'10.5'")));
        assertFalse(result.isSuccess());
        assertTrue(messages(), messages().contains("产品配方“F-1”工序分录第2行：“上一级工序号”录入有误，请检查是否为整数。"));
        // 30 matches no process number, so the save succeeds and the parent number is stored
        // empty.
        run(file("", operate.replace("'X'", "'30'")));
        assertTrue(messages(), result.isSuccess());
        assertEquals("", stored(1000).getDynamicObjectCollection("entryentity").get(1).getString("parentprocessno"));
    }
}
