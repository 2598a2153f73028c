/*
 * Validator for project task save, submit and savepre operations that checks date consistency on
 * each task. When the pmts application parameter strictcontroltasktime is true, a task's planned
 * start and end must lie within its WBS's planned dates. Every bill also has its human and
 * equipment resource rows checked so that the demand start is not after the demand end.
 * TaskPreHelper then finds overlapping demand periods among those rows. Failures are added as
 * messages on the entity and do not stop later checks.
 */
package kd.pmc.pmts.validator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.pmc.pmts.business.helper.TaskPreHelper;

/**
 * 校验任务的开始日期和结束日期
 */
public class TaskBeginAndEndDateValidator extends AbstractValidator {

    /**
     * 工程项目-任务按钮操作校验器
     */
    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        // Any other operation key passes without checks.
        switch (operateKey) {
            case "save":
            case "submit":
            case "savepre":
                saveOrSubmitOp();
                break;
            default:
                break;
        }
    }

    /**
     * 工程项目-任务 保存、提交操作服务端校验
     */
    private void saveOrSubmitOp() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // The bizapp row numbered pmts supplies the application id. The parameter is loaded for
        // that application at the root organisation, once for all bills in this run rather than
        // per bill's organisation.
        DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,orgfunc", new QFilter[]{new QFilter("number", "=", "pmts")});
        Object strictControlTaskTime = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(bizApp.getString("id"), OrgUnitServiceHelper.getRootOrgId()), "strictcontroltasktime");

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            Date planStartDate = bill.getDate("planstartdate");
            Date planEndDate = bill.getDate("planenddate");
            //根据参数“任务时间必须在WBS时间内”激活状态，判断任务时间是否被WBS时间包含
            if (strictControlTaskTime instanceof Boolean) {
                DynamicObject wbs = bill.getDynamicObject("wbs");
                if (Objects.nonNull(wbs)) {
                    Date wbsBeginDate = wbs.getDate("planstartdate");
                    Date wbsEndDate = wbs.getDate("planenddate");
                    //若“任务计划开始时间”早于WBS的“计划开始预留字段-预留日期(planstartdate)”，或“任务计划结束时间”晚于WBS的“计划结束预留字段-预留日期(planenddate)”
                    //且“任务时间必须在WBS时间内”字段被勾选，则校验不通过；
                    if ((boolean) strictControlTaskTime && Objects.nonNull(planStartDate) && Objects.nonNull(planEndDate)
                            && Objects.nonNull(wbsBeginDate) && Objects.nonNull(wbsEndDate)) {
                        // before and after are strict, so a task starting or ending exactly on a
                        // WBS boundary date passes. The message shows the WBS range formatted as
                        // yyyy-MM-dd.
                        if (planStartDate.before(wbsBeginDate) || planEndDate.after(wbsEndDate)) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            addErrorMessage(dataEntity, String.format(
                                    ResManager.loadKDString(
                                            "项目任务的起止时间必须包含在WBS的起止时间内(%1$s~%2$s)。",
                                            "TaskBeginAndEndDateValidator_2",
                                            "mmc-fmm-opplugin"), sdf.format(wbsBeginDate),
                                    sdf.format(wbsEndDate)));
                        }
                    }
                }
            }

            DynamicObjectCollection huentry = bill.getDynamicObjectCollection("hmresourcesentity");
            // Row numbers in messages are 1-based (i + 1). Rows missing either date are skipped,
            // and equal start and end dates pass.
            for (int i = 0; i < huentry.size(); i++) {
                DynamicObject entry = huentry.get(i);
                Date demandbegdate = entry.getDate("demandbegdate");
                Date demandendate = entry.getDate("demandendate");
                if (Objects.isNull(demandbegdate) || Objects.isNull(demandendate)) {
                    continue;
                }
                if (demandbegdate.after(demandendate)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("人力资源分配第%1$s行分录需求结束日期不能早于需求开始日期。",
                            "TaskBeginAndEndDateValidator_0", "mmc-fmm-opplugin"), i + 1));
                }
            }
            // Equipment rows use differently named fields, demandbegindate and demandenddate, from
            // the human resource rows.
            DynamicObjectCollection equipmententry = bill.getDynamicObjectCollection("equipmententry");
            for (int i = 0; i < equipmententry.size(); i++) {
                DynamicObject entry = equipmententry.get(i);
                Date demandbegdate = entry.getDate("demandbegindate");
                Date demandendate = entry.getDate("demandenddate");
                if (Objects.isNull(demandbegdate) || Objects.isNull(demandendate)) {
                    continue;
                }
                if (demandbegdate.after(demandendate)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("设备资源分配第%1$s行分录需求结束日期不能早于需求开始日期。",
                            "TaskBeginAndEndDateValidator_1", "mmc-fmm-opplugin"), i + 1));
                }
            }
            //校验人力资源和设备资源的需求时间重叠性
            validateTimeOverlaps(dataEntity);
        }
    }

    /**
     * 人力资源、设备资源分配需求时间重叠校验
     *
     * @param dataEntity 待校验的数据
     */
    private void validateTimeOverlaps(ExtendedDataEntity dataEntity) {
        if (null == dataEntity) {
            return;
        }
        DynamicObject bill = dataEntity.getDataEntity();
        // Fresh maps are passed to collectDataMap to fill from the bill, and each is checked below
        // only when the helper put entries into it.
        TaskPreHelper taskPreHelper = new TaskPreHelper();

        Map<Integer, Map<String, Object>> userDataMap = new HashMap<>(16);
        Map<Integer, Map<String, Object>> groupDataMap = new HashMap<>(16);
        Map<Integer, Map<String, Object>> equipDataMap = new HashMap<>(16);
        taskPreHelper.collectDataMap(bill, userDataMap, groupDataMap, equipDataMap);


        if (!userDataMap.isEmpty()) {
            // getErrorInfo turns the helper's overlap groups into a row-number text for the
            // message; an empty text means no overlap was found.
            Map<Long, List<Set<Integer>>> groupedIntersections = taskPreHelper.findGroupedIntersectionsByPerson(userDataMap);
            // 生成错误信息
            String errorInfo = taskPreHelper.getErrorInfo(groupedIntersections, null, null);
            // 检查错误信息是否为空
            if (!errorInfo.isEmpty()) {
                //人力资源分配第%1$s行分录需求时间有重合。
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("人力资源分配第%1$s行分录需求时间有重合。",
                        "TaskBeginAndEndDateValidator_5", "mmc-fmm-opplugin"), errorInfo));
            }
        }
        if (!groupDataMap.isEmpty()) {
            // Group data is checked separately from user data but reported under the same human
            // resource message key.
            Map<Long, List<Set<Integer>>> groupedIntersections = taskPreHelper.findGroupedIntersectionsByPerson(groupDataMap);
            // 生成错误信息
            String errorInfo = taskPreHelper.getErrorInfo(groupedIntersections, null, null);
            // 检查错误信息是否为空
            if (!errorInfo.isEmpty()) {
                //人力资源分配第%1$s行分录需求时间有重合。
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("人力资源分配第%1$s行分录需求时间有重合。",
                        "TaskBeginAndEndDateValidator_5", "mmc-fmm-opplugin"), errorInfo));
            }
        }

        if (!equipDataMap.isEmpty()) {
            // Equipment overlaps use the same helper methods and a separate message key.
            Map<Long, List<Set<Integer>>> groupedIntersections = taskPreHelper.findGroupedIntersectionsByPerson(equipDataMap);
            // 生成错误信息
            String errorInfo = taskPreHelper.getErrorInfo(groupedIntersections, null, null);
            // 检查错误信息是否为空
            if (!errorInfo.isEmpty()) {
                //设备资源分配第%1$s行分录需求时间有重合。
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("设备资源分配第%1$s行分录需求时间有重合。",
                        "TaskBeginAndEndDateValidator_6", "mmc-fmm-opplugin"), errorInfo));
            }
        }
    }
}
