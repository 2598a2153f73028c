/*
 * Rejects saving, submitting or auditing a BOM that lacks a create org, a product material, a BOM
 * type or a required version, or that repeats another BOM on the same key fields. For each entity,
 * validate builds two things from the same fields: a QFilter list and a string key. The key
 * catches repeats within the current batch. The filter list queries stored records for duplicates.
 * Control strategy and org filter values come from BomUtils caches, which the finally block
 * clears. For pdm_ecobom, the stored-record query runs only when isEcoInitVersion finds a matching
 * change entry.
 */
package kd.mmc.fmm.opplugin.mftbom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.business.pdm.helper.MaterialHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.fmm.opplugin.mftbom.helper.BomUtils;
import kd.mmc.fmm.opplugin.mftbom.helper.DynamicObjDataUtil;

public class BOMSaveValidator extends AbstractValidator {


    /**
     * Database route used only by the raw SQL in isEcoInitVersion.
     */
    public static final DBRoute scmDBRoute =  new DBRoute("scm");
    private static String QUERYSQL = "select fvalue from t_pdm_paramset where fnumber = ? and fstatus = 'C' and fenable = '1' ";

    private static final Log logger = LogFactory.getLog(BOMSaveValidator.class);

    @Override
    public void validate() {
        // Only the save, submit and audit operation keys trigger the checks below; any other
        // operation passes without errors.
        String operate = getOperateKey();
        ExtendedDataEntity[] objs = this.getDataEntities();
        // A null or empty batch ends validation at once, before any cache is touched.
        if (objs == null || objs.length <= 0) {
            return;
        }
        if ("save".equalsIgnoreCase(operate) || "submit".equalsIgnoreCase(operate) || "audit".equalsIgnoreCase(operate)) {
            List<QFilter> qFilterList = new ArrayList<QFilter>();
            // These flags record which BomUtils caches were read, so the finally block clears only
            // those.
            boolean isUseBomCtrlStrategyCache = false;
            boolean isUseBomOrgFilterCache = false;
            // Maps each composite key to the bill number of the first entity in this batch that
            // produced it; used to report duplicates within the batch.
            Map<String, String> samekey = new HashMap<String, String>(objs.length);
            try {
                // Entities are checked one at a time, and each adds its own errors; one entity's
                // failure never stops the loop.
                for (int k = 0; k < objs.length; k++) {
                    StringBuilder sbsame = new StringBuilder();
                    ExtendedDataEntity obj = objs[k];
                    DynamicObject bom = obj.getDataEntity();
                    if (bom == null) {
                        continue;
                    }
                    IDataEntityType mainEntityType = bom.getDataEntityType();
                    if (mainEntityType == null) {
                        continue;
                    }
                    String entityKey = mainEntityType.getName();
                    // The filter list is shared across iterations, so it must be emptied here;
                    // otherwise the previous entity's conditions would be ANDed into this entity's
                    // query.
                    qFilterList.clear();
                    //控制编号未重复判断
                    Long id = (Long) bom.getPkValue();
                    // A primary key of 0 means the record has not been stored yet; a stored record
                    // excludes its own id so it does not match itself as a duplicate.
                    if (!"0".equalsIgnoreCase(id.toString())) {
                        QFilter qFilter = new QFilter("id", "!=", id);
                        qFilterList.add(qFilter);
                    }
                    // A blank control strategy is filled from the cache for this entity type and
                    // written back onto the BOM, so later steps and the saved record see the same
                    // value.
                    String ctrlStrategy = DynamicObjDataUtil.getDynamicObjectStringData(bom, "ctrlstrategy");
                    if (StringUtils.isBlank(ctrlStrategy)) {
                        ctrlStrategy = BomUtils.getBomCtrlStrategyCache(entityKey);
                        isUseBomCtrlStrategyCache = true;
                        bom.set("ctrlstrategy", ctrlStrategy);
                    }
                    // 使用组织判断
                    DynamicObject createOrg = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "createorg");
                    if (createOrg == null) {
                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("请填写“创建组织”。", "BOMSaveValidator_6", "mmc-fmm-opplugin")));
                    } else {
                        QFilter qFilter = null;
                        // The org filter comes from create org, entity key and control strategy,
                        // and limits the duplicate query to BOMs matching this org under that
                        // strategy.
                        qFilter = BomUtils.getBomOrgFilterCache(createOrg, entityKey, ctrlStrategy);
                        logger.info("---BOMSaveValidator---isOrgFilterByCtrl = false,qFilter=" + qFilter);
                        isUseBomOrgFilterCache = true;
                        if (qFilter != null)
                            qFilterList.add(qFilter);
                        //当前组织
                        sbsame.append(createOrg.getLong("id"));
                        //物料编码判断
                        String fieldName = "material";
                        DynamicObject material = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "material");
                        // An entity type with a materialid property reads its product from that
                        // field and filters on materialid instead of material.
                        if (bom.getDataEntityType().getProperties().containsKey("materialid")) {
                            material = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "materialid");
                            fieldName = "materialid";
                        }
                        if (material == null) {
                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("请填写“产品编码”。", "BOMSaveValidator_7", "mmc-fmm-opplugin")));
                        } else {//使用组织相同、物料相同、BOM版本相同、配置BOM编码
                            //首先确认物料是否是多组织物料 如果是需要对多组织做处理
                            String entityName = material.getDynamicObjectType().getName();
                            // A manufacturing-info material is compared through its masterid
                            // record, so two BOMs that point at the same master material produce
                            // the same key and filter.
                            if("bd_materialmftinfo".equals(entityName)){
                                DynamicObject matObj = material.getDynamicObject("masterid");
                                QFilter qFilter1 = new QFilter("materialid", "=",matObj.getLong("id"));
                                qFilterList.add(qFilter1);
                                sbsame.append("&&");
                                sbsame.append(matObj.getLong("id"));
                            }else {
                                Long matId = (Long)material.getPkValue();
                                QFilter qFilter1 = new QFilter(fieldName, "=", matId);
                                qFilterList.add(qFilter1);
                                sbsame.append("&&");
                                sbsame.append(matId);
                            }

                            //判断BOM类型
                            DynamicObject type = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "type");
                            if (type == null) {
                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("请填写“BOM类型”。", "BOMSaveValidator_8", "mmc-fmm-opplugin")));
                            } else {
                                // BOM type is compared by primary key, both in the filter and in
                                // the key.
                                QFilter qFilter1 = new QFilter("type", "=", type.getPkValue());
                                qFilterList.add(qFilter1);
                                sbsame.append("&&");
                                sbsame.append(type.getPkValue());
                                String purpose = type.getString("purpose");
                                DynamicObject configuredcode = bom.getDynamicObject("configuredcode");
                                // When the type's purpose is "C" and no configured code is set,
                                // continue ends all remaining checks for this entity, including
                                // version and duplicate checks.
                                if ("C".equals(purpose) && configuredcode == null) {
                                    continue;
                                }
                                else {
                                    // Configured code joins the key and the filter only for
                                    // purpose "C" types.
                                    if (configuredcode != null && "C".equals(purpose)) {
                                        QFilter qFilter2 = new QFilter("configuredcode", "=", configuredcode.getPkValue());
                                        qFilterList.add(qFilter2);
                                        sbsame.append("&&");
                                        sbsame.append(configuredcode.getPkValue());
                                    }
                                    //判断版本号是否可以为空
                                    DynamicObject version = null;
                                    Boolean isEnableMaterVersion = MaterialHelper.isEnableMaterialVersion(material);
                                    Boolean isVersion = DynamicObjDataUtil.getDynamicObjectBooleanData(type, "isversion");
                                    version = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "version");
                                    // A version is required when versioning is enabled on the
                                    // material or when the BOM type's isversion flag is set;
                                    // otherwise a missing version is allowed.
                                    if (version == null && (isEnableMaterVersion || isVersion)) {
                                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("请填写“版本号”。", "BOMSaveValidator_9", "mmc-fmm-opplugin")));
                                    } else {//判断BOM版本
                                        // A missing version counts as 0 in both the filter and the
                                        // key, so two version-less BOMs with otherwise equal
                                        // fields collide.
                                        Long versionPK = 0L;
                                        if (version != null) {
                                            versionPK = Long.parseLong(version.getPkValue().toString());
                                        }
                                        QFilter qFilter2 = new QFilter("version", "=", versionPK);
                                        qFilterList.add(qFilter2);
                                        sbsame.append("&&");
                                        sbsame.append(versionPK);
                                        //判断物料属性是否启用了辅助属性
                                        MaterialHelper.isUseAuxpty(material);

                                        //判断替代号
                                        if (bom.containsProperty("newreplaceno")) {
                                            Long replacepk = bom.getLong("newreplaceno");
                                            QFilter reqFilter = new QFilter("newreplaceno", "=", replacepk);
                                            sbsame.append("&&");
                                            sbsame.append(replacepk);
                                            qFilterList.add(reqFilter);
                                        }
                                        // WBS is compared only on entity types that have it; an
                                        // empty WBS counts as 0.
                                        if (bom.containsProperty("wbs")) {
                                            DynamicObject wbs = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "wbs");
                                            Long wbsPk = 0L;
                                            if (wbs != null) {
                                                wbsPk = Long.parseLong(wbs.getPkValue().toString());
                                            }
                                            QFilter wbsFilter = new QFilter("wbs", "=", wbsPk);
                                            sbsame.append("&&");
                                            sbsame.append(wbsPk);
                                            qFilterList.add(wbsFilter);
                                        }
                                        DynamicObject auxpty = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "auxproperty");
                                        // An empty auxiliary property counts as 0, the same as on
                                        // the delete side of the comparison.
                                        long auxptyId = auxpty == null ? 0 : auxpty.getLong("id");
                                        QFilter auxpFilter = new QFilter("auxproperty", "=", auxptyId);
                                        qFilterList.add(auxpFilter);
                                        sbsame.append("&&");
                                        sbsame.append(auxptyId);

                                        // A repeat within the batch is reported with the bill
                                        // number of the earlier entity; the database query is then
                                        // skipped for this entity.
                                        String samenumber = samekey.get(sbsame.toString());
                                        if (samenumber != null) {
                                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("在使用组织“%1$s”下存在“产品编码”、“BOM类型”、“版本号”、“WBS”、“替代号”、“辅助属性”相同的BOM数据“%2$s”，请至少修改一项。", "BOMSaveValidator_65", "mmc-fmm-opplugin"), DynamicObjDataUtil.getDynamicObjectStringData(createOrg, "name"), samenumber));
                                        } else {
                                            // The first entity with a given key records its bill
                                            // number before the stored-record check. This means a
                                            // later entity in the same batch is still flagged even
                                            // if this one fails the query.
                                            samekey.put(sbsame.toString(), obj.getValue("number").toString());

                                            // Only enabled records whose status is not "A" count
                                            // as existing duplicates.
                                            qFilterList.add(new QFilter("enable", "=", "1"));
                                            qFilterList.add(new QFilter("status", "!=", "A"));
                                            // Only these two entity keys query stored records. The
                                            // list is never empty here, because the enable and
                                            // status filters were just added.
                                            if (("pdm_ecobom".equals(entityKey) || "pdm_mftbom".equals(entityKey)) && !qFilterList.isEmpty()) {
                                                DynamicObjectCollection exists = null;
                                                if ("pdm_ecobom".equals(entityKey)) {
                                                    //设计变更初始版本时查询
                                                    exists = new DynamicObjectCollection();
                                                    if (isEcoInitVersion(bom)) {
                                                        exists = QueryServiceHelper.query(entityKey, "id,number,createorg.name orgName", qFilterList.toArray(new QFilter[qFilterList.size()]));
                                                    }
                                                } else {
                                                    exists = QueryServiceHelper.query(entityKey, "id,number,createorg.name orgName", qFilterList.toArray(new QFilter[qFilterList.size()]));
                                                }
                                                logger.info("---BOMSaveValidator---exists=" + (exists == null ? 0 : exists.size()));

                                                // msg becomes a format template: its prefix depends
                                                // on the entity key, and it gets a
                                                // configuration-number clause for purpose "C". %1$s
                                                // takes the org name and %2$s takes the list of
                                                // matches.
                                                StringBuilder error = new StringBuilder();
                                                StringBuilder msg = new StringBuilder();
                                                //工程变更单提示“失败：工程变更单为初始版本时,” 其他报错为“失败：”
                                                if ("pdm_ecobom".equals(entityKey)) {
                                                    msg.append(ResManager.loadKDString("失败：工程变更单为初始版本时,", "BOMSaveValidator_61", "mmc-fmm-opplugin"));
                                                } else {
                                                    msg.append(ResManager.loadKDString("失败：", "BOMSaveValidator_62", "mmc-fmm-opplugin"));
                                                }
                                                msg.append(ResManager.loadKDString("在使用组织“%1$s”下存在“产品编码”、“BOM类型”、“版本号”、“WBS”、“替代号”、“辅助属性”", "BOMSaveValidator_17", "mmc-fmm-opplugin"));
                                                // 当BOM类型为配置时，才提示“、配置号”
                                                if ("C".equals(purpose)) {
                                                    msg.append(String.format(ResManager.loadKDString("%1$s配置号%2$s。", "BOMSaveValidator_19", "mmc-fmm-opplugin"), "、“", "”"));
                                                }
                                                msg.append(ResManager.loadKDString("相同的BOM数据“%2$s”，请至少修改一项。", "BOMSaveValidator_18", "mmc-fmm-opplugin"));


                                                if (exists != null && !exists.isEmpty()) {
                                                    // Each match is written as number(orgName), joined
                                                    // by "、", for example "B001(Org1)、B002(Org2)".
                                                    for (Iterator iterator = exists.iterator(); iterator.hasNext(); ) {
                                                        DynamicObject existBom = (DynamicObject) iterator.next();
                                                        if (error.length() > 0) {
                                                            error.append("、");
                                                        }
                                                        error.append(String.format("%1$s(%2$s)", existBom.getString("number"), existBom.getString("orgName")));
                                                    }
                                                }
                                                // An error is added only when at least one stored
                                                // match was found.
                                                if (error.length() > 0) {
                                                    this.addErrorMessage(obj, String.format(msg.toString(), DynamicObjDataUtil.getDynamicObjectStringData(createOrg, "name"), error.toString()));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } finally {
                // The caches are cleared in finally, so they are released even when a check
                // throws.
                if (isUseBomOrgFilterCache) {
                    BomUtils.removeBomOrgFilterCache();
                }
                if (isUseBomCtrlStrategyCache) {
                    BomUtils.removeBomCtrlStrategyCache();
                }
            }
        }
    }

    /**
     * Returns true when t_pdm_bomecopentry holds at least one row for this BOM id whose
     * fentryversioncontrol is 'D'. Reading a single row is enough to decide. The
     * try-with-resources closes the DataSet on every path.
     */
    private boolean isEcoInitVersion(DynamicObject bom) {
        boolean isExists = false;
        String querySql = "select fentryid from t_pdm_bomecopentry where fecobomid  = ? and fentryversioncontrol  = 'D' ";
        try (DataSet ds = DB.queryDataSet(BOMSaveValidator.class.getName() + "_isEcoInitVersion", scmDBRoute, querySql, new Object[]{bom.getPkValue()})) {
            for (Row row : ds) {
                isExists = true;
            }
        }
        return isExists;
    }

}
