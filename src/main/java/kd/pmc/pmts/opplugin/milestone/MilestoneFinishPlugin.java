/*
 * Performs the finish operation's remote unlock of invoice plan rows. onAddValidators registers
 * MilestoneFinishEntryConsistencyValidator, so bills whose submitted entries differ from the
 * stored ones get an error before this plugin acts. onPreparePropertys loads the entry fields.
 * endOperationTransaction gathers every non-zero invoiceplanentry across all bills into one list
 * and sends it in a single batchUnlockByEntryIds call.
 */
package kd.pmc.pmts.opplugin.milestone;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 里程碑开票计划解锁插件 — 同步调用供应链服务解锁供应链端对应开票计划行
 */
public class MilestoneFinishPlugin extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(MilestoneFinishPlugin.class);
    private static final String MODULE = "mmc-fmm-mservice";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new MilestoneFinishEntryConsistencyValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // invoiceplan and invoiceplanentry are the fields the ID collection below reads.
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

        // 收集所有开票计划分录ID
        List<Long> allEntryIds = new ArrayList<>(dataEntities.length);
        // IDs from all bills go into one flat list, with duplicates kept; bills with no rows and
        // rows with a null or zero ID add nothing, so bills with rows {11, 0} and {12} give [11,
        // 12].
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("invoiceplan");
            if (entries == null || entries.isEmpty()) {
                continue;
            }
            for (DynamicObject entry : entries) {
                Long entryId = entry.getLong("invoiceplanentry");
                if (entryId != null && entryId != 0L) {
                    allEntryIds.add(entryId);
                }
            }
        }
        if (allEntryIds.isEmpty()) {
            logger.debug("MilestoneFinishPlugin: 无关联开票计划分录，跳过处理");
            return;
        }

        logger.info("MilestoneFinishPlugin: 开始处理, entryIdCount={}, firstEntryId={}",
                allEntryIds.size(), allEntryIds.get(0));

        try {
            logger.debug("MilestoneFinishPlugin: 调用供应链batchUnlockByEntryIds, entryIds={}", allEntryIds);
            // The result is cast to Boolean, so a non-Boolean return throws ClassCastException,
            // which the generic catch wraps; only Boolean.FALSE counts as failure, while null is
            // logged and treated as success.
            Boolean unlockResult = (Boolean) DispatchServiceHelper.invokeBizService(
                    "mpscmm", "msbd", "InvoicePlanProjectWriteBackService",
                    "batchUnlockByEntryIds", new Object[]{allEntryIds});
            logger.debug("MilestoneFinishPlugin: 供应链返回, success={}", unlockResult);
            if (Boolean.FALSE.equals(unlockResult)) {
                throw new KDBizException(ResManager.loadKDString(
                        "解锁开票计划行失败",
                        "MilestoneFinishPlugin_1", MODULE));
            }
            logger.info("MilestoneFinishPlugin: 同步解锁成功, entryIds={}", allEntryIds.size());
        } catch (KDBizException ex) {
            // KDBizException直接抛出，保留具体错误信息
            throw ex;
        } catch (Exception ex) {
            // Other exceptions are logged and turned into a KDBizException that carries the
            // original message; the KDBizException raised by the check above is rethrown as is.
            logger.error("MilestoneFinishPlugin: 同步解锁异常", ex);
            throw new KDBizException(String.format(
                    ResManager.loadKDString("解锁开票计划行失败: %s", "MilestoneFinishPlugin_2", MODULE),
                    ex.getMessage()));
        }
    }
}
