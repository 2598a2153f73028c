/*
 * On unaudit, clears the link between each milestone and its invoice plan entries on the remote
 * side by writing 0 as each entry's milestone value through batchUpdateMilestone, leaving the
 * entries themselves in place. endOperationTransaction first builds one request per bill, holding
 * its pk string and its non-zero entry IDs. It then flattens these into one entry-to-0 map per ID
 * and sends them in a single call. Failures surface as a KDBizException.
 */
package kd.pmc.pmts.opplugin.milestone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 里程碑反审核插件 — 同步调用供应链服务将开票计划分录的milestoneId清空（置为0）
 */
public class MilestoneUnauditPlugin extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(MilestoneUnauditPlugin.class);
    private static final String MODULE = "mmc-fmm-mservice";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // invoiceplan and invoiceplanentry are what the request building reads; the pk supplies
        // the milestone id.
        super.onPreparePropertys(e);
        e.getFieldKeys().add("wbs");
        e.getFieldKeys().add("invoiceplan");
        e.getFieldKeys().add("invoiceplanentry");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        List<Map<String, Object>> requests = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            // Bills without a pk, without invoiceplan rows, or whose rows all have a null or zero
            // ID produce no request; when none remain, the method returns before any remote call.
            Object pkValue = dataEntity.getPkValue();
            if (pkValue == null) {
                continue;
            }
            DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("invoiceplan");
            if (entries == null || entries.isEmpty()) {
                continue;
            }

            List<Long> entryIds = new ArrayList<>(entries.size());
            for (DynamicObject entry : entries) {
                Long entryId = entry.getLong("invoiceplanentry");
                if (entryId != null && entryId != 0L) {
                    entryIds.add(entryId);
                }
            }
            if (entryIds.isEmpty()) {
                continue;
            }

            Map<String, Object> req = new HashMap<>(4);
            // milestoneId is used only in the start log; the remote call below receives entry IDs
            // alone.
            req.put("milestoneId", pkValue.toString());
            req.put("entryIds", entryIds);
            requests.add(req);
        }
        if (requests.isEmpty()) {
            logger.info("MilestoneUnauditPlugin: 无关联开票计划的里程碑，跳过处理");
            return;
        }

        String firstMilestoneId = (String) requests.get(0).get("milestoneId");

        logger.info("MilestoneUnauditPlugin: 开始处理, milestoneCount={}, firstMilestoneId={}",
                requests.size(), firstMilestoneId);

        try {
            // 直接调用供应链服务清空milestoneId（置为0），不删除子表
            List<Map<Long, Long>> items = new ArrayList<>(requests.size());
            for (Map<String, Object> req : requests) {
                // The entry IDs are the Longs collected above, so the Number branch is taken. Each
                // ID becomes its own single-key map, so entries 11 and 12 give [{11=0}, {12=0}],
                // where 0 is the value written in place of the milestone id.
                List<?> entryIdList = (List<?>) req.get("entryIds");
                if (entryIdList == null) {
                    continue;
                }
                for (Object entryIdObj : entryIdList) {
                    Long entryId = null;
                    if (entryIdObj instanceof Number) {
                        entryId = ((Number) entryIdObj).longValue();
                    } else if (entryIdObj != null) {
                        entryId = Long.valueOf(entryIdObj.toString());
                    }
                    if (entryId != null) {
                        Map<Long, Long> item = new HashMap<>(4);
                        item.put(entryId, 0L);
                        items.add(item);
                    }
                }
            }
            // items is non-empty whenever requests is, since every request holds at least one
            // non-zero ID.
            if (!items.isEmpty()) {
                logger.debug("MilestoneUnauditPlugin: 调用供应链batchUpdateMilestone, items={}", items);
                @SuppressWarnings("unchecked")
                Map<String, Object> updateResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                        "mpscmm", "msbd", "InvoicePlanProjectWriteBackService",
                        "batchUpdateMilestone", new Object[]{items});
                logger.debug("MilestoneUnauditPlugin: 供应链返回, success={}, results={}",
                        updateResult != null ? updateResult.get("success") : null,
                        updateResult != null ? updateResult.get("results") : null);
                // Unlike the approve flow, only the top-level errorMsg is read, not the per-item
                // results; a null result or a missing success key counts as success.
                if (updateResult != null && Boolean.FALSE.equals(updateResult.get("success"))) {
                    String errorMsg = (String) updateResult.get("errorMsg");
                    if (errorMsg == null || errorMsg.trim().isEmpty()) {
                        errorMsg = ResManager.loadKDString("里程碑反审核清空供应链关联失败",
                                "MilestoneUnauditPlugin_1", MODULE);
                    }
                    throw new KDBizException(errorMsg);
                }
            }

            logger.info("MilestoneUnauditPlugin: 同步反写成功(仅清空供应链关联，保留子表), items={}", items.size());

        } catch (KDBizException ex) {
            // KDBizException直接抛出，保留服务返回的具体错误
            throw ex;
        } catch (Exception ex) {
            // Non-business exceptions, including a ClassCastException on the result, are logged
            // and wrapped with the original message; a KDBizException is rethrown unchanged.
            logger.error("MilestoneUnauditPlugin: 同步反写异常", ex);
            throw new KDBizException(String.format(
                    ResManager.loadKDString("里程碑反审核清空供应链关联失败: %s", "MilestoneUnauditPlugin_2", MODULE),
                    ex.getMessage()));
        }
    }
}
