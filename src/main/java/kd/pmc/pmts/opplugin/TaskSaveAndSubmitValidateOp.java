/*
 * Checks and prepares project tasks when they are saved or submitted. Before validation it lists
 * the fields to load and registers three validators, one of them the inner class below. Before the
 * transaction it copies a batch-wide abnormal flag onto each task and fills empty organisation
 * fields from the WBS's accounting organisation. It also removes invoice plan rows that have no
 * downstream key. The inner validator and the transaction hook share one piece of state: the
 * operation option variable "hasAbnormal", which the validator sets when the project stage check
 * returns a message.
 */
package kd.pmc.pmts.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.manusys.ManuSysParamUtils;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.pmc.pmts.business.helper.TaskSaveStageServiceHelper;
import kd.pmc.pmts.validator.MilestoneInvoicePlanDuplicateValidator;
import kd.pmc.pmts.validator.TaskBeginAndEndDateValidator;

public class TaskSaveAndSubmitValidateOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("projectstage");// 项目阶段
        e.getFieldKeys().add("scheduletype");// 日历类型
        e.getFieldKeys().add("projectnum");// 所属项目
        e.getFieldKeys().add("planstartdate");// 计划开始时间
        e.getFieldKeys().add("planenddate");// 计划完成时间
        e.getFieldKeys().add("abnormal");// 异常信息
        e.getFieldKeys().add("demandbegdate");// 需求开始日期
        e.getFieldKeys().add("demandendate");// 需求完成日期
        e.getFieldKeys().add("demandbegindate");// 需求开始日期
        e.getFieldKeys().add("demandenddate");// 需求完成日期
        e.getFieldKeys().add("wbs");// WBS
        e.getFieldKeys().add("wbs.planstartdate");// WBS.计划开始时间
        e.getFieldKeys().add("wbs.planenddate");// WBS.计划完成时间
        e.getFieldKeys().add("wbs.costobj");// WBS.是否成本核算对象
        e.getFieldKeys().add("wbs.number");// WBS.编号
        e.getFieldKeys().add("id");// id
        e.getFieldKeys().add("resourcedemandqty");
        e.getFieldKeys().add("resourcedemandbegindate");
        e.getFieldKeys().add("resourcedemandenddate");
        e.getFieldKeys().add("resourcetype");
        e.getFieldKeys().add("opuser2");
        e.getFieldKeys().add("sourceentryentity.id");
        e.getFieldKeys().add("sourceentryid");
        e.getFieldKeys().add("publishtype2");
        e.getFieldKeys().add("publishType");
        e.getFieldKeys().add("optype2");
        e.getFieldKeys().add("opuser2");
        e.getFieldKeys().add("mpdmresourceid");
        e.getFieldKeys().add("accountorg");
        e.getFieldKeys().add("shippingorg");
        e.getFieldKeys().add("executingorg");
        e.getFieldKeys().add("tasktypedef");
        e.getFieldKeys().add("tasktypedef.machiningtype");
        e.getFieldKeys().add("tasktypedef.allowrelselfpart");
        e.getFieldKeys().add("tasksourceentryid");
        e.getFieldKeys().add("hstype");
        e.getFieldKeys().add("demandbegdate");
        e.getFieldKeys().add("demandendate");
        e.getFieldKeys().add("hsusersys");
        e.getFieldKeys().add("manresourcegroup");
        e.getFieldKeys().add("equipmentnum");
        e.getFieldKeys().add("demandbegindate");
        e.getFieldKeys().add("demandenddate");
        e.getFieldKeys().add("actresources");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The inner validator gives warnings for published tasks and stage conflicts, and errors
        // for calendar, cost-object and required-WBS failures.
        e.addValidator(new TaskSaveAndSubmitValidator());
        e.addValidator(new TaskBeginAndEndDateValidator());
        e.addValidator(new MilestoneInvoicePlanDuplicateValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // The validator writes "hasAbnormal" into the operation option; this reads it back for the
        // whole batch.
        RefObject<String> hasAbnormal = new RefObject<>();
        // tryGetVariableValue reports whether the variable exists, and that boolean, not the
        // string it holds, becomes the flag.
        boolean anyAbnormal = this.getOption().tryGetVariableValue("hasAbnormal", hasAbnormal);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // The flag covers the whole operation, so if any task in the batch triggered a stage
            // warning, every task in it gets abnormal = true.
            dataEntity.set("abnormal", anyAbnormal);
            // 在任务保存时自动填充核算组织、发货组织、下达组织
            autoFillOrgFromWbs(dataEntity);
            // 只删除真正为空的发票计划行，避免误删有下发主键的正常行
            removeEmptyInvoicePlanRows(dataEntity);
        }
    }

    // 保存时，如果 核算组织/发货组织为空，则从 WBS 的核算组织自动填充
    private void autoFillOrgFromWbs(DynamicObject dataEntity) {
        // 检查核算组织和发货组织，若均不为空，则跳过自动填充
        DynamicObject existAccountOrg = dataEntity.getDynamicObject("accountorg");
        DynamicObject existShippingOrg = dataEntity.getDynamicObject("shippingorg");
        // Even with both organisations filled, the release organisation may still be empty, so
        // that fill still runs before returning.
        if (existAccountOrg != null && existShippingOrg != null) {
            // 核算组织和发货组织已经存在，不需要自动填充
            autoFillExecutingOrg(dataEntity);
            return;
        }
        //获取wbs
        DynamicObject wbs = dataEntity.getDynamicObject("wbs");
        if (wbs == null) {
            return;
        }
        //查询wbs的核算组织字段
        DynamicObject wbsFull = BusinessDataServiceHelper.loadSingle(wbs.getPkValue(), "pmts_wbs", "accountingorg");
        if (wbsFull == null) {
            return;
        }
        DynamicObject accountingOrg = wbsFull.getDynamicObject("accountingorg");
        if (accountingOrg != null) {
            // 填充核算组织（仅当当前核算组织为空时）
            if (existAccountOrg == null) {
                dataEntity.set("accountorg", accountingOrg);
            }
            // 填充发货组织（仅当当前发货组织为空且核算组织具有"05"职能时）
            if (existShippingOrg == null) {
                // The cast expects organisation primary keys to be Long.
                Long accountingOrgId = (Long) accountingOrg.getPkValue();
                // The shipping organisation is filled only when the accounting organisation has
                // function code "05"; otherwise it stays empty.
                if (OrgUnitServiceHelper.checkOrgFunction(accountingOrgId, "05")) {
                    dataEntity.set("shippingorg", accountingOrg);
                }
            }
        }
        // 根据 tasktypedef.machiningtype 填充下达组织 executingorg
        autoFillExecutingOrg(dataEntity);
    }

    /**
     * 根据 tasktypedef.machiningtype 字段自动填充下达组织 executingorg
     * - 内制件（machiningtype="IN"）：从 WBS 的核算组织中取具有生产功能的组织
     * - 外制件（machiningtype="OUT"）：从 WBS 的核算组织中取具有采购功能的组织
     */
    private void autoFillExecutingOrg(DynamicObject dataEntity) {
        // 如果下达组织已有值，不覆盖
        DynamicObject existExecutingOrg = dataEntity.getDynamicObject("executingorg");
        if (existExecutingOrg != null) {
            return;
        }
        // 获取任务类型定义的加工类型和允许关联自制件属性
        DynamicObject taskTypeDef = dataEntity.getDynamicObject("tasktypedef");
        // A task with no task type gives a null machining type, so neither branch below matches
        // and the release organisation stays empty.
        String machiningType = taskTypeDef != null ? taskTypeDef.getString("machiningtype") : null;
        boolean allowRelSelfPart = taskTypeDef != null && taskTypeDef.getBoolean("allowrelselfpart");

        // "OUT" takes the purchase path whatever allowrelselfpart holds. "IN" takes the production
        // path only when that flag is true. Any other value leaves the field empty.
        if ("OUT".equals(machiningType)) {
            // 外制件：从 WBS 的核算组织中取具有采购功能的组织
            autoFillExecutingOrgAsPurchase(dataEntity);
        } else if ("IN".equals(machiningType) && allowRelSelfPart) {
            // 内制件：必须是允许关联自制件的内制件任务类型，才从 WBS 的核算组织中取具有生产功能的组织
            autoFillExecutingOrgAsProduce(dataEntity);
        }
    }

    /**
     * 内制件：从 WBS 的核算组织中取具有生产功能的组织作为下达组织
     */
    private void autoFillExecutingOrgAsProduce(DynamicObject dataEntity) {
        DynamicObject wbs = dataEntity.getDynamicObject("wbs");
        if (wbs == null) {
            return;
        }
        // Each helper loads the WBS again, so one task can read the same WBS from the database
        // twice during save.
        DynamicObject wbsFull = BusinessDataServiceHelper.loadSingle(wbs.getPkValue(), "pmts_wbs", "accountingorg");
        if (wbsFull == null) {
            return;
        }
        DynamicObject accountingOrg = wbsFull.getDynamicObject("accountingorg");
        if (accountingOrg == null) {
            return;
        }
        Long accountingOrgId = (Long) accountingOrg.getPkValue();
        // The release organisation is filled with the accounting organisation itself, and only
        // when that organisation has function code "04".
        if (OrgUnitServiceHelper.checkOrgFunction(accountingOrgId, "04")) {
            dataEntity.set("executingorg", accountingOrg);
        }
    }

    /**
     * 外制件：从 WBS 的核算组织中取具有采购功能的组织作为下达组织
     */
    private void autoFillExecutingOrgAsPurchase(DynamicObject dataEntity) {
        DynamicObject wbs = dataEntity.getDynamicObject("wbs");
        if (wbs == null) {
            return;
        }
        DynamicObject wbsFull = BusinessDataServiceHelper.loadSingle(wbs.getPkValue(), "pmts_wbs", "accountingorg");
        if (wbsFull == null) {
            return;
        }
        DynamicObject accountingOrg = wbsFull.getDynamicObject("accountingorg");
        if (accountingOrg == null) {
            return;
        }
        Long accountingOrgId = (Long) accountingOrg.getPkValue();
        // Same as the production path, but the accounting organisation must have function code
        // "02".
        if (OrgUnitServiceHelper.checkOrgFunction(accountingOrgId, "02")) {
            dataEntity.set("executingorg", accountingOrg);
        }
    }

    /**
     * 删除 invoiceplan（发票计划）分录中真正为空的行
     * 只删除 invoiceplanentry 为空的行，
     * 已有下发主键的行不删除
     */
    private void removeEmptyInvoicePlanRows(DynamicObject dataEntity) {
        DynamicObjectCollection invoicePlanEntries = dataEntity.getDynamicObjectCollection("invoiceplan");
        if (invoicePlanEntries == null || invoicePlanEntries.isEmpty()) {
            return;
        }
        // Rows are removed through the iterator so the collection can change during the loop
        // without a concurrent-modification failure.
        Iterator<DynamicObject> it = invoicePlanEntries.iterator();
        while (it.hasNext()) {
            DynamicObject row = it.next();
            Object entryId = row.get("invoiceplanentry");
            // 只删除下发主键为空的行，已有下发主键的行不删除
            if (entryId == null || (entryId instanceof Long && ((Long) entryId).longValue() == 0)
                    || (entryId instanceof String && entryId.toString().isEmpty())) {
                it.remove();
            }
        }
    }

    /**
     * A non-static inner class, so it can call the outer instance's projectStageCompareDate.
     */
    class TaskSaveAndSubmitValidator extends AbstractValidator {
        @Override
        public void validate() {
            for (ExtendedDataEntity extend : this.getDataEntities()) {
                DynamicObject dynObj = extend.getDataEntity();
                // The stored release status is read from the database, not from the entity being
                // saved. A task with no stored row returns null and skips this check.
                DynamicObject task = QueryServiceHelper.queryOne("pmts_task", "releasestatus", new QFilter[]{new QFilter("id", "=", dynObj.getPkValue())});
                if (task != null) {
                    String releaseStatus = task.getString("releasestatus");
                    if (StringUtils.equals(releaseStatus, "1")) {
                        String message = ResManager.loadKDString("任务的“发布状态”等于“已发布”，无法“%1$s”。",
                                "TaskSaveAndSubmitValidateOp_0",
                                "mmc-fmm-opplugin",
                                new Object[]{this.getOperationName()});
                        // A published task gets a warning here, not an error.
                        this.addWarningMessage(extend, message);
                    }
                }
                // The stage check's message becomes a warning, and it also raises the batch-wide
                // abnormal flag.
                String stageMsg = TaskSaveAndSubmitValidateOp.this.projectStageCompareDate(dynObj, this.getOperateKey());
                if (StringUtils.isNotBlank(stageMsg)) {
                    this.addWarningMessage(extend, stageMsg);
                    // Read later by beforeExecuteOperationTransaction. Once set by any task, it
                    // stays set for the whole operation.
                    this.getOption().setVariableValue("hasAbnormal", "true");
                }

                this.planTimeValid(extend); // 计划时间不在项目日历范围内校验

                this.validateWbsCostObj(extend, dynObj);

                // 参数开启时校验WBS必填
                this.validateWbsRequiredByParam(extend, dynObj);
            }
        }

        /**
         * 参数开启时校验 WBS 字段必填。
         */
        private void validateWbsRequiredByParam(ExtendedDataEntity extend, DynamicObject dynObj) {
            // With the system parameter off, a missing WBS is allowed.
            if (!ManuSysParamUtils.isWtoMustInputEnabled()) {
                return;// 参数关闭则不强制校验
            }
            DynamicObject wbs = dynObj.getDynamicObject("wbs");
            if (wbs == null) {
                this.addErrorMessage(extend,
                        ResManager.loadKDString("WBS不能为空。",
                                "TaskSaveAndSubmitValidateOp_7",
                                "mmc-fmm-opplugin"));
            }
        }

        private void validateWbsCostObj(ExtendedDataEntity extend, DynamicObject dynObj) {
            DynamicObject wbs = dynObj.getDynamicObject("wbs");
            // A missing WBS passes this check and can only be reported by the parameter-driven
            // required check.
            if (wbs == null) {
                return;
            }
            // Reads the loaded "wbs.costobj" value. A WBS not flagged as a cost object is
            // rejected, and its number appears in the message.
            boolean costobj = wbs.getBoolean("costobj");
            if (!costobj) {
                String wbsNumber = wbs.getString("number");
                this.addErrorMessage(extend, ResManager.loadKDString("只有标识为成本核算对象的WBS才能够创建任务，请检查WBS【%1$s】的成本核算对象。",
                        "TaskSaveAndSubmitValidateOp_6",
                        "mmc-fmm-opplugin",
                        new Object[]{wbsNumber}));
            }
        }



        // 计划时间不在项目日历范围内校验
        private void planTimeValid(ExtendedDataEntity extend) {
            DynamicObject task = extend.getDataEntity();
            Date expstartdate = (Date) task.get("planstartdate"); // 预计开始时间
            Date expfinshdate = (Date) task.get("planenddate"); // 预计完成时间
            DynamicObject project = (DynamicObject)task.get("projectnum"); // 所属项目
            // The calendar comes from the project reference. When the project has no calendar,
            // this check is skipped.
            DynamicObject pjcale = (DynamicObject)project.get("pjcale"); // 项目日历
            if(pjcale != null) {
                Object pjcaleId = pjcale.get("id");
                // The calendar row is read through the cache by id, and only its start and end
                // dates are compared.
                DynamicObject calendarObj = BusinessDataServiceHelper.loadSingleFromCache("mpdm_calendar", new QFilter[]{new QFilter("id", "=", pjcaleId)});
                if(calendarObj != null) {
                    Date startdate = (Date) calendarObj.get("startdate"); // 日历开始时间
                    Date enddate = (Date) calendarObj.get("enddate"); // 日历结束时间
                    if(startdate != null && enddate != null) {
                        if(expstartdate != null) {
                            // The range includes both ends. A planned date equal to the calendar's
                            // start or end passes, and only a date strictly before the start or
                            // after the end fails.
                            if(startdate.compareTo(expstartdate) > 0 || enddate.compareTo(expstartdate) < 0) {
                                this.addErrorMessage(extend, ResManager.loadKDString("计划开始时间超出日历范围，修改成日历范围内方可提交。", "TaskSaveAndSubmitValidateOp_1", "mmc-fmm-opplugin"));
                            }
                        }
                        if(expfinshdate != null) {
                            // The finish date is checked separately from the start date, so one
                            // task can get two errors.
                            if(startdate.compareTo(expfinshdate) > 0 || enddate.compareTo(expfinshdate) < 0) {
                                this.addErrorMessage(extend, ResManager.loadKDString("计划完成时间超出日历范围，修改成日历范围内方可提交。", "TaskSaveAndSubmitValidateOp_2", "mmc-fmm-opplugin"));
                            }
                        }
                    }
                }
            }
        }
    }

    private String projectStageCompareDate(DynamicObject dynObj, String operateKey) {
        // Stage checks run only when the task has at least one stage and its schedule type is
        // neither "3" nor "4".
        DynamicObjectCollection projectStages = dynObj.getDynamicObjectCollection("projectstage");
        String scheduleType = dynObj.getString("scheduletype");
        // 项目阶段为空或日历类型为3、4时 不执行校验
        if(!projectStages.isEmpty() && !"3".equals(scheduleType) && !"4".equals(scheduleType)) {
            Set<Long> projectStageIds = new HashSet<>(projectStages.size());
            for (DynamicObject projectStage : projectStages) {
                // 主数据id
                projectStageIds.add(projectStage.getLong("fbasedataid.masterid"));
            }

            DynamicObject project = dynObj.getDynamicObject("projectnum");

            Date startDate = dynObj.getDate("planstartdate");
            Date endDate = dynObj.getDate("planenddate");

            List<Map<String, Object>> taskList = new ArrayList<>(1);
            // A one-task request for the helper. The id 1L only keys the result map, and the
            // current operate key is passed as "op".
            Map<String, Object> task = new HashMap<>(3);
            task.put("id", 1L);
            task.put("projectstage", projectStageIds);
            task.put("planstartdate", startDate);
            task.put("planenddate", endDate);
            task.put("op", operateKey);
            taskList.add(task);

            // The helper returns messages keyed by task id. An empty map means the dates agree
            // with the selected stages.
            Map<Long, String> stageMsgs = TaskSaveStageServiceHelper.getTaskProjectStageMsg(project.getLong("id"), taskList);
            if (!stageMsgs.isEmpty()) {
                // With a single task, the first entry holds its message.
                return stageMsgs.entrySet().iterator().next().getValue();
            }
        }
        // A null return means no stage conflict; validate treats null and blank alike through
        // isNotBlank.
        return null;
    }
}
