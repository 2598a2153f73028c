/*
 * Applies the field changes recorded for project change bills to the project records once an audit
 * finishes its transaction. The bill numbers select the matching change logs, and the logs'
 * project numbers select both the pmpd_project and bd_project records. Each log's changed fields
 * are stored as display names and are turned into pmpd_project property names. Every changed value
 * is copied from the bill to the project, and the fields in BD_FIELDS also go to the basic project
 * under the names in fieldMap; projects and marked logs are then saved, and basic projects go
 * through their own save operation in a separate transaction.
 */
package kd.pmc.pmpd.opplugin.project;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <h1>  项目变更单审核后生效操作插件</h1>
 */
public class ProjectChangeAuditOp extends AbstractOperationServicePlugIn {
    /** 变更单项目字段名称常量 */
    private static final String PNUMBER = "pnumber";
    /**
     * These keys name fields on the change bill, and a changed value is copied to the project
     * under the same name, so the bill and pmpd_project must share these field names.
     */
    private static final String PDUNIT = "pdunit";
    private static final String NAME = "name";
    private static final String GROUP = "group";
    private static final String PJMANAGER = "pjmanagersys";
    private static final String PJSTAGE = "pjstage";
    private static final String PJMGLEVEL = "pjmglevel";
    private static final String RESBALLEVEL = "resballevel";

    private static final String EXPSTARTDATE = "expstartdate";
    private static final String EXPFINSHDATE = "expfinshdate";
    private static final String ESTPERIOD = "estperiod";

    private static final String PLANSTARTDATE = "planstartdate";
    private static final String PLANFINSHDATE = "planfinshdate";
    private static final String PLANPERIOD = "planperiod";

    private static final String REALSTARTDATE = "realstartdate";
    private static final String ACCOUNTORG = "accountorg";
    private static final String PJCALE = "pjcale";
    private static final String PURCHASEORG = "purchaseorg";

    private static final String SALEORG = "saleorg";
    private static final String PRODUCTORG = "productorg";
    private static final String QUALITYORG = "qualityorg";
    private static final String ASSETSORG = "assetsorg";
    private static final String CAPITALORG = "capitalorg";
    private static final String SHARECENTER = "sharecenter";

    private static final String HRORG = "hrorg";
    private static final String TAXORG = "taxorg";

    /** 基础项目字段 */
    // 上级项目，执行状态，计划开始日期，计划完工日期，管控策略，名称
    private static final String BD_FIELDS = "parent, prjstate, expstartdate, expfinshdate, ctrlstrategy, name";

    /** 项目表和基础项目字段映射Map */
    private static final Map<String, String> fieldMap = new HashMap<>(6);
    static {
        // 项目表字段名 -> 基础项目字段名
        fieldMap.put("parent", "parent");
        // Each key is a pmpd_project field from BD_FIELDS, and each value is the bd_project field
        // that receives it; for example, a change to prjstate is written to prostatus on the basic
        // project.
        fieldMap.put("prjstate", "prostatus");
        fieldMap.put("expstartdate", "planbegindate");
        fieldMap.put("expfinshdate", "planenddate");
        fieldMap.put("ctrlstrategy", "ctrlstrategy");
        fieldMap.put("name", "name");
    }

    /**
     * Any field a change log can name is read from the bill by its property name and copied onto
     * the project, so it has to be loaded here to carry the bill's value.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 项目编号
        e.getFieldKeys().add(PNUMBER);
        // 创建时间
        e.getFieldKeys().add("createtime");
        // 名称
        e.getFieldKeys().add(NAME);
        e.getFieldKeys().add(PDUNIT);
        e.getFieldKeys().add(GROUP);
        e.getFieldKeys().add(PJMANAGER);
        // 项目阶段
        e.getFieldKeys().add(PJSTAGE);
        // 管理级别
        e.getFieldKeys().add(PJMGLEVEL);
        e.getFieldKeys().add(RESBALLEVEL);
        /** 时间信息，预估时间，计划时间，实际时间 */
        e.getFieldKeys().add(EXPSTARTDATE);
        e.getFieldKeys().add(EXPFINSHDATE);
        e.getFieldKeys().add(ESTPERIOD);
        e.getFieldKeys().add(PLANPERIOD);

        e.getFieldKeys().add(PLANFINSHDATE);
        e.getFieldKeys().add(REALSTARTDATE);
        e.getFieldKeys().add(PLANSTARTDATE);
        e.getFieldKeys().add(ACCOUNTORG);

        e.getFieldKeys().add(PJCALE);
        e.getFieldKeys().add(HRORG);
        e.getFieldKeys().add(TAXORG);
        e.getFieldKeys().add(SHARECENTER);
        e.getFieldKeys().add(CAPITALORG);

        e.getFieldKeys().add(PURCHASEORG);
        e.getFieldKeys().add(SALEORG);
        e.getFieldKeys().add(PRODUCTORG);
        e.getFieldKeys().add(QUALITYORG);
        e.getFieldKeys().add(ASSETSORG);
        e.getFieldKeys().add("dutyorg");
        // 上级项目，执行状态，管控策略
        e.getFieldKeys().add("parent");
        e.getFieldKeys().add("prjstate");
        e.getFieldKeys().add("ctrlstrategy");
    }

    /**
     * Runs after the audit's data is written inside its transaction. Projects and basic projects
     * are keyed by number, and a duplicate number keeps the first record found. Display names with
     * no matching pmpd_project property map to null. Logs are keyed by bill number, so when two
     * logs share one bill number only the first log's fields are applied.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Other operations bound to this plugin leave projects untouched.
        String operateKey = e.getOperationKey();
        // 如果是审核操作
        if (StringUtils.equals(operateKey, "audit")) {
            // 变更单
            DynamicObject[] projectChangeBills = e.getDataEntities();
            // 变更单编号
            String[] numbers = new String[projectChangeBills.length];
            // Bill numbers are gathered first so that all their change logs are read in one query
            // on pcnumber.
            for (int i = 0; i < projectChangeBills.length; i++) {
                // 获得变更单变更单编号
                String pcNumber = (String) projectChangeBills[i].get("number");
                numbers[i] = pcNumber;
            }
            // 变更日志
            DynamicObject[] changeLogs = BusinessDataServiceHelper
                    .load("pmpd_pchangelog",
                            // 变更历史记录实体id，项目编号，变更单编号，变更目标项目值，变更后结果，单据状态
                            "id, pnumber, pcnumber, entryentity.pfield, entryentity.changeafter, status",
                            // 获取当前变更单的变更记录
                            new QFilter("pcnumber", "in", numbers).toArray());
            // 项目编号
            List<String> pnumberList = Arrays.stream(changeLogs).map(p-> p.getString("pnumber")).collect(Collectors.toList());
            // 项目实体
            Map<Object, DynamicObject> projectsById = BusinessDataServiceHelper
                    .loadFromCache("pmpd_project", new QFilter[]{new QFilter("number", "in", pnumberList)});
            // 将项目编号到项目的映射
            Map<String, DynamicObject> projectMap = projectsById.values().stream()
                    .collect(Collectors.toMap(p -> p.getString("number"), p -> p, (existing, replacement) -> existing));
            // 基础项目实体
            Map<Object, DynamicObject> bdProjectsById = BusinessDataServiceHelper
                    // 获取变更的基础项目实体
                    .loadFromCache("bd_project", new QFilter[]{new QFilter("number", "in", pnumberList)});
            // 将项目编号到基础项目的映射
            Map<String, DynamicObject> bdProjectMap = bdProjectsById.values().stream()
                    .collect(Collectors.toMap(p -> p.getString("number"), p -> p, (existing, replacement) -> existing));
            // 获取实体属性
            DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType("pmpd_project").getProperties();
            // 显示名称和实际属性名称的映射
            Map<String, String> propertyMap = properties.stream()
                    .filter(p-> p.getDisplayName()!= null)
                    .collect(Collectors.toMap(p-> p.getDisplayName().toString(), p-> p.getName().toLowerCase(), (existing, replacement) -> existing));
            // 变更单号到变更字段集合的映射
            Map<String, Set<String>> pfieldsMap = Arrays.stream(changeLogs)
                    .collect(Collectors.toMap(p-> p.getString("pcnumber"),
                            p-> p.getDynamicObjectCollection("entryentity").stream().map(et ->propertyMap.get(et.getString("pfield"))).collect(Collectors.toSet()),
                            (existing, replacement) -> existing));

            // 循环生效变更字段
            for (DynamicObject changeBill : projectChangeBills) {
                // 获得项目编号
                String pnumber = changeBill.getString("pnumber");
                // 获得变更单编号
                String pcnumber = changeBill.getString("number");
                // 项目实体
                DynamicObject project = projectMap.get(pnumber);
                // 基础项目实体
                DynamicObject bdProject = bdProjectMap.get(pnumber);
                // 获得各变更单需要变更的字段集合
                Set<String> pfields = pfieldsMap.get(pcnumber);
                // 将变更的字段值更新到项目对应字段
                for (String pfield : pfields) {
                    // 单独项目表变更
                    project.set(pfield, changeBill.get(pfield));
                    // contains is a substring test against the comma-separated BD_FIELDS text. A
                    // name such as prjstate matches, and fieldMap then supplies prostatus as the
                    // bd_project field to set.
                    if (BD_FIELDS.contains(pfield)) {
                        // 基础项目变更
                        bdProject.set(fieldMap.get(pfield), changeBill.get(pfield));
                    }
                }
            }
            // 更新变更日志状态
            for (int i = 0; i < changeLogs.length; i++){
                // Every loaded log is marked B, whether or not its bill's fields were applied; the
                // update below writes the new status.
                changeLogs[i].set("status", "B");
            }

            // 保存项目实体
            Collection<DynamicObject> values = projectMap.values();
            Collection<DynamicObject> bdValues = bdProjectMap.values();
            // Projects are written directly, without running a save operation, inside the audit's
            // transaction, so they commit or roll back with the audit.
            SaveServiceHelper.save(values.toArray(new DynamicObject[0]));
            // 保存变更日志状态
            SaveServiceHelper.update(changeLogs);
            // requiresNew runs the bd_project save operation, with its own validators and plugins,
            // in a transaction separate from the audit's. An exception or an unsuccessful save of
            // basic projects fails the audit with the save's message.
            try (final TXHandle txHandle = TX.requiresNew("")) {
                // 通过保存操作保存基础项目实体
                OperationResult result = SaveServiceHelper.saveOperate("bd_project", bdValues.toArray(new DynamicObject[0]));
                System.out.println(result.getMessage());
                if (!result.isSuccess() && !bdValues.isEmpty()) {
                    throw new KDBizException(result.getMessage());
                }
            } catch (Exception exception){
                // Rethrowing as KDBizException carries only the message out of
                // endOperationTransaction and fails the audit.
                throw new KDBizException(exception.getMessage());
            }
        }
    }
}
