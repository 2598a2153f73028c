/*
 * Save-time check that compares each project's incoming business-opportunity flags with the values
 * already stored. The incoming number and flags are keyed by id, and the stored rows for those ids
 * are read in one query. Each stored row is matched back to its incoming entity, so errors attach
 * to the right data entity.
 */
package kd.pmc.pmpd.validator.project;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description：项目-商机保存校验器
 */
public class BusiProjectSaveValidator extends AbstractValidator {

    /**
     * Resource project name passed to ResManager.loadKDString for the error texts.
     */
    private static final String SYSTEM_TYPE = "mmc-fmm-opplugin";

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // <id,ExtendedDataEntity>数据包对象字典
        Map<Long, ExtendedDataEntity> dataEntityMap = new HashMap<>(dataEntities.length);
        // <id, <属性名, 属性值>>项目字典
        Map<Long, Map<String, Object>> projectInfoMap = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            // Both maps are keyed by this id. If two entities share an id, only the last one
            // remains in each map.
            Long entityId = entity.getLong("id");
            // <属性名, 属性值>字典
            Map<String, Object> projectInfo = new HashMap<>(8);
            projectInfo.put("number", entity.get("number"));
            projectInfo.put("isbusiproj", entity.get("isbusiproj"));
            projectInfo.put("frombusiproj", entity.get("frombusiproj"));
            projectInfoMap.put(entityId, projectInfo);
            dataEntityMap.put(entityId, dataEntity);
        }
        // 查询已保存的项目
        DynamicObjectCollection projectObjs = QueryServiceHelper.query("pmpd_project",
                "id,number,isbusiproj,frombusiproj", new QFilter[]{new QFilter("id", "in", projectInfoMap.keySet())});
        // 项目校验
        if (projectObjs.size() > 0) {
            // Rows come from one query over all incoming ids, so an entity without a stored row,
            // such as a project not yet saved, never appears here and is not checked.
            for (DynamicObject projectObj : projectObjs) {
                Long projectId = projectObj.getLong("id");
                if (projectInfoMap.containsKey(projectId)) {
                    Boolean savedIsBusiProj = projectObj.getBoolean("isbusiproj");
                    Boolean savedFromBusiProj = projectObj.getBoolean("frombusiproj");
                    Map<String, Object> entityMap = projectInfoMap.get(projectId);
                    // 是否商机项目
                    Boolean isBusiProj = (Boolean) entityMap.get("isbusiproj");
                    // 项目编号
                    String projectNumber = (String) entityMap.get("number");
                    // 校验不允许手工调整项目
                    if (savedIsBusiProj == true && isBusiProj == false) {
                        // Example: a stored isbusiproj of true with an incoming false gives this
                        // error, so a business project cannot become formal just by editing the
                        // flag.
                        addErrorMessage(dataEntityMap.get(projectId), String.format(
                                ResManager.loadKDString("“%1$s”为商机项目，不允许手工调整为正式项目，如需转换为正式项目请“审核”后使用“转正式项目”按钮。", "BusiProjectSaveValidator_0", SYSTEM_TYPE),
                                projectNumber));
                    }
                    // 校验是否已从商机项目转正式项目
                    if (savedFromBusiProj == true && savedIsBusiProj == false && isBusiProj == true) {
                        // Example: a stored frombusiproj of true with isbusiproj false marks an
                        // already converted project. An incoming isbusiproj of true gives this
                        // error, so the conversion cannot be reversed.
                        addErrorMessage(dataEntityMap.get(projectId), String.format(ResManager.loadKDString("“%1$s” 已从商机项目转为正式项目，不允许再转为商机项目。", "BusiProjectSaveValidator_1", SYSTEM_TYPE),
                                projectNumber));
                    }
                }
            }
        }
    }
}
