/*
 * Checks, before the finish operation proceeds, that each bill's submitted invoiceplan entry IDs
 * match the IDs currently stored for the same pk in pmts_task, and flags a mismatch so the user
 * refreshes the page. validate loads all stored bills in one query and builds a map from pk to ID
 * set with extractEntryIds. It then compares each submitted bill's set against that map.
 */
package kd.pmc.pmts.opplugin.milestone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 前后台分录一致性校验器
 * 校验前台页面上的里程碑开票计划分录与数据库中存储的分录是否一致，
 * 不一致时提示用户刷新页面。
 */
public class MilestoneFinishEntryConsistencyValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(MilestoneFinishEntryConsistencyValidator.class);
    private static final String MODULE = "mmc-fmm-mservice";

    @Override
    public void validate() {
        // Entities without a pk are left out of the query and skipped during the comparison, so
        // they never get an error; when there are no pks at all, nothing is loaded.
        List<Object> pks = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity entity : dataEntities) {
            Object pk = entity.getDataEntity().getPkValue();
            if (pk != null) {
                pks.add(pk);
            }
        }
        if (pks.isEmpty()) {
            return;
        }

        // 从数据库批量加载最新分录
        QFilter pkFilter = new QFilter("id", "in", pks);
        // Only the id and the invoiceplanentry column are loaded, which is all extractEntryIds
        // needs; the map built next is sized pks/0.75 + 1 so it need not grow, e.g. 3 pks give a
        // capacity of 5.
        DynamicObject[] dbEntities = BusinessDataServiceHelper.load(
                "pmts_task",
                "id,invoiceplan.invoiceplanentry",
                new QFilter[]{pkFilter});

        // 构建数据库分录ID映射
        Map<Object, Set<Long>> dbEntryIdsMap = new HashMap<>((int) (pks.size() / 0.75f) + 1);
        if (dbEntities != null) {
            for (DynamicObject dbEntity : dbEntities) {
                dbEntryIdsMap.put(dbEntity.getPkValue(), extractEntryIds(dbEntity));
            }
        }

        // 逐一与前台数据比对
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject dataEntity = entity.getDataEntity();
            Object pk = dataEntity.getPkValue();
            if (pk == null) {
                continue;
            }
            // A pk missing from the database is compared against an empty set, so it passes only
            // if the submitted bill has no non-zero entry IDs either. The comparison is by set,
            // ignoring order and duplicates: stored {11, 12} against submitted {11} adds the
            // error.
            Set<Long> dbEntryIds = dbEntryIdsMap.getOrDefault(pk, Collections.emptySet());
            Set<Long> feEntryIds = extractEntryIds(dataEntity);
            if (!dbEntryIds.equals(feEntryIds)) {
                logger.warn("MilestoneFinishPlugin: 前后台分录不一致, pk={}, dbCount={}, feCount={}",
                        pk, dbEntryIds.size(), feEntryIds.size());
                addErrorMessage(entity, ResManager.loadKDString(
                        "里程碑开票页签分录已变更，请刷新页面后重新操作。",
                        "MilestoneFinishPlugin_3", MODULE));
            }
        }
    }

    /**
     * 从单据中提取invoiceplan分录的entryId集合
     */
    private Set<Long> extractEntryIds(DynamicObject entity) {
        // Null and zero IDs are dropped, so rows without an invoice plan entry link do not count
        // in the comparison.
        DynamicObjectCollection entries = entity.getDynamicObjectCollection("invoiceplan");
        Set<Long> entryIds = new HashSet<>();
        if (entries != null) {
            for (DynamicObject entry : entries) {
                Long entryId = entry.getLong("invoiceplanentry");
                if (entryId != null && entryId != 0L) {
                    entryIds.add(entryId);
                }
            }
        }
        return entryIds;
    }
}
