/*
 * Copies approved production BOMs into cost BOM records, one cost BOM for each source BOM. A
 * single query finds cost BOMs already linked through srcbom. Each source then reuses its match or
 * gets a new record, has its header fields overwritten and its entry rows rebuilt from the
 * source's component rows. All results are saved in one batch at the end.
 */
package kd.mmc.fmm.business.bom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 生产BOM同步成本BOM：审核后的生产BOM按来源BOM新增或覆盖成本BOM，组件行带上用量、损耗和变更单信息
 */
public class BomSyncCostUtils {

    /** 成本BOM */
    private static final String COST_BOM = "fmm_costbom";

    /**
     * A null or empty array returns without querying. Otherwise every input BOM adds exactly one
     * cost BOM to the save batch, even one with no component rows.
     */
    public static void syncCost(DynamicObject[] boms) {
        if (boms == null || boms.length == 0) {
            return;
        }
        List<Object> bomIds = new ArrayList<>(boms.length);
        for (DynamicObject bom : boms) {
            bomIds.add(bom.getPkValue());
        }
        // 已同步过的成本BOM，按来源BOM覆盖
        Map<Object, DynamicObject> costBomMap = new HashMap<>(boms.length);
        // One query covers all input ids. The map is keyed by the source BOM's pk so the lookup
        // below can match on bom.getPkValue(). If two cost BOMs name the same source, the one
        // loaded later replaces the earlier in the map.
        for (DynamicObject costBom : BusinessDataServiceHelper.load(COST_BOM, "id,srcbom",
                new QFilter[]{new QFilter("srcbom", "in", bomIds)})) {
            costBomMap.put(costBom.getDynamicObject("srcbom").getPkValue(), costBom);
        }
        List<DynamicObject> costBoms = new ArrayList<>(boms.length);
        for (DynamicObject bom : boms) {
            DynamicObject costBom = costBomMap.get(bom.getPkValue());
            if (costBom == null) {
                costBom = BusinessDataServiceHelper.newDynamicObject(COST_BOM);
                costBom.set("srcbom", bom);
            }
            costBom.set("number", bom.getString("number"));
            costBom.set("createorg", bom.getDynamicObject("createorg"));
            costBom.set("material", bom.getDynamicObject("materialid"));
            costBom.set("version", bom.getDynamicObject("version"));
            costBom.set("auxproperty", bom.getDynamicObject("auxproperty"));
            costBom.set("type", bom.getDynamicObject("type"));
            DynamicObjectCollection costEntry = costBom.getDynamicObjectCollection("entry");
            // Clearing first makes each sync a full replace. Component rows removed from the
            // source BOM vanish from the cost BOM instead of piling up across repeated syncs.
            costEntry.clear();
            for (DynamicObject entry : bom.getDynamicObjectCollection("entry")) {
                DynamicObject material = entry.getDynamicObject("entrymaterialid");
                // Rows without a component material are not copied. The source seq is kept, so a
                // skipped row leaves a gap in the numbering, e.g. seq 1, 3.
                if (material == null) {
                    continue;
                }
                DynamicObject row = costEntry.addNew();
                row.set("seq", entry.get("seq"));
                row.set("material", material);
                row.set("unit", entry.getDynamicObject("entryunit"));
                row.set("qtytype", entry.getString("entryqtytype"));
                row.set("qtynumerator", entry.getBigDecimal("entryqtynumerator"));
                row.set("qtydenominator", entry.getBigDecimal("entryqtydenominator"));
                row.set("fixscrap", entry.getBigDecimal("entryfixscrap"));
                row.set("scraprate", entry.getBigDecimal("entryscraprate"));
                row.set("validdate", entry.getDate("entryvaliddate"));
                row.set("invaliddate", entry.getDate("entryinvaliddate"));
                row.set("ecnno", entry.getString("entryecnno"));
                row.set("ecnid", entry.get("entryecnid"));
            }
            costBoms.add(costBom);
        }
        // Saved in one call only after every cost BOM has been built.
        SaveServiceHelper.save(costBoms.toArray(new DynamicObject[0]));
    }
}
