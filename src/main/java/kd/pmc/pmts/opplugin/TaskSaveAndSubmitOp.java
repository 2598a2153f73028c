/*
 * Keeps a "pmts_task_pre" bill in step with each saved or submitted task bill, and reports new and
 * edited task keys to ProjectPlanTypeHelper. At the start of the transaction each entity's primary
 * key goes into newPks or editPks, depending on whether it was loaded from the database. When the
 * transaction ends, save and submit pass the bills to saveOrSubmitOp, and every operation then
 * hands both key lists to the helper. saveOrSubmitOp pushes new pmts_task_pre bills for tasks that
 * have none. It rebuilds the header and both entry collections of the bills that already exist,
 * then saves them and runs "sysbillresource".
 */
package kd.pmc.pmts.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pmc.pmts.business.helper.ProjectPlanTypeHelper;

/**
 * 单据保存/提交单据操作
 */
public class TaskSaveAndSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * 新单据主键集合
     */
    private List<Object> newPks = new ArrayList<>(2);

    /**
     * 原有单据主键集合
     */
    private List<Object> editPks = new ArrayList<>(2);

    /**
     * Loads the header and entry fields that saveOrSubmitOp reads or copies, so they are present
     * on the data entities it receives.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        //单据状态
        fieldKeys.add("status");
        //合同类型
        fieldKeys.add("hstype");
        //合同部门
        fieldKeys.add("hsusersys");
        //负责部门
        fieldKeys.add("manresourcegroup");
        //合约管理人
        fieldKeys.add("demandperson");
        //合同主体
        fieldKeys.add("hsmain");
        //可调整工时（H）
        fieldKeys.add("hsplanabilitytime");
        //源单id
        fieldKeys.add("srcid");
        //建议需求工时（H）
        fieldKeys.add("hsplanneedtime");
        //建议需求日期始
        fieldKeys.add("demandbegdate");
        //建议需求日期止
        fieldKeys.add("demandendate");
        //设备名称
        fieldKeys.add("equipmentnum");
        //需要数量
        fieldKeys.add("demandqty");
        //使用时间始
        fieldKeys.add("demandbegindate");
        //使用时间止
        fieldKeys.add("demandenddate");
        //重要资源需求
        fieldKeys.add("keyresourcedemand");
        //施工负责人
        fieldKeys.add("responspersonsys");
        //计划开始时间
        fieldKeys.add("planstartdate");
        //计划完成时间
        fieldKeys.add("planenddate");
    }

    /**
     * The key lists are filled here, inside the operation and before endOperationTransaction uses
     * them, while each entity's state still tells whether it came from the database.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        //若该实体不是单据类型则不处理
        if (isNotBill()) {
            // For entities that are not bills both lists stay empty, so the helper calls in
            // endOperationTransaction receive empty lists.
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            //判断该单据是否是新单据
            boolean isNew = !dataEntity.getDataEntityState().getFromDatabase();
            if (isNew) {
                newPks.add(dataEntity.getPkValue());
            } else {
                editPks.add(dataEntity.getPkValue());
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] bills = e.getDataEntities();
        // Any other operation key skips content synchronisation but still reaches the plan type
        // helper calls below.
        switch (operationKey) {
            case "save":
            case "submit":
                //合约内容同步
                saveOrSubmitOp(bills);
                break;
            default:
                break;
        }
        //项目计划类型添加'任务'
        ProjectPlanTypeHelper.projectPlanTypeTaskAdd(newPks);
        //项目计划类型编辑'任务'
        ProjectPlanTypeHelper.projectPlanTypeTaskEdit(editPks);
    }

    /**
     * Returns at once on an empty array; otherwise splits the task keys into ones that already
     * have a pmts_task_pre bill (srcid match) and ones that need a new one.
     */
    private void saveOrSubmitOp(DynamicObject[] bills) {
        if (bills.length == 0) {
            return;
        }
        // ids starts as every task key and is later reduced to the keys that have no pmts_task_pre
        // bill.
        Set<Object> ids = Arrays.stream(bills).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        // Lets each loaded pmts_task_pre bill find its source task bill through its srcid value.
        Map<Object, DynamicObject> taskById = Arrays.stream(bills).collect(Collectors.toMap(DataEntityBase::getPkValue, t -> t));

        //查找已存在的合约单
        Set<Object> preIds = new HashSet<>(16);
        Set<Object> existIds = new HashSet<>(16);
        // Reads id and srcid of every pmts_task_pre whose srcid is one of the task keys;
        // try-with-resources closes the DataSet. Example: tasks A and B, with an existing bill P
        // whose srcid is A, give preIds {P} and existIds {A}. B is then pushed and P is
        // synchronised.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryIds", "pmts_task_pre", "id,srcid", new QFilter[]{
                new QFilter("srcid", "in", ids)
        }, null)) {
            for (Row row : ds) {
                preIds.add(row.get("id"));
                existIds.add(row.get("srcid"));
            }
        }

        //待新增的合约单
        ids.removeAll(existIds);
        //合约单据推送和提交
        pushPreAndSynOp(ids);

        //合约单据同步内容
        DynamicObject[] preTasks = BusinessDataServiceHelper.load(preIds.toArray(), MetadataServiceHelper.getDataEntityType("pmts_task_pre"));
        // preIds was collected before the push, so only bills that already existed are rebuilt
        // here; bills created by pushPreAndSynOp are saved inside that method. After the loop all
        // rebuilt bills are saved together and "sysbillresource" runs on them.
        for (DynamicObject preTask : preTasks) {
            long srcId = preTask.getLong("srcId");
            DynamicObject currTask = taskById.get(srcId);
            // Two maps are built from the current entries before they are cleared. preEntryMap
            // holds published ("B") entries keyed by the task entry they came from. unPublishEntry
            // holds unpublished ("A") entries keyed by their own id. Entries matching neither
            // filter are not carried over.
            DynamicObjectCollection preHuEntry = preTask.getDynamicObjectCollection("hmresourcesentity");

            //已发布分录
            Map<Object, DynamicObject> preEntryMap = preHuEntry.stream().filter(t -> Objects.nonNull(t.get("pssrcentryid")) && StringUtils.equals("B", t.getString("publishtype"))).collect(Collectors.toMap(t -> t.get("pssrcentryid"), t -> t));
            //未发布分录
            Map<Object, DynamicObject> unPublishEntry = preHuEntry.stream().filter(t -> StringUtils.equals("A", t.getString("publishtype"))).collect(Collectors.toMap(DataEntityBase::getPkValue, t -> t));

            // Recorded as publisher and operator on every entry newly created from a task entry.
            Long currentUserId = UserServiceHelper.getCurrentUserId();
            DynamicObjectCollection curHuEntry = currTask.getDynamicObjectCollection("hmresourcesentity");

            //同步外层字段
            preTask.set("status", currTask.get("status"));
            preTask.set("number", currTask.get("number"));
            preTask.set("name", currTask.get("name"));
            preTask.set("keyresourcedemand", currTask.get("keyresourcedemand"));
            preTask.set("responspersonsys", currTask.get("responspersonsys"));
            preTask.set("planstartdate", currTask.get("planstartdate"));
            // Moves the end date to the last second of its day. For example, a value at midnight
            // becomes 23:59:59.000 on the same day. A null date stays null and is written as null.
            Date planEndDate = currTask.getDate("planenddate");
            //只取到日期，需要变成23:59:59
            if (null != planEndDate) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(planEndDate);
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                calendar.set(Calendar.MILLISECOND, 0);
                planEndDate = calendar.getTime();
            }
            preTask.set("planenddate", planEndDate);

            // Clearing comes after the maps are built; the maps still reference the removed
            // entries, so their values stay readable for the rebuild below.
            preHuEntry.clear();
            //再同步从任务单中+从合约单中原有的
            for (DynamicObject curEntry : curHuEntry) {
                //源分录id
                Object curId = curEntry.getPkValue();
                // One entry is rebuilt per task entry, in task order, and published entries come
                // before the unpublished ones appended later. Example: task entries e1 and e2,
                // plus a published entry from e1 and an unpublished entry u, give e1 (old id
                // kept), e2 (new, type "B"), u.
                DynamicObject newentry = preHuEntry.addNew();
                // A published entry from the same task entry keeps its publish and operation
                // fields and its id, so it stays the same row. Any other task entry becomes a new
                // published row stamped with the current user and time.
                if (preEntryMap.containsKey(curId)) {
                    DynamicObject preEntry = preEntryMap.get(curId);
                    newentry.set("optype", preEntry.get("optype"));
                    newentry.set("optime", preEntry.get("optime"));
                    newentry.set("publishtime", preEntry.get("publishtime"));
                    newentry.set("publishtype", preEntry.get("publishtype"));
                    newentry.set("publishuser", preEntry.get("publishuser"));
                    newentry.set("opuser", preEntry.get("opuser"));
                    newentry.set("id", preEntry.getPkValue());
                } else {
                    newentry.set("optype", "B");
                    newentry.set("optime", new Date());
                    newentry.set("publishtime", new Date());
                    newentry.set("publishtype", "B");
                    newentry.set("publishuser", currentUserId);
                    newentry.set("opuser", currentUserId);
                }
                // The business fields always come from the task entry. pssrcentryid stores the
                // task entry key so the next synchronisation can match it in preEntryMap.
                newentry.set("pssrcentryid", curId);
                newentry.set("hstype", curEntry.get("hstype"));
                newentry.set("hsusersys", curEntry.get("hsusersys"));
                newentry.set("manresourcegroup", curEntry.get("manresourcegroup"));
                newentry.set("demandperson", curEntry.get("demandperson"));
                newentry.set("hsmain", curEntry.get("hsmain"));
                newentry.set("hsplanabilitytime", curEntry.get("hsplanabilitytime"));
                newentry.set("hsplanneedtime", curEntry.get("hsplanneedtime"));
                newentry.set("demandbegdate", curEntry.get("demandbegdate"));
                newentry.set("demandendate", curEntry.get("demandendate"));
            }
            //再同步剩下的合约单的未发布的
            for (Map.Entry<Object, DynamicObject> entry : unPublishEntry.entrySet()) {
                DynamicObject newentry = preHuEntry.addNew();
                DynamicObject preEntry = entry.getValue();
                newentry.set("optype", preEntry.get("optype"));
                newentry.set("optime", preEntry.get("optime"));
                newentry.set("publishtime", preEntry.get("publishtime"));
                newentry.set("publishtype", preEntry.get("publishtype"));
                newentry.set("publishuser", preEntry.get("publishuser"));
                newentry.set("opuser", preEntry.get("opuser"));
                newentry.set("id", preEntry.getPkValue());
                newentry.set("pssrcentryid", preEntry.get("pssrcentryid"));
                newentry.set("hstype", preEntry.get("hstype"));
                newentry.set("hsusersys", preEntry.get("hsusersys"));
                newentry.set("manresourcegroup", preEntry.get("manresourcegroup"));
                newentry.set("demandperson", preEntry.get("demandperson"));
                newentry.set("hsmain", preEntry.get("hsmain"));
                newentry.set("hsplanabilitytime", preEntry.get("hsplanabilitytime"));
                newentry.set("hsplanneedtime", preEntry.get("hsplanneedtime"));
                newentry.set("demandbegdate", preEntry.get("demandbegdate"));
                newentry.set("demandendate", preEntry.get("demandendate"));
            }


            //重要设备需求
            DynamicObjectCollection preEqEntry = preTask.getDynamicObjectCollection("equipmententry");
            // The equipment entries follow the same scheme as the resource entries, using the
            // "1"-suffixed publish fields and eqsrcentryid as the link to the task entry.
            Map<Object, DynamicObject> preEqEntryMap = preEqEntry.stream().filter(t -> Objects.nonNull(t.get("eqsrcentryid")) && StringUtils.equals("B", t.getString("publishtype1"))).collect(Collectors.toMap(t -> t.get("eqsrcentryid"), t -> t));
            //未发布分录
            Map<Object, DynamicObject> unEqPublishEntry = preEqEntry.stream().filter(t -> StringUtils.equals("A", t.getString("publishtype1"))).collect(Collectors.toMap(DataEntityBase::getPkValue, t -> t));

            DynamicObjectCollection curEqEntry = currTask.getDynamicObjectCollection("equipmententry");
            // Cleared only after preEqEntryMap and unEqPublishEntry have captured the old entries.
            preEqEntry.clear();
            for (DynamicObject curEntry : curEqEntry) {
                DynamicObject newentry = preEqEntry.addNew();
                //源分录id
                Object curId = curEntry.getPkValue();
                // A published equipment entry from the same task entry keeps its audit fields and
                // id; otherwise the row is stamped as published ("B") by the current user.
                if (preEqEntryMap.containsKey(curId)) {
                    DynamicObject preEntry = preEqEntryMap.get(curId);
                    newentry.set("optype1", preEntry.get("optype1"));
                    newentry.set("optime1", preEntry.get("optime1"));
                    newentry.set("publishtime1", preEntry.get("publishtime1"));
                    newentry.set("publishtype1", preEntry.get("publishtype1"));
                    newentry.set("publishuser1", preEntry.get("publishuser1"));
                    newentry.set("opuser1", preEntry.get("opuser1"));
                    newentry.set("id", preEntry.getPkValue());
                } else {
                    newentry.set("optype1", "B");
                    newentry.set("optime1", new Date());
                    newentry.set("publishtime1", new Date());
                    newentry.set("publishtype1", "B");
                    newentry.set("publishuser1", currentUserId);
                    newentry.set("opuser1", currentUserId);
                }
                // Equipment name, quantity and usage dates always come from the task entry.
                newentry.set("eqsrcentryid", curId);
                newentry.set("equipmentnum", curEntry.get("equipmentnum"));
                newentry.set("demandqty", curEntry.get("demandqty"));
                newentry.set("demandbegindate", curEntry.get("demandbegindate"));
                newentry.set("demandenddate", curEntry.get("demandenddate"));
            }
            //再同步剩下的合约单的未发布的
            for (Map.Entry<Object, DynamicObject> entry : unEqPublishEntry.entrySet()) {
                DynamicObject newentry = preEqEntry.addNew();
                DynamicObject preEntry = entry.getValue();
                newentry.set("optype1", preEntry.get("optype1"));
                newentry.set("optime1", preEntry.get("optime1"));
                newentry.set("publishtime1", preEntry.get("publishtime1"));
                newentry.set("publishtype1", preEntry.get("publishtype1"));
                newentry.set("publishuser1", preEntry.get("publishuser1"));
                newentry.set("opuser1", preEntry.get("opuser1"));
                newentry.set("id", preEntry.getPkValue());
                newentry.set("eqsrcentryid", preEntry.get("eqsrcentryid"));
                newentry.set("equipmentnum", preEntry.get("equipmentnum"));
                newentry.set("demandqty", preEntry.get("demandqty"));
                newentry.set("demandbegindate", preEntry.get("demandbegindate"));
                newentry.set("demandenddate", preEntry.get("demandenddate"));
            }

        }
        //保存
        SaveServiceHelper.save(preTasks);

        //执行人力资源发布
        OperationServiceHelper.executeOperate("sysbillresource", "pmts_task_pre", preTasks, OperateOption.create());
    }

    /**
     * 合约推送和提交
     *
     * @param ids 待推送的任务单主键
     */
    private void pushPreAndSynOp(Set<Object> ids) {
        // With no task lacking a pmts_task_pre bill, nothing is pushed.
        if (ids.isEmpty()) {
            return;
        }
        // Each task key becomes a selected row, the form the conversion push takes as its source
        // rows.
        List<ListSelectedRow> selectedRowList = new ArrayList<>(16);
        for (Object id : ids) {
            ListSelectedRow listSelectedRow = new ListSelectedRow(id, Boolean.TRUE);
            listSelectedRow.setPrimaryKeyValue(id);
            selectedRowList.add(listSelectedRow);
        }

        // Converts the selected pmts_task bills into pmts_task_pre bills through a fixed
        // conversion rule. Auto-save is on, and a conversion report is built with per-bill
        // results.
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("pmts_task");
        pushArgs.setTargetEntityNumber("pmts_task_pre");
        pushArgs.setHasRight(true);
        pushArgs.setRuleId("2216187238784443392");
        pushArgs.setBuildConvReport(true);
        pushArgs.setSelectedRows(selectedRowList);
        pushArgs.setAutoSave(true);
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);

        StringBuilder errorMsg = new StringBuilder().append(result.getMessage());
        // 汇总转单结果信息
        for (SourceBillReport billReport : result.getBillReports()) {
            errorMsg.append(billReport.getFailMessage());
        }
        // A failed push fails the operation with these messages, the failed source bills' among them.
        if (!result.isSuccess()) {
            throw new KDBizException(errorMsg.toString());
        } else {
            // 查询并保存目标单据
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(pushArgs.getTargetEntityNumber());
            // Fills in referenced data as the target bills are loaded from the conversion result.
            IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
                @Override
                public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {
                    BusinessDataServiceHelper.loadRefence(dataEntitys, dType);
                }
            };
            // The target bills are loaded, saved, and then "sysbillresource" runs on their keys.
            // The bills rebuilt in saveOrSubmitOp go through the same step.
            List<DynamicObject> targetData = result.loadTargetDataObjects(refDataProvider, mainType);
            SaveServiceHelper.save(targetData.toArray(new DynamicObject[0]));

            //执行人力资源发布
            Set<Object> targetIds = targetData.stream()
                    .map(DataEntityBase::getPkValue)
                    .collect(Collectors.toSet());
            OperationServiceHelper.executeOperate("sysbillresource", "pmts_task_pre",
                    targetIds.toArray(new Object[0]), OperateOption.create());
        }
    }

    /**
     * Returns true when billEntityType is not a BillEntityType, which makes
     * beginOperationTransaction skip collecting keys.
     */
    private boolean isNotBill() {
        return !(billEntityType instanceof BillEntityType);
    }

}
