/*
 * Unlocks invoice plan entry rows linked to the processed WBS records at the end of the operation
 * transaction, using two remote calls to the mpscmm/msbd business services. WBS keys are
 * normalised to Long and looked up in pmts_wbs to pair each with its project. The pairs go to
 * InvoicePlanQueryService to find entries pending unlock, and those entry ids go to
 * InvoicePlanProjectWriteBackService for a batch unlock. Each stage returns early when it yields
 * nothing, so WBS rows without a project or without pending entries trigger no unlock call.
 * Failures surface as KDBizException.
 */
package kd.pmc.pmts.opplugin.wbs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 项目模块：工程项目-WBS 服务端插件
 * 操作事务结束时，对关联的待解锁开票计划分录行调用供应链服务进行解锁
 */
public class WbsMilestoneBillUnLockOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(WbsMilestoneBillUnLockOp.class);

    /**
     * Resource project name passed to ResManager.loadKDString for this class's messages.
     */
    private static final String MODULE = "mmc-fmm-mservice";

    /**
     * 事务结束阶段: 解锁关联的开票计划分录行, 解锁失败或调用异常时抛出 KDBizException
     *
     * @param e 操作事务结束参数
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // 提取 WBS ID 列表
        List<Long> wbsIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject data : dataEntities) {
            Object pkValue = data.getPkValue();
            // Keys may arrive as Long or as another type; other types are converted through their
            // string form, so a key whose text is not a number throws NumberFormatException here,
            // before any service call. Null keys are skipped.
            if (pkValue instanceof Long) {
                wbsIds.add((Long) pkValue);
            } else if (pkValue != null) {
                wbsIds.add(Long.valueOf(pkValue.toString()));
            }
        }
        if (wbsIds.isEmpty()) {
            return;
        }

        // 构造 { wbsId, projectId } 配对条件, 以逐对 Map 传递给供应链服务
        List<Map<String, Long>> conditions = buildWbsProjectConditions(wbsIds);
        if (conditions.isEmpty()) {
            logger.debug("WbsMilestoneBillUnLockOp: WBS={} 无关联项目，跳过解锁", wbsIds);
            return;
        }

        // 通过供应链服务查询待解锁状态的开票计划分录 ID
        List<Long> entryIds = queryPendingUnlockEntryIds(conditions);
        if (entryIds.isEmpty()) {
            logger.debug("WbsMilestoneBillUnLockOp: WBS={} 无待解锁开票计划分录行，跳过", wbsIds);
            return;
        }

        // 调用供应链服务批量解锁
        logger.debug("WbsMilestoneBillUnLockOp: 开始解锁开票计划行, wbsIds={}, entryIds={}", wbsIds, entryIds);
        try {
            // The reply is cast to Boolean, and a null reply counts as failure just like false,
            // turning into a KDBizException.
            Boolean success = (Boolean) DispatchServiceHelper.invokeBizService(
                    "mpscmm", "msbd",
                    "InvoicePlanProjectWriteBackService",
                    "batchUnlockByEntryIds",
                    new Object[]{entryIds});

            if (success == null || !success) {
                String errorMsg = ResManager.loadKDString("解锁开票计划行失败，业务关闭已回滚",
                        "WbsMilestoneBillUnLockOp_0", MODULE);
                throw new KDBizException(errorMsg);
            }
            logger.debug("WbsMilestoneBillUnLockOp: 解锁成功, entryCount={}", entryIds.size());
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            logger.error("WbsMilestoneBillUnLockOp: 调用供应链解锁服务异常", ex);
            throw new KDBizException(String.format(
                    ResManager.loadKDString("调用供应解链锁服务异常: %s",
                            "WbsMilestoneBillUnLockOp_1", MODULE),
                    ex.getMessage()));
        }
    }

    /**
     * 构建 WBS 与 Project 的配对条件列表, 每条 Map 包含 {wbsId, projectId}
     *
     * @param wbsIds WBS 主键 ID 列表
     * @return 配对条件列表, 每条 {wbsId, projectId}; 无配对时返回空列表
     */
    private List<Map<String, Long>> buildWbsProjectConditions(List<Long> wbsIds) {
        // One query covers all ids; the list is never empty here because the caller returns early
        // on an empty list.
        QFilter wbsFilter = new QFilter("id", "in", wbsIds);
        logger.debug("WbsMilestoneBillUnLockOp: 查询WBS项目ID, wbsIds={}", wbsIds);
        DynamicObjectCollection wbsEntities = QueryServiceHelper.query("pmts_wbs",
                "id,projectnum", new QFilter[]{wbsFilter});
        List<Map<String, Long>> conditions = new ArrayList<>(wbsEntities != null ? wbsEntities.size() : 0);
        if (wbsEntities != null) {
            for (DynamicObject wbs : wbsEntities) {
                // A zero id or zero project id is treated as missing and the row is dropped. For
                // example, WBS ids [1, 2], where only 1 has project 10, give [{wbsId=1,
                // projectId=10}].
                long wbsId = wbs.getLong("id");
                long projectId = wbs.getLong("projectnum");
                if (wbsId != 0L && projectId != 0L) {
                    Map<String, Long> cond = new HashMap<>(4);
                    cond.put("wbsId", wbsId);
                    cond.put("projectId", projectId);
                    conditions.add(cond);
                }
            }
        }
        logger.debug("WbsMilestoneBillUnLockOp: 构建配对条件, wbsIds={}, conditions={}", wbsIds, conditions);
        return conditions;
    }

    /**
     * 通过供应链 QueryService 查询待解锁状态的开票计划分录 ID 列表
     *
     * @param conditions WBS-Project 配对条件列表, 每条 {wbsId, projectId}
     * @return 待解锁状态的分录 ID 列表
     */
    private List<Long> queryPendingUnlockEntryIds(List<Map<String, Long>> conditions) {
        logger.debug("WbsMilestoneBillUnLockOp: 调用InvoicePlanQueryService.queryPendingUnlockPlans, conditions={}", conditions);
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> rows = (List<Map<String, Object>>)
                DispatchServiceHelper.invokeBizService(
                        "mpscmm", "msbd",
                        "InvoicePlanQueryService",
                        "queryPendingUnlockPlans",
                        new Object[]{conditions});

        // A null or empty reply becomes an empty list, which makes the caller skip the unlock
        // call.
        if (rows == null || rows.isEmpty()) {
            return new ArrayList<>(0);
        }

        // 提取 entryId 到结果列表
        List<Long> entryIds = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            Object entryIdObj = row.get("entryId");
            // entryId values of any Number type are widened to long; rows whose entryId is missing
            // or not numeric are skipped silently.
            if (entryIdObj instanceof Long) {
                entryIds.add((Long) entryIdObj);
            } else if (entryIdObj instanceof Number) {
                entryIds.add(((Number) entryIdObj).longValue());
            }
        }
        logger.debug("WbsMilestoneBillUnLockOp: queryPendingUnlockPlans返回, rowCount={}, entryIds={}", rows.size(), entryIds);
        return entryIds;
    }
}
