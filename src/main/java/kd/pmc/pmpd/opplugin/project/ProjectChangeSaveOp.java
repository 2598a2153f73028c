/*
 * Builds a change log for each project change bill when it is saved or submitted, recording
 * field-by-field differences between the bill and the project it targets.
 * beginOperationTransaction builds one log object per bill through getProjectChangeLogInfo,
 * collects the ids of earlier logs with the same change-bill number, deletes those, and then saves
 * the new logs, so a bill keeps only its latest log. getProjectChangeLogInfo loads the project by
 * number with status C, walks its loaded properties, normalizes each compared value by field kind,
 * and adds an entry only where before and after differ. The bill fields it reads are declared in
 * onPreparePropertys so they are present on the bill.
 */
package kd.pmc.pmpd.opplugin.project;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.validator.project.ProjectChangeSaveValidator;

/**
 * 项目变更单保存操作插件
 */
public class ProjectChangeSaveOp extends AbstractOperationServicePlugIn {


    /**
     * Entity key of the change log; logs are matched to bills through their pcnumber field and
     * deleted by id.
     */
    private static final String KEY_PCLOG = "pmpd_pchangelog";
    private static final String PROJECT = "pmpd_project";
    /**
     * STATUS_A is written as the new log's status and is also the label for stored level "100";
     * STATUS_C is the status a project must have to be compared.
     */
    private static final String STATUS_A = "A";
    private static final String STATUS_C = "C";
    private static final String ENTRYENTITY = "entryentity";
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
    private static final String DATEFORMAT ="yyyy-MM-dd HH:mm:ss";
    /**
     * Comma-terminated key lists; lookups append a comma to the property name so that a key that
     * is only a prefix of a listed one, such as "pjstag", does not match.
     */
    private static final String CHANGE_FIELDS = "pjstage,resballevel,pdunit,estperiod,planperiod,";
    private static final String CHANGE_DATES = "expstartdate,expfinshdate,";
    /**
     * Columns loaded from the project; only properties in this selection are walked, so a key
     * listed in the change lists but absent here is never compared.
     */
    private static final String SELECT_CHANGE_FIELDS = "name,pjmglevel,pjstage,resballevel,pdunit,expstartdate,expfinshdate,estperiod,group,pjmanagersys,pjcale,accountorg,purchaseorg,dutyorg,saleorg,productorg,qualityorg,assetsorg,capitalorg,sharecenter,hrorg,taxorg";
    /**
     * Reference fields whose values are compared and logged by the referenced object's name rather
     * than by the object itself.
     */
    private static final String SELECT_CHANGE_FIELDF7S = "group,pjmanagersys,pjcale,accountorg,purchaseorg,saleorg,productorg,dutyorg,qualityorg,assetsorg,capitalorg,sharecenter,hrorg,taxorg,";
    /**
     * Maps stored management-level values to the letter labels written into the log; a value not
     * in the map yields null and is later logged as a blank.
     */
    private static final Map<String, String> PJMGLEVELMAP = new HashMap<>(16);


    static {

        PJMGLEVELMAP.put("100", STATUS_A);
        PJMGLEVELMAP.put("99", "B");
        PJMGLEVELMAP.put("98", STATUS_C);
        PJMGLEVELMAP.put("97", "D");
        PJMGLEVELMAP.put("96", "E");
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the bill fields read by getProjectChangeLogInfo so they are loaded on the data
        // entities passed to the transaction.
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("pnumber");
        e.getFieldKeys().add("reason");
        e.getFieldKeys().add("pjtype");
        e.getFieldKeys().add(NAME);
        e.getFieldKeys().add(PDUNIT);
        e.getFieldKeys().add(GROUP);
        e.getFieldKeys().add(PJMANAGER);
        e.getFieldKeys().add(PJSTAGE);
        e.getFieldKeys().add(PJMGLEVEL);
        e.getFieldKeys().add(RESBALLEVEL);
        e.getFieldKeys().add(EXPSTARTDATE);
        e.getFieldKeys().add(EXPFINSHDATE);
        e.getFieldKeys().add(ESTPERIOD);
        e.getFieldKeys().add(REALSTARTDATE);
        e.getFieldKeys().add(ACCOUNTORG);
        e.getFieldKeys().add(PJCALE);
        e.getFieldKeys().add("dutyorg");
        e.getFieldKeys().add(HRORG);
        e.getFieldKeys().add(TAXORG);
        e.getFieldKeys().add(SHARECENTER);
        e.getFieldKeys().add(CAPITALORG);
        e.getFieldKeys().add(PURCHASEORG);
        e.getFieldKeys().add(SALEORG);
        e.getFieldKeys().add(PRODUCTORG);
        e.getFieldKeys().add(QUALITYORG);
        e.getFieldKeys().add(ASSETSORG);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ProjectChangeSaveValidator());
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operateKey = e.getOperationKey();
        // Only save and submit write logs; any other operation key on this plugin leaves logs
        // untouched.
        if (StringUtils.equals(operateKey, "save")
                || StringUtils.equals(operateKey, "submit")) {

            List<Long> projectChangeIds = new ArrayList<>(16);
            DynamicObject[] projectChangeBills = e.getDataEntities();
            // One log per bill, built before any delete so the new logs are ready in memory when
            // the old ones are removed.
            List<DynamicObject> projectChangeLogList = new ArrayList<>(projectChangeBills.length);

            for (int i = 0; i < projectChangeBills.length; i++) {
                DynamicObject projectChangeBill = projectChangeBills[i];
                String pcNumber = (String) projectChangeBill.get("number");
                //获取项目变更记录日志
                DynamicObject projectChangeLogInfo = getProjectChangeLogInfo(projectChangeBill);
                projectChangeLogList.add(projectChangeLogInfo);
                //查询日志主键
                DynamicObject existingLog = QueryServiceHelper.queryOne(KEY_PCLOG, "id",
                        new QFilter("pcnumber", "=", pcNumber).toArray());
                if (null != existingLog) {
                    long pchangelogid = existingLog.getLong("id");
                    projectChangeIds.add(pchangelogid);
                }
            }
            // Old logs are deleted before the new ones are saved, so saving a bill again replaces
            // its log instead of adding another; both steps run inside the operation transaction.
            if (projectChangeIds.size() > 0) {
                //删除变更日志
                deleteProjectChangeLogByIds(projectChangeIds);
            }
            // 新增变更日志
            insertProjectChangeLogInfo(projectChangeLogList);
        }
    }

    /**
     * 新增变更日志
     */
    private void insertProjectChangeLogInfo(List<DynamicObject> projectChangeLogList) {

        // An empty list saves nothing; otherwise all logs are saved in one call.
        int size = projectChangeLogList.size();
        if (size > 0) {
            DynamicObject[] param = new DynamicObject[size];

            for (int i = 0; i < param.length; i++) {
                param[i] = projectChangeLogList.get(i);
            }

            SaveServiceHelper.save(param);
        }
    }

    /**
     * 生成项目变更日志记录
     */
    private DynamicObject getProjectChangeLogInfo(DynamicObject projectChangeBill) {
        // Header fields come from the bill, but the creator is the current request user rather
        // than the bill's creator.
        DynamicObject logObject = BusinessDataServiceHelper.newDynamicObject(KEY_PCLOG);
        RequestContext rc = RequestContext.get();

        logObject.set("pnumber", projectChangeBill.getString("pnumber"));
        logObject.set("pname", projectChangeBill.getString(NAME));
        logObject.set("creator", rc.getCurrUserId());
        logObject.set("createtime", projectChangeBill.getDate("createtime"));
        logObject.set("pcnumber", projectChangeBill.getString("number"));
        logObject.set("reason", projectChangeBill.getString("reason"));
        logObject.set("status", STATUS_A);

        DynamicObjectCollection entrys = logObject.getDynamicObjectCollection(ENTRYENTITY);
        // Only a project whose number equals the bill's pnumber and whose status is C is compared;
        // if none matches, the log is returned with no entries.
        QFilter qFilter = new QFilter("number", "=", projectChangeBill.getString("pnumber"));
        qFilter.and("status", "=", STATUS_C);

        DynamicObject project = BusinessDataServiceHelper.loadSingle(PROJECT, SELECT_CHANGE_FIELDS, qFilter.toArray());
        if (null != project) {
            IDataEntityType dataEntityType = project.getDataEntityType();
           
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            // Walks every property of the loaded project type; compared marks properties handled
            // by one of the branches below, and all others are skipped.
            for (IDataEntityProperty property : properties) {
                Object projectPropertyValue = null;
                Object changePropertyValue = null;
                if (property == null || property.getName() == null
                ) {
                    continue;
                }
                String propertyName = property.getName().toLowerCase();
                String displayName = property.getDisplayName() == null ? "" : property.getDisplayName().toString();
                boolean compared = false;
                // Name is a multilingual value, so both sides are reduced to their text in the
                // current locale before comparing.
                if (NAME.equalsIgnoreCase(property.getName())) {
                    projectPropertyValue = ((OrmLocaleValue)project.get(propertyName)).getLocaleValue();
                    changePropertyValue = ((OrmLocaleValue)projectChangeBill.get(propertyName)).getLocaleValue();
                    compared = true;
                } else if (PJMGLEVEL.equalsIgnoreCase(property.getName())) {
                    projectPropertyValue = project.get(propertyName) == null ? null :
                            PJMGLEVELMAP.get(project.get(propertyName));
                    changePropertyValue = projectChangeBill.get(propertyName) == null ? null :
                            PJMGLEVELMAP.get(projectChangeBill.get(propertyName));
                    compared = true;
                } else
                if (CHANGE_FIELDS.contains(property.getName().toLowerCase() + ",")) {
                    projectPropertyValue = project.get(propertyName);
                    changePropertyValue = projectChangeBill.get(propertyName);
                    compared = true;
                } else if (SELECT_CHANGE_FIELDF7S.contains(property.getName().toLowerCase() + ",")) {
                    projectPropertyValue = project.get(propertyName);
                    changePropertyValue = projectChangeBill.get(propertyName);
                    projectPropertyValue = projectPropertyValue == null ? null
                            : ((DynamicObject) projectPropertyValue).get("name");
                    changePropertyValue = changePropertyValue == null ? null
                            : ((DynamicObject) changePropertyValue).get("name");
                    compared = true;
                } else if (CHANGE_DATES.contains(property.getName().toLowerCase() + ",")) {
                    projectPropertyValue = project.get(propertyName);
                    changePropertyValue = projectChangeBill.get(propertyName);
                    projectPropertyValue = formatDate((Date) projectPropertyValue);
                    changePropertyValue = formatDate((Date) changePropertyValue);
                    compared = true;
                }

                // Unwraps any remaining multilingual value, such as a referenced object's name,
                // and turns null into a single space so both sides can be compared with equals; a
                // field empty on both sides compares equal and logs nothing.
                projectPropertyValue = projectPropertyValue instanceof OrmLocaleValue?((OrmLocaleValue) projectPropertyValue).getLocaleValue():projectPropertyValue;
                projectPropertyValue = projectPropertyValue == null ? " " : projectPropertyValue;
                changePropertyValue = changePropertyValue instanceof OrmLocaleValue?((OrmLocaleValue) changePropertyValue).getLocaleValue():changePropertyValue;
                changePropertyValue = changePropertyValue == null ? " " : changePropertyValue;

                if (!compared) {
                    continue;
                }

                // Unchanged fields add no entry; a changed field records its display name with the
                // before and after values.
                if (changePropertyValue.equals(projectPropertyValue)) {
                    continue;
                }
                DynamicObject entry = entrys.addNew();
                entry.set("pfield", displayName);
                entry.set("changebefore", projectPropertyValue);
                entry.set("changeafter", changePropertyValue);

                // The owner field is recognised by comparing its display name to a localized
                // label, so the check depends on the display name in the current language.
                if (StringUtils.equals(displayName, ResManager.loadKDString("负责人", "ProjectChangeSaveOp_1", "mmc-fmm-opplugin"))) {
                    // 负责人变更时，若该项目类型存在启用权限控制的管控方案，则在变更记录中添加提示
                    DynamicObject pjtype = (DynamicObject)projectChangeBill.get("pjtype");

                    if (pjtype != null) {
                        // Looks for a permission-control scheme that includes this project type
                        // and has ispermctrl set; only then is the localized remark added to the
                        // entry.
                        QFilter schemeFilter = new QFilter("pjtype.fbasedataid", "in", pjtype.getPkValue());
                        schemeFilter.and("ispermctrl", "=", "1");
                        boolean exists = QueryServiceHelper.exists("pmpd_projpermctrlsch", new QFilter[]{schemeFilter});
                        if (exists) {
                            entry.set("remark", ResManager.loadKDString("项目admin管理权限由“0”替换为“1”。", "ProjectChangeSaveOp_0", "mmc-fmm-opplugin"));
                        }
                    }
                }

            }
        }
        logObject.set("entryentity", entrys);
        return logObject;
    }

    /**
     * 根据ids 删除变更单日志实体信息
     */
    private void deleteProjectChangeLogByIds(List<Long> projectChangeIds) {
        // Deletes logs whose id is in the given list; it is only called with a non-empty list.
        QFilter idFilter = new QFilter("id", "in", projectChangeIds);
        DeleteServiceHelper.delete(KEY_PCLOG, idFilter.toArray());
    }

    /**
     * Returns a single space for null, matching the blank used for other missing values, so a null
     * date on both sides compares equal. A new formatter is made on each call because
     * SimpleDateFormat is not thread-safe.
     */
    private String formatDate(Date date) {
        if (date == null) {
            return " ";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
        return sdf.format(date);
    }
}
