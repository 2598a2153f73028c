/*
 * Runs after the approve operation's transaction work to push each approved milestone's invoice
 * plan entries to two remote services. endOperationTransaction turns every data entity that has
 * invoiceplan rows into a request via buildRequest. It then makes two calls in a fixed order:
 * batchUpdateMilestone receives one entry-to-milestone pair per entry, and only if that call does
 * not report failure does batchWriteInvoicePlanToMilestone receive the full request list. Any
 * reported failure or unexpected exception becomes a KDBizException, and extractErrorMsg picks the
 * most specific message the service returned.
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
 * 里程碑审批同步反写插件 — 同步调用供应链服务反写milestoneId，
 * 并调用里程碑服务写入开票计划
 */
public class MilestoneApprovePlugin extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(MilestoneApprovePlugin.class);
    /**
     * Resource module name passed to every ResManager.loadKDString lookup for the fallback error
     * texts.
     */
    private static final String MODULE = "mmc-fmm-mservice";

    /**
     * Declares every field that buildRequest and endOperationTransaction read, so the operation
     * loads them onto the data entities; a field dropped here would be unavailable when the
     * request is built, for example the currency in the entry maps.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("projectnum");
        e.getFieldKeys().add("wbs");
        e.getFieldKeys().add("invoiceplan");
        e.getFieldKeys().add("invoiceplanentry");
        e.getFieldKeys().add("invoiceplanid");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("invoicedate");
        e.getFieldKeys().add("invoicerate");
        e.getFieldKeys().add("invoiceamt");
        e.getFieldKeys().add("currency");
    }

    /**
     * Builds one request per milestone, skipping milestones with no invoiceplan rows and those for
     * which buildRequest returns null; when nothing is left it returns before any remote call.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        List<Map<String, Object>> requests = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection invoicePlanEntries = dataEntity.getDynamicObjectCollection("invoiceplan");
            if (invoicePlanEntries == null || invoicePlanEntries.isEmpty()) {
                continue;
            }
            Map<String, Object> req = buildRequest(dataEntity);
            if (req != null && req.get("invoicePlanEntryIds") != null) {
                requests.add(req);
            }
        }
        if (requests.isEmpty()) {
            logger.info("MilestoneApprovePlugin: 无有效里程碑开票计划请求，跳过处理");
            return;
        }

        // 使用第一个请求的milestoneId用于日志追踪
        String firstMilestoneId = (String) requests.get(0).get("milestoneId");

        logger.info("MilestoneApprovePlugin: 开始处理, milestoneCount={}, firstMilestoneId={}",
                requests.size(), firstMilestoneId);

        try {
            // 第一步：同步反写milestoneId到供应链开票计划分录
            List<Map<Long, Long>> items = new ArrayList<>(requests.size());
            // Flattens the requests into single-entry maps of entryId to milestoneId, so milestone
            // "1001" with entries "11" and "12" yields [{11=1001}, {12=1001}]. The pk string is
            // parsed back to a long, so a non-numeric pk throws NumberFormatException, which the
            // generic catch below wraps.
            for (Map<String, Object> req : requests) {
                String milestoneIdStr = (String) req.get("milestoneId");
                Long milestoneId = (milestoneIdStr != null && !milestoneIdStr.isEmpty())
                        ? Long.parseLong(milestoneIdStr) : null;
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> entryIdMaps = (List<Map<String, Object>>) req.get("invoicePlanEntryIds");
                if (entryIdMaps == null || milestoneId == null) {
                    continue;
                }
                for (Map<String, Object> entryMap : entryIdMaps) {
                    Object entryIdObj = entryMap.get("entryId");
                    Long entryId = null;
                    // buildRequest stores entryId as a String, so the toString branch is the one
                    // taken here; the Number branch also accepts numeric values.
                    if (entryIdObj instanceof Number) {
                        entryId = ((Number) entryIdObj).longValue();
                    } else if (entryIdObj != null) {
                        entryId = Long.valueOf(entryIdObj.toString());
                    }
                    if (entryId != null) {
                        Map<Long, Long> item = new HashMap<>(4);
                        item.put(entryId, milestoneId);
                        items.add(item);
                    }
                }
            }
            if (!items.isEmpty()) {
                logger.debug("MilestoneApprovePlugin: 调用供应链batchUpdateMilestone, items={}", items);
                @SuppressWarnings("unchecked")
                Map<String, Object> updateResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                        "mpscmm", "msbd", "InvoicePlanProjectWriteBackService",
                        "batchUpdateMilestone", new Object[]{items});
                logger.debug("MilestoneApprovePlugin: 供应链返回, success={}, results={}",
                        updateResult != null ? updateResult.get("success") : null,
                        updateResult != null ? updateResult.get("results") : null);
                // Only an explicit Boolean.FALSE success counts as failure; a null result or a
                // missing success key passes, and the second call then proceeds.
                if (updateResult != null && Boolean.FALSE.equals(updateResult.get("success"))) {
                    // Prefers a per-item error from extractErrorMsg and falls back to the
                    // localized text when both that and the top-level message are null or blank.
                    String errorMsg = extractErrorMsg(updateResult);
                    if (errorMsg == null || errorMsg.trim().isEmpty()) {
                        errorMsg = ResManager.loadKDString("反写里程碑ID到开票计划分录失败",
                                "MilestoneApprovePlugin_1", MODULE);
                    }
                    throw new KDBizException(errorMsg);
                }
            }

            // 第二步：同步调用里程碑服务反写开票计划
            logger.debug("MilestoneApprovePlugin: 调用里程碑服务batchWriteInvoicePlanToMilestone, requests={}", requests);
            // Reached only when the first call did not report failure, so a failure there prevents
            // this write; this call receives the complete requests, including the optional invoice
            // fields built for each entry.
            @SuppressWarnings("unchecked")
            Map<String, Object> writeResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                    "mmc", "fmm", "IMilestoneInvoicePlanService",
                    "batchWriteInvoicePlanToMilestone", new Object[]{requests});
            logger.debug("MilestoneApprovePlugin: 里程碑服务返回, success={}, totalProcessed={}",
                    writeResult != null ? writeResult.get("success") : null,
                    writeResult != null ? writeResult.get("totalProcessed") : null);
            // Same failure rule as the first call: only success equal to Boolean.FALSE raises,
            // with MilestoneApprovePlugin_2 as the fallback text.
            if (writeResult != null && Boolean.FALSE.equals(writeResult.get("success"))) {
                String errorMsg = extractErrorMsg(writeResult);
                if (errorMsg == null || errorMsg.trim().isEmpty()) {
                    errorMsg = ResManager.loadKDString("批量写入里程碑开票计划失败",
                            "MilestoneApprovePlugin_2", MODULE);
                }
                throw new KDBizException(errorMsg);
            }

            logger.info("MilestoneApprovePlugin: 同步反写成功, requests={}", requests.size());

        } catch (KDBizException ex) {
            // KDBizException直接抛出，保留服务返回的具体错误
            throw ex;
        } catch (Exception ex) {
            // Any other exception, such as a ClassCastException on a service result or a failed
            // remote call, is logged with its stack and rethrown as a KDBizException that embeds
            // the original message; KDBizException itself is rethrown unchanged above, so it is
            // not wrapped twice.
            logger.error("MilestoneApprovePlugin: 同步反写异常", ex);
            throw new KDBizException(String.format(
                    ResManager.loadKDString("里程碑开票计划反写失败: %s", "MilestoneApprovePlugin_3", MODULE),
                    ex.getMessage()));
        }
    }

    /**
     * 为单条里程碑数据构建反写请求
     */
    private Map<String, Object> buildRequest(DynamicObject dataEntity) {
        // Returns null instead of a request when the pk is missing or its string is empty, when
        // projectnum is unset or its id is null or 0, or when no invoiceplan row has a non-zero
        // invoiceplanentry; endOperationTransaction drops null results.
        Object pkValue = dataEntity.getPkValue();
        String milestoneId = pkValue != null ? pkValue.toString() : "";
        if (milestoneId.isEmpty()) {
            return null;
        }

        DynamicObject projectObj = dataEntity.getDynamicObject("projectnum");
        if (projectObj == null) {
            return null;
        }
        // The cast assumes the project pk is a Long; a project id of 0 is treated the same as no
        // project.
        Long projectId = (Long) projectObj.getPkValue();
        if (projectId == null || projectId == 0L) {
            return null;
        }

        DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("invoiceplan");
        if (entries == null || entries.isEmpty()) {
            return null;
        }

        List<Map<String, Object>> entryIdMaps = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            // Rows with a null or zero invoiceplanentry are skipped entirely, so none of their
            // other fields reach the services.
            Long entryId = entry.getLong("invoiceplanentry");
            if (entryId == null || entryId == 0L) {
                continue;
            }
            Map<String, Object> map = new HashMap<>(8);
            // Stored as a string; endOperationTransaction parses it back with Long.valueOf when
            // building the first call's items.
            map.put("entryId", String.valueOf(entryId));
            // 从当前分录写入invoicePlanId和其他字段
            Long invoicePlanId = entry.getLong("invoiceplanid");
            if (invoicePlanId != null && invoicePlanId != 0L) {
                map.put("invoicePlanId", String.valueOf(invoicePlanId));
            }
            String billNo = entry.getString("billno");
            if (billNo != null && !billNo.isEmpty()) {
                map.put("billNo", billNo);
            }
            Object invoiceDate = entry.get("invoicedate");
            if (invoiceDate != null) {
                map.put("invoiceDate", invoiceDate);
            }
            Object invoiceRate = entry.get("invoicerate");
            if (invoiceRate != null) {
                map.put("invoiceRate", invoiceRate);
            }
            Object invoiceAmt = entry.get("invoiceamt");
            if (invoiceAmt != null) {
                map.put("invoiceAmt", invoiceAmt);
            }
            DynamicObject currencyObj = entry.getDynamicObject("currency");
            if (currencyObj != null) {
                long currencyId = currencyObj.getLong("id");
                if (currencyId != 0L) {
                    map.put("currency", currencyId);
                }
            }
            entryIdMaps.add(map);
        }
        if (entryIdMaps.isEmpty()) {
            return null;
        }

        Map<String, Object> req = new HashMap<>(4);
        req.put("milestoneId", milestoneId);
        req.put("invoicePlanEntryIds", entryIdMaps);
        return req;
    }

    /**
     * 从返回结果的results列表中提取具体的errorMsg，
     * 找不到时返回顶层errorMsg（可能为null）
     */
    @SuppressWarnings("unchecked")
    private String extractErrorMsg(Map<String, Object> result) {
        // Scans results in order and returns the first item whose success is Boolean.FALSE and
        // whose errorMsg is non-blank, so results [{success=true}, {success=false, errorMsg="x"}]
        // yield "x". If results is not a List, or no such item exists, it falls back to the
        // top-level errorMsg, which the caller replaces when it is null or blank.
        Object resultsObj = result.get("results");
        if (resultsObj instanceof List) {
            List<Map<String, Object>> detailList = (List<Map<String, Object>>) resultsObj;
            for (Map<String, Object> item : detailList) {
                if (Boolean.FALSE.equals(item.get("success"))) {
                    Object itemErrorMsg = item.get("errorMsg");
                    if (itemErrorMsg != null && !itemErrorMsg.toString().trim().isEmpty()) {
                        return itemErrorMsg.toString();
                    }
                }
            }
        }
        return (String) result.get("errorMsg");
    }
}
