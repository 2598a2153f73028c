/*
 * Prepares product formula (产品配方) entities in place before they are saved, with five passes that
 * `processing` runs in a fixed order. The first pass fills empty process entries from the header
 * route and its audited, enabled process record. The second links the stage rows of allocated
 * material lines to the stage rows of their group's source line. The third rounds quantities to
 * unit precision and works out the amounts still to be allocated. The last two copy system fields
 * across each group and default the remaining blank fields from material plan and manufacturing
 * data. Later passes read ids and units that earlier passes write, so the order matters.
 */
package kd.mmc.fmm.opplugin.program;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.fmm.common.enums.MaterialAttrEnum;
import kd.mmc.fmm.common.util.DateCommonUtils;
import kd.mmc.fmm.common.util.ProgrameUnit;

/**
 * 产品配方保存前数据预处理
 */
public class ProgramePreprocessor {
    /**
     * 日志记录
     */
    private static final Log logger = LogFactory.getLog(ProgramePreprocessor.class);

    /**
     * 工序信息：工序分录id
     */
    private static final String KEY_PROCESS_ENTRY_ID = "processEntryId";

    /**
     * 工序信息：所属阶段
     */
    private static final String KEY_PROCESS_STAGE = "processStage";

    /**
     * 工序信息：工序描述
     */
    private static final String KEY_PROCESS_STAGE_DESC = "processStageDesc";

    /**
     * 工序信息：是否阶梯
     */
    private static final String KEY_IS_STAGE = "isStage";

    /**
     * 数据实体
     */
    private final DynamicObject[] dataEntities;

    /**
     * 默认构造器
     *
     * @param dataEntities 数据实体
     */
    public ProgramePreprocessor(DynamicObject[] dataEntities) {
        // Keeps the caller's array itself, so every pass changes the caller's entities directly
        // and nothing is returned.
        this.dataEntities = dataEntities;
    }

    /**
     * 数据预处理
     */
    public void processing() {
        // 根据已维护的产品工艺路线维护产品配方的工艺信息、已使用的工艺路线、工序分录的有效期
        this.fillProcessEntryIfNotImport();

        // 设置阶梯信息的来源阶梯id
        this.setStageSourceId();

        // 填充单位，计算基本用量，调整用量精度
        this.fillUnitAndFormatQty();

        // 同步分组内的系统字段
        this.syncSysFieldsInSameGroup();

        // 填充默认值
        this.fillDefaultValue();
    }

    /**
     * 同步分组内的系统字段
     */
    private void syncSysFieldsInSameGroup() {
        // First pass: across all entities in the batch, record the system-field values of the
        // first row in each group that was loaded from the database. Rows that share a group id in
        // different formulas therefore end up with the same values.
        Map<String, Map<String, Object>> groupSysFieldMap = new HashMap<>(32);
        for (DynamicObject programe : this.dataEntities) {
            DynamicObjectCollection groupEntry = programe.getDynamicObjectCollection("groupentity");

            for (DynamicObject row : groupEntry) {
                String groupId = row.getString("groupid");
                if (StringUtils.isBlank(groupId)) {
                    continue;
                }

                // Once a group has a snapshot, later rows of that group are ignored, so the first
                // database row found in array order and entry order wins.
                Map<String, Object> sysFieldMap = groupSysFieldMap.get(groupId);
                if (sysFieldMap != null) {
                    continue;
                }

                // 只取来自数据库的行
                if (row.getDataEntityState().getFromDatabase() == false) {
                    // New rows are skipped without taking a snapshot, so a database row that
                    // appears later in the same group can still supply the values.
                    continue;
                }

                // Copies the current value of every field listed in
                // `ProgrameUnit.SYS_FIELDS_GROUP_ENTRY`, whether null or not, so a null in the
                // source row is also copied to the other rows.
                sysFieldMap = new HashMap<>(16);
                for (String sysField : ProgrameUnit.SYS_FIELDS_GROUP_ENTRY) {
                    sysFieldMap.put(sysField, row.get(sysField));
                }
                groupSysFieldMap.put(groupId, sysFieldMap);
            }
        }

        // Second pass: overwrite those fields on every row of a group that has a snapshot,
        // including the source row itself. Groups whose rows are all new are left untouched.
        for (DynamicObject programe : this.dataEntities) {
            DynamicObjectCollection groupEntry = programe.getDynamicObjectCollection("groupentity");
            for (DynamicObject row : groupEntry) {
                String groupId = row.getString("groupid");
                if (StringUtils.isBlank(groupId)) {
                    continue;
                }

                Map<String, Object> sysFieldMap = groupSysFieldMap.get(groupId);
                if (sysFieldMap == null || sysFieldMap.isEmpty()) {
                    continue;
                }

                // Each snapshot key is a field name from the list, so `row.set` writes back
                // exactly the fields that were read.
                for (Map.Entry<String, Object> entry : sysFieldMap.entrySet()) {
                    row.set(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * 填充工序分录，单据还未被保存过
     */
    private void fillProcessEntryIfNotImport() {
        // 根据创建组织为key存储所有产品工艺路线号
        Map<Long, Set<Long>> orgProRouteMap = this.getReloadProRouteByCreateOrg();
        // An empty map means no entity in the batch has both an empty process entry and a creating
        // org plus route, so both queries below are skipped.
        if (orgProRouteMap.isEmpty()) {
            // 表明单据已被保存过
            return;
        }

        // 重新加载已使用的产品工艺路线
        Map<Object, DynamicObject> proRouteMap = this.reloadProRoute(orgProRouteMap);

        // 查询生产组织+产品路线已使用的生产工艺
        Map<String, DynamicObject> processMap = this.queryProcessByOrgAndProRoute(orgProRouteMap);
        for (DynamicObject dataEntity : this.dataEntities) {

            // 单据已被保存过
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            // Same rule as the grouping step: a non-empty process entry leaves the entity as
            // entered, so user-edited process rows are never replaced.
            if (entryEntity != null && !entryEntity.isEmpty()) {
                continue;
            }

            DynamicObject createOrg = dataEntity.getDynamicObject("createorg");
            DynamicObject headProRoute = dataEntity.getDynamicObject("proroute");
            if (createOrg == null || headProRoute == null) {
                continue;
            }

            // 重新加载的产品路线为空
            headProRoute = proRouteMap.get(headProRoute.getPkValue());
            // The route is swapped for the reloaded copy, because only that copy carries the
            // strategy, activity and resource fields selected in `reloadProRoute`. A route that no
            // longer loads leaves the entity unchanged.
            if (headProRoute == null) {
                continue;
            }

            // 根据组织ID+产品工艺路线ID查询工艺
            long createOrgId = createOrg.getLong("id");
            long headProRouteId = headProRoute.getLong("id");
            // Builds the same `orgId_routeId` key that `queryProcess` uses. For example, org 100
            // and route 200 give "100_200".
            String mapKey = String.format("%1$s_%2$s", createOrgId, headProRouteId);
            DynamicObject process = processMap.get(mapKey);
            // With no audited, enabled process for this org and route, nothing is filled. The
            // process entry stays empty and the entity is treated like a new one again on the next
            // run.
            if (process == null) {
                continue;
            }

            // 填充工序分录
            this.fillProcessEntry(dataEntity, headProRoute, process);

            // 填充生产资源生产数量分录
            this.fillActiveEntity(dataEntity, headProRoute);
        }
    }

    /**
     * 填充生产资源生产数量分录
     *
     * @param dataEntity 数据实体
     * @param proRoute   产品工艺路线
     */
    private void fillActiveEntity(DynamicObject dataEntity, DynamicObject proRoute) {
        // Both collections come from the reloaded route. Every stage process row gets the same
        // activity set, because the route has one activity table and one resource table.
        DynamicObjectCollection proActiveEntry = proRoute.getDynamicObjectCollection("processactivetable");
        DynamicObjectCollection proResourceEntry = proRoute.getDynamicObjectCollection("entryresouce");
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        // Runs after `fillProcessEntry`, so it sees the process rows just built. If that method
        // returned early because there is no strategy, the entry is empty and this loop does
        // nothing.
        for (DynamicObject row : entryEntity) {
            // 非阶梯行
            boolean isStage = row.getBoolean("isstage");
            // Only process rows whose `isstage` flag is set get production-activity rows.
            if (isStage == false) {
                continue;
            }

            DynamicObjectCollection activeEntry = row.getDynamicObjectCollection("activeentity");
            // 每行工序需要先清空
            activeEntry.clear();
            // The active entry is cleared just before this loop, so running the method again
            // rebuilds the rows instead of appending duplicates.
            for (DynamicObject actRow : proActiveEntry) {
                // 如果工艺中未维护资源分录，仅填充生产活动分录
                if (proResourceEntry.isEmpty()) {
                    // With no resources, one row is added per activity. For example, three
                    // activities give three rows.
                    DynamicObject item = activeEntry.addNew();
                    item.set("activenum", actRow.getDynamicObject("processnumber"));
                    item.set("activeunit", actRow.getDynamicObject("processunit"));
                    item.set("basicqty", actRow.getBigDecimal("processqty"));
                    item.set("activeformula", actRow.getDynamicObject("activeformula"));
                    item.set("activereportformula", actRow.getDynamicObject("reportformula"));
                } else {
                    // 如果工艺中维护资源分录，按资源维护生产活动分录
                    for (DynamicObject resRow : proResourceEntry) {
                        // With resources, each activity is repeated once per resource as a cross
                        // product. For example, 2 activities and 3 resources give 6 rows per stage
                        // process row.
                        DynamicObject item = activeEntry.addNew();
                        item.set("activenum", actRow.getDynamicObject("processnumber"));
                        item.set("activeunit", actRow.getDynamicObject("processunit"));
                        item.set("basicqty", actRow.getBigDecimal("processqty"));
                        item.set("activeformula", actRow.getDynamicObject("activeformula"));
                        item.set("activereportformula", actRow.getDynamicObject("reportformula"));
                        item.set("resouce", resRow.getDynamicObject("resource"));
                    }
                }
            }
        }
    }

    /**
     * 填充工序分录
     *
     * @param dataEntity 数据实体
     * @param proRoute   产品工艺路线
     * @param process    生产工艺
     */
    private void fillProcessEntry(DynamicObject dataEntity, DynamicObject proRoute, DynamicObject process) {
        // The header material's base unit becomes both the base unit and the production unit of
        // every new process row. It stays null when the header has no material;
        // `fillProcessUnitAndFormatQty` later fills a missing base unit with the material's own
        // base unit.
        DynamicObject headMaterial = dataEntity.getDynamicObject("material");
        DynamicObject headBaseUnit = null;
        if (headMaterial != null) {
            // 产品配方的基本单位
            headBaseUnit = headMaterial.getDynamicObject("baseunit");
        }

        // 控制策略
        DynamicObject proStrategy = proRoute.getDynamicObject("processstrategy");
        // Returns before clearing, so a route without a control strategy leaves the process entry
        // as it was, which is empty here.
        if (proStrategy == null) {
            return;
        }

        // 填充工序分录
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        // Clears any rows before rebuilding, so the process entry mirrors the process sequence
        // entry one-to-one.
        entryEntity.clear();

        // 当前日期
        Date currentDate = new Date();
        // 默认失效日期
        Date defaultInvalidDate = DateCommonUtils.parseLongDate("2999-12-31 00:00:00");

        // Each row of the process sequence entry becomes one process row, in the same order.
        DynamicObjectCollection proEntry = process.getDynamicObjectCollection("proseq_entryentity");
        for (DynamicObject proRow : proEntry) {
            DynamicObject item = entryEntity.addNew();
            // The sequence number becomes the process number. `fillDefaultValue` later uses it as
            // the key that links material lines and parent numbers to these rows.
            item.set("processno", proRow.getInt("step_sequence_seq"));
            DynamicObject stepSequenceNum = proRow.getDynamicObject("step_sequence_num");
            if (stepSequenceNum != null) {
                item.set("prostatge", stepSequenceNum);
                item.set("prostatgedesc", stepSequenceNum.getString("name"));
            }
            // 是否阶梯
            item.set("isstage", proRow.getBoolean("step"));

            // 上一级工序号
            item.set("parentprocessno", proRow.getString("parent_sequence_new"));

            // 是否报工点
            item.set("milestone", proRow.getBoolean("milestone"));
            // The strategy comes from the route, not from the process, and is the same on every
            // row.
            item.set("proctrlstrategy", proStrategy);
            item.set("probaseunit", headBaseUnit);
            item.set("prounit", headBaseUnit);
            // Standard quantity and count both start at 1, matching the rule in
            // `fillProcessUnitAndFormatQty` that turns a zero quantity into 1.
            item.set("probaseqty", BigDecimal.ONE);
            item.set("count", BigDecimal.ONE);
            item.set("validate", currentDate);
            item.set("invalidate", defaultInvalidDate);
        }
    }

    /**
     * 查询生产组织+产品路线已使用的生产工艺
     *
     * @param orgProRouteMap 生产组织+产品路线Map
     * @return 组织+产品路线为key的生产工艺
     */
    private Map<String, DynamicObject> queryProcessByOrgAndProRoute(Map<Long, Set<Long>> orgProRouteMap) {
        // 组织+产品路线+工艺的数据字典
        Map<String, DynamicObject> processMap = new HashMap<>(orgProRouteMap.size());
        // Runs one query per creating org because the base-data filter depends on the org. The org
        // id is part of every key, so merging the results cannot mix up two orgs.
        for (Map.Entry<Long, Set<Long>> entry : orgProRouteMap.entrySet()) {
            Long orgId = entry.getKey();
            Set<Long> proRouteIdSet = entry.getValue();
            // Each call returns keys like "100_200" for org 100, so `putAll` only adds keys and
            // never replaces another org's entries.
            Map<String, DynamicObject> orgProcessMap = this.queryProcess(orgId, proRouteIdSet);
            processMap.putAll(orgProcessMap);
        }
        return processMap;
    }

    /**
     * 查询生产组织+产品路线已使用的生产工艺
     *
     * @param orgId          生产组织ID
     * @param proRouteIdSet  工序路线id集合
     * @return 组织+产品路线为key的生产工艺
     */
    private Map<String, DynamicObject> queryProcess(Long orgId, Set<Long> proRouteIdSet) {
        // 组织+产品路线+工艺的数据字典
        Map<String, DynamicObject> orgProcessMap = new HashMap<>(proRouteIdSet.size());

        // 过滤条件
        QFilter[] filters = new QFilter[]{
                // 当前组织
                BaseDataServiceHelper.getBaseDataFilter("fmm_productline_opera", orgId),

                // 已使用的工序路线
                new QFilter("product_line", "in", proRouteIdSet),

                // 状态为已审核、启用状态为启用
                new QFilter("status", "=", "C"),
                new QFilter("enable", "=", "1")
        };

        // 过滤字段
        List<String> selectFieldList = new ArrayList<>(10);
        // ID
        selectFieldList.add("id");
        // 编号
        selectFieldList.add("number");
        // 已使用工序路线
        selectFieldList.add("product_line");
        // 工序号
        selectFieldList.add("proseq_entryentity.step_sequence_seq");
        // 工序
        selectFieldList.add("proseq_entryentity.step_sequence_num");
        // 工序名称
        selectFieldList.add("proseq_entryentity.step_sequence_num.name");
        // 是否阶梯
        selectFieldList.add("proseq_entryentity.step");
        // 是否报工点
        selectFieldList.add("proseq_entryentity.milestone");
        // 上一级工序号
        selectFieldList.add("proseq_entryentity.parent_sequence_new");

        // 查询生产工艺
        Map<Object, DynamicObject> processMap = BusinessDataServiceHelper.loadFromCache("fmm_productline_opera",
                String.join(",", selectFieldList), filters);
        // An empty or null result gives an empty map, and the caller then skips every entity of
        // this org.
        if (processMap == null || processMap.isEmpty()) {
            return orgProcessMap;
        }

        // If several processes point to the same route, each `put` replaces the previous one, so
        // only one process is kept per org and route.
        for (DynamicObject process : processMap.values()) {
            DynamicObject proRoute = process.getDynamicObject("product_line");
            if (proRoute == null) {
                continue;
            }

            long proRouteId = proRoute.getLong("id");
            // Uses the same key format as `fillProcessEntryIfNotImport` so the later lookup
            // matches.
            String mapKey = String.format("%1$s_%2$s", orgId, proRouteId);
            orgProcessMap.put(mapKey, process);
        }
        return orgProcessMap;
    }

    /**
     * 重新加载已使用的产品工艺路线
     *
     * @param orgProRouteMap key指组织id，value指产品工艺路线id集合
     * @return 产品工艺路线
     */
    private Map<Object, DynamicObject> reloadProRoute(Map<Long, Set<Long>> orgProRouteMap) {
        // Merges the route ids of all orgs into one set, so a single cached load covers the whole
        // batch. A route used by two orgs is loaded once.
        Set<Long> proRouteIdSet = new HashSet<>(16);
        orgProRouteMap.values().forEach(proRouteIdSet::addAll);

        List<String> selectFieldList = new ArrayList<>();
        selectFieldList.add("id");
        selectFieldList.add("processstrategy");
        selectFieldList.add("processactivetable.processnumber");// 生产活动
        selectFieldList.add("processactivetable.processqty");// 生产数量
        selectFieldList.add("processactivetable.processunit");// 生产单位
        selectFieldList.add("processactivetable.activeformula");// 生产公式
        selectFieldList.add("processactivetable.reportformula");// 报工公式
        selectFieldList.add("entryresouce.resource");// 从工位资源分录拿取资源id
        QFilter proRouteFilter = new QFilter("id", "in", proRouteIdSet);
        // The result is keyed by primary key, which is why the caller looks up a route with
        // `getPkValue()`.
        return BusinessDataServiceHelper.loadFromCache("mpdm_workcentre",
                String.join(",", selectFieldList), proRouteFilter.toArray());
    }

    /**
     * 根据创建组织获取所有需要重新加载的产品工艺ID
     *
     * @return Map:key指组织id，value指产品工艺路线id集合
     */
    private Map<Long, Set<Long>> getReloadProRouteByCreateOrg() {
        // key指组织id，value指产品工艺路线id集合
        Map<Long, Set<Long>> orgProRouteIdSet = new HashMap<>(this.dataEntities.length);
        // Only entities with an empty process entry and both a creating org and a route are
        // collected. This rule must match the one in `fillProcessEntryIfNotImport` so that no
        // route is requested that will not be used.
        for (DynamicObject dataEntity : this.dataEntities) {
            DynamicObject createOrg = dataEntity.getDynamicObject("createorg");
            DynamicObject headProRoute = dataEntity.getDynamicObject("proroute");
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");

            // 已被保存过
            if ((entryEntity != null && !entryEntity.isEmpty()) || createOrg == null || headProRoute == null) {
                continue;
            }
            long createOrgId = createOrg.getLong("id");
            // `computeIfAbsent` creates one id set per org, so duplicate routes within an org are
            // queried once.
            Set<Long> proRouteIdSet = orgProRouteIdSet.computeIfAbsent(createOrgId, v -> new HashSet<>(16));
            proRouteIdSet.add(headProRoute.getLong("id"));
        }

        return orgProRouteIdSet;
    }

    /**
     * 填充默认值，为空填充默认值
     */
    private void fillDefaultValue() {
        // 将组织和相关物料id保存
        Map<Long, Set<Long>> orgMaterialMap = this.getAllMaterialIdByOrg();

        // 查询所有生产组织对应的物料计划信息
        Map<String, DynamicObject> materialPlanInfoMap = this.getAllMaterialPlanInfo(orgMaterialMap);

        // 查询所有生产组织对应的物料生产信息
        Map<String, DynamicObject> materialMftInfoMap = this.getAllMaterialMftInfo(orgMaterialMap);

        // 当前日期
        Date currentDate = new Date();
        // 默认失效日期
        Date defaultInvalidDate = DateCommonUtils.parseLongDate("2999-12-31 00:00:00");
        // Every entity is processed, whether or not its process entry was filled above. The plan
        // and manufacturing maps were built first with one query per org for the whole batch.
        for (DynamicObject dataEntity : this.dataEntities) {

            // 创建组织
            DynamicObject createOrg = dataEntity.getDynamicObject("createorg");

            // 主产品
            DynamicObject headMaterial = dataEntity.getDynamicObject("material");

            // 产品工艺路线
            DynamicObject proRoute = dataEntity.getDynamicObject("proroute");
            // The header route's strategy is only the default for process rows whose own strategy
            // is empty.
            DynamicObject processStrategy = null;
            if (proRoute != null) {
                // 控制策略
                processStrategy = proRoute.getDynamicObject("processstrategy");
            }

            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            // key=工序号，value=工序信息
            Map<Integer, Map<String, Object>> processInfoMap = new HashMap<>(entryEntity.size());
            // 工序分录主键
            long[] proEntryIds = ID.genLongIds(entryEntity.size());
            // New process rows get their ids here, because material lines store the process row id
            // in `proentryid` below. `ID.genLongIds` makes as many ids as there are rows, so
            // `idIdx` can never run past the array even if every row is new.
            int idIdx = 0;
            // 填充工序分录信息
            for (DynamicObject row : entryEntity) {
                long entryId = row.getLong("id");
                // An id of 0 marks a row that does not yet have a key. Rows that already have an
                // id keep it.
                if (entryId == 0) {
                    // 手动填充主键
                    row.set("id", proEntryIds[idIdx++]);
                }

                DynamicObject proStage = row.getDynamicObject("prostatge");

                // 工序描述
                String proStageDesc = row.getString("prostatgedesc");
                // The description defaults to the process name, cut to its first 255 characters,
                // and only when the user left it blank.
                if (StringUtils.isBlank(proStageDesc) && proStage != null) {
                    String proStageName = proStage.getString("name");
                    // 超长截断
                    proStageName = proStageName.length() > 255
                            ? proStageName.substring(0, 255) : proStageName;
                    row.set("prostatgedesc", proStageName);
                }

                // 控制策略
                DynamicObject proCtrlStrategy = row.getDynamicObject("proctrlstrategy");
                if(proCtrlStrategy==null){
                    // 为空，填充默认值
                    row.set("proctrlstrategy", processStrategy);
                }

                // 生效日期
                Date validDate = row.getDate("validate");
                if (validDate == null) {
                    row.set("validate", currentDate);
                }

                // 失效日期
                Date invalidDate = row.getDate("invalidate");
                if (invalidDate == null) {
                    row.set("invalidate", defaultInvalidDate);
                }
                // 工序号
                int processNo = row.getInt("processno");

                // 是否阶梯
                boolean isStage = row.getBoolean("isstage");

                // 工序信息
                Map<String, Object> infoMap = new HashMap<>(8);
                // The id is read back after the assignment above, so new rows also store their
                // generated id.
                infoMap.put(KEY_PROCESS_ENTRY_ID, row.getLong("id"));
                infoMap.put(KEY_PROCESS_STAGE, proStage);
                infoMap.put(KEY_PROCESS_STAGE_DESC, row.getString("prostatgedesc"));
                infoMap.put(KEY_IS_STAGE, isStage);

                // Rows with process number 0 are left out. If two rows share a number, the later
                // row replaces the earlier one in the map.
                if (processNo != 0) {
                    // 工序号不为零，放入map中，工序号可能为零
                    processInfoMap.put(processNo, infoMap);
                }
            }

            // 检查上一级工序号填充规则
            for (int i = 0; i < entryEntity.size(); i++) {
                // The parent-number check needs `processInfoMap` to be complete first, so it runs
                // as a separate pass over the same rows.
                DynamicObject row = entryEntity.get(i);
                String parentProcessNoStr = row.getString("parentprocessno");
                // A blank parent number is allowed and is not checked.
                if (StringUtils.isBlank(parentProcessNoStr)) {
                    continue;
                }
                // 上一级工序号不为空，检查上一级工序号不为整数报错
                int parentProcessNo;
                // `Integer.parseInt` rejects decimals, blanks inside the text and values outside
                // the int range. For example "10.5" fails and leads to the error below.
                try {
                    parentProcessNo = Integer.parseInt(parentProcessNoStr);
                } catch (Exception e) {
                    logger.error("上一级工序号格式化失败", e);

                    // The message shows the formula number and a 1-based row number, for example
                    // row 3 for index 2. Throwing stops processing of the whole batch.
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("产品配方“%1$s”工序分录第%2$s行：“上一级工序号”录入有误，请检查是否为整数。",
                                    "ProgramePreprocessor_1", "mmc-fmm-opplugin"), dataEntity.getString("number"), i + 1));
                }
                // A parent number with no matching process row, including 0 because 0 is never a
                // key, is cleared instead of rejected. For example, parent "20" with process rows
                // 10 and 30 becomes blank.
                if (processInfoMap.containsKey(parentProcessNo) == false) {
                    // 如果上一级工序号在列表中未找到，与零值处理规则一致，置空
                    row.set("parentprocessno", "");
                }
            }

            // 填充物料信息
            DynamicObjectCollection groupEntity = dataEntity.getDynamicObjectCollection("groupentity");
            // Default filling for material lines. Each line is matched with the creating org's
            // plan and manufacturing data for its material.
            for (DynamicObject row : groupEntity) {
                // 产品类型
                String prodType = row.getString("prodtype");
                // Lines of product type "C" never keep a material. Clearing it first means the
                // lookups, description and auxiliary-property steps below all see null.
                if ("C".equals(prodType)) {
                    // 填充为空
                    row.set("entrymaterial", null);
                }

                // 物料信息
                DynamicObject entryMaterial = row.getDynamicObject("entrymaterial");
                String mapKey = "";
                // When the org or the material is missing, this key stays empty. The maps only
                // hold keys built from an org id and a material id, so both lookups then find
                // nothing.
                if (createOrg != null && entryMaterial != null) {
                    // 创建组织-物料
                    mapKey = String.format("%1$s_%2$s", createOrg.getPkValue().toString(), entryMaterial.getPkValue().toString());
                }
                // 物料计划数据
                DynamicObject materialPlan = materialPlanInfoMap.get(mapKey);
                // 物料生产数据
                DynamicObject materialMft = materialMftInfoMap.get(mapKey);

                // 投入产品，默认为否
                boolean isInput = "D".equals(prodType);
                // `investproduct` is always rewritten from the product type: "A" for type "D", "B"
                // for anything else. Any value the user entered is ignored.
                row.set("investproduct", isInput ? "A" : "B");

                // 分录描述
                String entryDesc = row.getString("entrydesc");
                // The description defaults to the material name, cut to its first 50 characters.
                if (StringUtils.isBlank(entryDesc) && entryMaterial != null) {
                    // 默认赋值物料名称，超长截断
                    String entryMaterialName = entryMaterial.getString("name");
                    entryMaterialName = entryMaterialName.length() > 50
                            ? entryMaterialName.substring(0, 50) : entryMaterialName;
                    row.set("entrydesc", entryMaterialName);
                }

                // 未启用辅助属性，则辅助属性信息清空
                if (entryMaterial != null) {
                    // Clears the auxiliary property whenever the material does not use one, even
                    // if the user set it.
                    boolean isuseauxpty = entryMaterial.getBoolean("isuseauxpty");
                    if (isuseauxpty == false) {
                        row.set("entryauxproperty", null);
                    }
                }

                // 工序号，需填充工序分录主键
                int entryProNo = row.getInt("entryprono");
                // `getInt` reads the line's process number. Lines with process number 0, or with a
                // number that has no process row, get no process link.
                Map<String, Object> infoMap = processInfoMap.get(entryProNo);
                if (infoMap != null) {
                    Object processEntryId = infoMap.get(KEY_PROCESS_ENTRY_ID);
                    // The process row id is stored as text. It is always present, because every
                    // row was given an id above.
                    if (processEntryId != null) {
                        // 填充工序分录id
                        row.set("proentryid", processEntryId.toString());
                    }
                    // 填充所属阶段、工序描述、是否阶梯
                    row.set("prodstage", infoMap.get(KEY_PROCESS_STAGE));
                    // Stage, description and stage flag come from the linked process row, so they
                    // follow that row rather than what the user entered on the line.
                    row.set("groupstatgedesc", infoMap.get(KEY_PROCESS_STAGE_DESC));
                    row.set("stage", infoMap.get(KEY_IS_STAGE));
                }

                // 损耗率填充，为零时，填充物料计划的损耗率
                BigDecimal scrapRate = row.getBigDecimal("scraprate");
                // Only an explicit zero scrap rate is replaced, and only when plan data exists for
                // this org and material.
                if (BigDecimal.ZERO.compareTo(scrapRate) == 0 && materialPlan != null) {
                    BigDecimal wastageRate = materialPlan.getBigDecimal("wastagerate");
                    row.set("scraprate", wastageRate);
                }

                // 生效日期
                Date entryValidDate = row.getDate("entryvaliddate");
                // Lines get the same validity defaults as process rows: the current time and the
                // fixed default invalid date, both computed once before the loop.
                if (entryValidDate == null) {
                    row.set("entryvaliddate", currentDate);
                }

                // 失效日期
                Date entryInvalidDate = row.getDate("entryinvaliddate");
                if (entryInvalidDate == null) {
                    row.set("entryinvaliddate", defaultInvalidDate);
                }

                // 父项物料
                DynamicObject parentMat = row.getDynamicObject("parentmat");
                // Lines without a parent material point to the formula's header material.
                if (parentMat == null) {
                    row.set("parentmat", headMaterial);
                }

                // 物料属性
                String entryMaterialAttr = row.getString("entrymaterialattr");
                // The attribute comes from manufacturing data only when blank. The local variable
                // is updated too, so the jump-level rule below also applies to the value just
                // filled.
                if (StringUtils.isBlank(entryMaterialAttr) && materialMft != null) {
                    String materialAttr = materialMft.getString("materialattr");
                    row.set("entrymaterialattr", materialAttr);
                    entryMaterialAttr = materialAttr;
                }
                // Only these two attribute codes set `entryisjumplevel`. Any other value leaves
                // the user's setting unchanged.
                if (MaterialAttrEnum.PHANTOMPART.getValue().equals(entryMaterialAttr)) {
                    // 跳阶默认为是
                    row.set("entryisjumplevel", true);
                } else if (MaterialAttrEnum.PURCHASEDPART.getValue().equals(entryMaterialAttr)) {
                    // 跳阶默认为否
                    row.set("entryisjumplevel", false);
                }

                // 货主类型
                String entryOwnerType = row.getString("entryownertype");
                // 发料方式
                String entryIssueMode = row.getString("entryissuemode");
                // Non-input lines, and lines whose owner type is the supplier type, always get
                // issue mode "11040", even if the user entered another mode.
                if (isInput == false || "bd_supplier".equals(entryOwnerType)) {
                    // 非投入产品，或者货主为供应商，发料方式固定
                    row.set("entryissuemode", "11040");
                } else {
                    // For input lines, the issue mode is taken from manufacturing data only when
                    // the user left it blank.
                    if (StringUtils.isBlank(entryIssueMode) && materialMft != null) {
                        String issueMode = materialMft.getString("issuemode");
                        row.set("entryissuemode", issueMode);
                    }
                }

                // 是否倒冲
                String entryIsBackFlush = row.getString("entryisbackflush");
                // A blank backflush flag becomes "A" when there is no manufacturing data;
                // otherwise it is copied from that data, which may itself be blank.
                if (StringUtils.isBlank(entryIsBackFlush)) {
                    if (materialMft == null) {
                        row.set("entryisbackflush", "A");
                    } else {
                        String isBackFlush = materialMft.getString("isbackflush");
                        row.set("entryisbackflush", isBackFlush);
                    }
                }

                // 供货组织
                DynamicObject entrySupplyOrg = row.getDynamicObject("entrysupplyorg");
                // The supply-side defaults cascade. Supply org, warehouse and location are each
                // filled only if that field and every field before it were empty when the line was
                // read. For example, a line with a warehouse but no supply org gets a supply org
                // and keeps its own warehouse and location.
                if (entrySupplyOrg == null && materialMft != null) {
                    long supplyOrgUnitId = materialMft.getLong("supplyorgunitid");
                    // Writes the `_id` field directly with the id from the manufacturing query,
                    // instead of loading a base-data object.
                    row.set(this.buildIdField("entrysupplyorg"), supplyOrgUnitId);
                }

                // 仓库
                DynamicObject entryWareHouse = row.getDynamicObject("entrywarehouse");
                // `entrySupplyOrg` still holds the value read before the supply org was filled. So
                // a line whose supply org was just defaulted also gets its warehouse defaulted.
                if (entrySupplyOrg == null && entryWareHouse == null && materialMft != null) {
                    long wareHouseId = materialMft.getLong("warehouse");
                    row.set(this.buildIdField("entrywarehouse"), wareHouseId);
                }

                // 库位
                DynamicObject entryLocation = row.getDynamicObject("entrylocation");
                // The location needs supply org, warehouse and location to have all been empty to
                // begin with.
                if (entrySupplyOrg == null && entryWareHouse == null && entryLocation == null && materialMft != null) {
                    long locationId = materialMft.getLong("location");
                    row.set(this.buildIdField("entrylocation"), locationId);
                }

                // 库存分配，未启用，发货组织、仓库、库位清空
                boolean entryIsStockAlloc = row.getBoolean("entryisstockalloc");
                // With stock allocation off, the outbound org, warehouse and location are cleared,
                // both as objects and as `_id` fields.
                if (entryIsStockAlloc == false) {
                    row.set("entryoutorg", null);
                    // The `_id` field is set to 0 as well as clearing the object, so no id is left
                    // behind for the reference.
                    row.set(this.buildIdField("entryoutorg"), 0L);
                    row.set("entryoutwarehouse", null);
                    row.set(this.buildIdField("entryoutwarehouse"), 0L);
                    row.set("entryoutlocation", null);
                    row.set(this.buildIdField("entryoutlocation"), 0L);
                } else {

                    // 发货组织
                    DynamicObject entryOutOrg = row.getDynamicObject("entryoutorg");
                    // With stock allocation on, the outbound fields use the same cascade as the
                    // supply side, taken from the manufacturing data's outbound values.
                    if (entryOutOrg == null && materialMft != null) {
                        long outStorageUnitId = materialMft.getLong("outstorageunit");
                        row.set(this.buildIdField("entryoutorg"), outStorageUnitId);
                    }

                    // 仓库
                    DynamicObject entryOutWareHouse = row.getDynamicObject("entryoutwarehouse");
                    // The check reads `entryOutOrg` as it was before the line above, so a line
                    // with no outbound org also gets its outbound warehouse defaulted.
                    if (entryOutOrg == null && entryOutWareHouse == null && materialMft != null) {
                        long outWareHouseId = materialMft.getLong("outwarehouse");
                        row.set(this.buildIdField("entryoutwarehouse"), outWareHouseId);
                    }

                    // 库位
                    DynamicObject entryOutLocation = row.getDynamicObject("entryoutlocation");
                    // The outbound location is filled only when org, warehouse and location were
                    // all empty.
                    if (entryOutOrg == null && entryOutWareHouse == null && entryOutLocation == null && materialMft != null) {
                        long outWareLocationId = materialMft.getLong("outwarelocation");
                        row.set(this.buildIdField("entryoutlocation"), outWareLocationId);
                    }
                }

                // 阶梯信息
                DynamicObjectCollection stageEntry = row.getDynamicObjectCollection("stageentity");
                // Stage rows follow the line's scrap rule. A stage scrap rate of zero takes the
                // plan's wastage rate unless fixed scrap within the stage is on.
                for (DynamicObject subRow : stageEntry) {
                    // 是否阶梯内固定报废
                    boolean isStageFix = subRow.getBoolean("isstagefix");

                    // 阶梯报废率
                    BigDecimal stageScrapRate = subRow.getBigDecimal("stagescraprate");

                    // Both conditions must hold. For example, a stage with fixed scrap on and rate
                    // 0 keeps 0, and a stage with rate 0.02 keeps 0.02.
                    if (isStageFix == false && BigDecimal.ZERO.compareTo(stageScrapRate) == 0 && materialPlan != null) {
                        // 未启用阶梯内固定报废，且阶梯报废率为零，则取物料计划的损耗率
                        BigDecimal wastageRate = materialPlan.getBigDecimal("wastagerate");
                        subRow.set("stagescraprate", wastageRate);
                    }
                }
            }
        }
    }

    /**
     * 构建ID字段
     *
     * @param field 字段名
     * @return 字段名加_id后缀
     */
    private String buildIdField(String field) {
        // Appends "_id" to reach the id column of a reference field. For example, "entrysupplyorg"
        // becomes "entrysupplyorg_id".
        return field + "_id";
    }

    /**
     * 查询所有生产组织对应的物料生产信息
     *
     * @param orgMaterialMap 组织-物料id
     * @return 数据字典
     */
    private Map<String, DynamicObject> getAllMaterialMftInfo(Map<Long, Set<Long>> orgMaterialMap) {
        // One manufacturing-info query is run per org. The rows are keyed as `orgId_masterId`,
        // which is the key format `fillDefaultValue` uses for lookups.
        Map<String, DynamicObject> materialMftInfoMap = new HashMap<>(128);
        for (Map.Entry<Long, Set<Long>> entry : orgMaterialMap.entrySet()) {
            Long orgId = entry.getKey();
            Set<Long> materialIdSet = entry.getValue();

            // 查询生产组织对应的物料生产信息
            DynamicObjectCollection materialMftList = this.queryMaterialMftInfo(orgId, materialIdSet);
            // If several rows share an org and a master id, the last one returned replaces the
            // others.
            for (DynamicObject materialMft : materialMftList) {
                // 获取物料id
                long materialId = materialMft.getLong("masterid");

                // 创建组织-物料
                String mapKey = String.format("%1$s_%2$s", orgId, materialId);
                // The material id comes from `masterid`, which is matched against the `id` of the
                // materials collected in `getAllMaterialIdByOrg`.
                materialMftInfoMap.put(mapKey, materialMft);
            }
        }
        return materialMftInfoMap;
    }

    /**
     * 查询生产组织对应的物料生产信息
     *
     * @param orgId         生产组织ID
     * @param materialIdSet 物料ID集合
     * @return 物料生产信息
     */
    private DynamicObjectCollection queryMaterialMftInfo(long orgId, Set<Long> materialIdSet) {
        // 物料生产信息过滤条件
        QFilter[] filters = new QFilter[]{
                // 当前组织
                BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", orgId),

                // 已使用的物料
                new QFilter("masterid", "in", materialIdSet),
                // 状态为已审核、启用状态为启用
                new QFilter("status", "=", "C"),
                new QFilter("enable", "=", "1")
        };

        // These columns are exactly the ones `fillDefaultValue` reads. Any field added there must
        // also be added to this list, or it will not be in the row.
        String selectFields = "id, masterid, materialattr, issuemode, isbackflush, supplyorgunitid, warehouse, location, outstorageunit, outwarehouse, outwarelocation";
        // `QueryServiceHelper.query` returns flat rows, not cached entities, so reference columns
        // such as `warehouse` arrive as plain ids, which is why they are read with `getLong`.
        return QueryServiceHelper.query("bd_materialmftinfo", selectFields, filters);
    }

    /**
     * 查询所有生产组织对应的物料计划信息
     *
     * @param orgMaterialMap 组织-物料id
     * @return 数据字典
     */
    private Map<String, DynamicObject> getAllMaterialPlanInfo(Map<Long, Set<Long>> orgMaterialMap) {
        // Built the same way as the manufacturing map, but from plan data. It only supplies
        // `wastagerate`.
        Map<String, DynamicObject> materialPlanInfoMap = new HashMap<>(128);
        for (Map.Entry<Long, Set<Long>> entry : orgMaterialMap.entrySet()) {
            Long orgId = entry.getKey();
            Set<Long> materialIdSet = entry.getValue();

            // 查询生产组织对应的物料计划信息
            DynamicObjectCollection materialPlanList = this.queryMaterialPlanInfo(orgId, materialIdSet);
            for (DynamicObject materialPlan : materialPlanList) {
                // 获取物料id
                long materialId = materialPlan.getLong("masterid");

                // 创建组织-物料
                String mapKey = String.format("%1$s_%2$s", orgId, materialId);
                // Uses the same `orgId_masterId` key. If there are duplicate rows, the last one
                // returned is kept.
                materialPlanInfoMap.put(mapKey, materialPlan);
            }
        }
        return materialPlanInfoMap;
    }

    /**
     * 查询生产组织对应的物料计划信息
     *
     * @param orgId         生产组织ID
     * @param materialIdSet 物料ID集合
     * @return 物料计划信息
     */
    private DynamicObjectCollection queryMaterialPlanInfo(Long orgId, Set<Long> materialIdSet) {
        // 物料计划过滤条件
        QFilter[] filters = new QFilter[]{
                // 当前组织
                BaseDataServiceHelper.getBaseDataFilter("mpdm_materialplan", orgId),

                // 已使用的物料
                new QFilter("masterid", "in", materialIdSet),
                // 状态为已审核、启用状态为启用
                new QFilter("status", "=", "C"),
                new QFilter("enable", "=", "1")
        };

        // Only the wastage rate is used, for both line and stage scrap defaults.
        String selectFields = "id, masterid, wastagerate";
        return QueryServiceHelper.query("mpdm_materialplan", selectFields, filters);
    }

    /**
     * 将组织和相关物料id保存
     */
    private Map<Long, Set<Long>> getAllMaterialIdByOrg() {
        // key:组织，value:该组织内使用的所有物料
        Map<Long, Set<Long>> orgMaterialMap = new HashMap<>(this.dataEntities.length);
        // Collects, for each creating org, the header material and every line material, so the
        // plan and manufacturing queries run once per org.
        for (DynamicObject dataEntity : this.dataEntities) {

            // 创建组织
            DynamicObject createOrg = dataEntity.getDynamicObject("createorg");
            // A formula without a creating org is logged and skipped. It then gets no plan or
            // manufacturing defaults.
            if (createOrg == null) {
                logger.error("编码为“{}”的产品配方不存在创建组织", dataEntity.getString("number"));
                continue;
            }

            // Formulas of the same org share one id set, so each material is queried once per org.
            long createOrgId = createOrg.getLong("id");
            Set<Long> materialIdSet = orgMaterialMap.computeIfAbsent(createOrgId, v -> new HashSet<>(16));

            // 主产品
            DynamicObject headMaterial = dataEntity.getDynamicObject("material");
            if (headMaterial != null) {
                materialIdSet.add(headMaterial.getLong("id"));
            }

            // 物料分录
            DynamicObjectCollection groupEntry = dataEntity.getDynamicObjectCollection("groupentity");
            // Runs before `fillDefaultValue` clears the materials of type "C" lines, so those
            // materials are still included in the query.
            for (DynamicObject row : groupEntry) {
                DynamicObject entryMaterial = row.getDynamicObject("entrymaterial");
                if (entryMaterial != null) {
                    materialIdSet.add(entryMaterial.getLong("id"));
                }
            }
        }
        return orgMaterialMap;
    }

    /**
     * 设置阶梯信息的来源阶梯id
     */
    private void setStageSourceId() {
        // Works on one formula at a time, so source stages are only matched within the same
        // formula's groups.
        for (DynamicObject dataEntity : this.dataEntities) {
            DynamicObjectCollection groupEntry = dataEntity.getDynamicObjectCollection("groupentity");
            // 组内的阶梯信息
            Map<String, Map<String, String>> sourceStageIdMap = new HashMap<>(groupEntry.size());

            // First pass: in allocation-rate lines (type "C") that belong to a group and have
            // process number 0, every stage row is recorded as a source stage, keyed by its batch
            // range.
            for (DynamicObject row : groupEntry) {
                // 分录数量类型
                String entryQtyType = row.getString("entryqtytype");
                // Lines of any other quantity type take no part in stage linking.
                if (!"C".equals(entryQtyType)) {
                    // 非分配率，不处理
                    continue;
                }

                // 分配组id
                String groupId = row.getString("groupid");
                if (StringUtils.isBlank(groupId)) {
                    continue;
                }

                // 工序号
                BigDecimal entryProNo = row.getBigDecimal("entryprono");
                // A null or zero process number marks the group's source line. Lines with a
                // process number are handled in the second pass.
                if (entryProNo != null && BigDecimal.ZERO.compareTo(entryProNo) != 0) {
                    // 非零工序号，不处理
                    continue;
                }

                // 阶梯信息
                DynamicObjectCollection stageEntry = row.getDynamicObjectCollection("stageentity");
                for (DynamicObject subRow : stageEntry) {
                    // 批量（从）
                    BigDecimal batchStartQty = subRow.getBigDecimal("batchstartqty");
                    // 批量（至）
                    BigDecimal batchEndQty = subRow.getBigDecimal("batchendqty");
                    // Trailing zeros are stripped before building the key, so 100.00 to 200.0 and
                    // 100 to 200 both give "100_200". Both batch fields must be present.
                    String stageKey = String.format("%1$s_%2$s", batchStartQty.stripTrailingZeros().toPlainString(), batchEndQty.stripTrailingZeros().toPlainString());

                    // New source stage rows get their id now, because that id is the link the
                    // second pass and `formatStageEntityQty` use.
                    long subRowId = subRow.getLong("id");
                    if (subRowId == 0L) {
                        subRowId = ID.genLongId();
                        subRow.set("id", subRowId);
                    }
                    Map<String, String> stageMap = sourceStageIdMap.computeIfAbsent(groupId, v -> new HashMap<>(16));
                    // A repeated range within a group replaces the earlier stage id, so only the
                    // last stage row with that range is used as the source.
                    stageMap.put(stageKey, String.valueOf(subRowId));
                }
            }

            // Holds ids generated for groups that have no source line, so lines in the same group
            // with the same range share one id.
            Map<String, Map<String, String>> newStageIdMap = new HashMap<>(groupEntry.size());
            // 遍历物料信息，填充来源阶梯id
            for (int i = 0; i < groupEntry.size(); i++) {
                DynamicObject row = groupEntry.get(i);

                // 分录数量类型
                String entryQtyType = row.getString("entryqtytype");
                if (!"C".equals(entryQtyType)) {
                    // 非分配率，不处理
                    continue;
                }

                // 分配组id
                String groupId = row.getString("groupid");
                if (StringUtils.isBlank(groupId)) {
                    continue;
                }

                // 工序号
                BigDecimal entryProNo = row.getBigDecimal("entryprono");
                // Second pass: only grouped allocation-rate lines with a non-zero process number
                // are linked.
                if (entryProNo == null || BigDecimal.ZERO.compareTo(entryProNo) == 0) {
                    // 工序号为零，不处理
                    continue;
                }

                // 阶梯信息
                DynamicObjectCollection stageEntry = row.getDynamicObjectCollection("stageentity");
                for (int j = 0; j < stageEntry.size(); j++) {
                    DynamicObject subRow = stageEntry.get(j);
                    // 来源阶梯id
                    String stageSourceId = subRow.getString("stagesourceid");

                    // An existing link is kept, so linking again does not change stage source ids
                    // already saved.
                    if (StringUtils.isNotBlank(stageSourceId)) {
                        // 已存在，不重新生成
                        continue;
                    }

                    // 批量（从）
                    BigDecimal batchStartQty = subRow.getBigDecimal("batchstartqty");
                    // 批量（至）
                    BigDecimal batchEndQty = subRow.getBigDecimal("batchendqty");
                    // Builds the key the same way as the first pass, so equal ranges written with
                    // different scales still match.
                    String stageKey = String.format("%1$s_%2$s", batchStartQty.stripTrailingZeros().toPlainString(), batchEndQty.stripTrailingZeros().toPlainString());

                    // 获取分配组内阶梯信息
                    Map<String, String> sourceMap = sourceStageIdMap.get(groupId);
                    // If the group has a source line, every stage range on the allocated lines
                    // must exist there.
                    if (sourceMap != null) {
                        if (sourceMap.containsKey(stageKey) == false) {
                            // 在同一分配组内获取到来源阶梯信息，但阶梯区间不存在
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("物料信息第%1$s行，阶梯信息第%2$s行："
                                            + "同一分配组内，在来源阶梯信息中未找到“批量（从）”、“批量（至）”相同的阶梯数据。", "ProgramePreprocessor_0", "mmc-fmm-opplugin"), i + 1, j + 1));
                        }
                        // The link is the source stage row's id, which `formatStageEntityQty`
                        // later uses as the key for its sums.
                        subRow.set("stagesourceid", sourceMap.get(stageKey));
                        continue;
                    }

                    // Without a source line, all lines of the group with the same range get one
                    // shared generated id. This id does not belong to any stage row.
                    Map<String, String> newMap = newStageIdMap.computeIfAbsent(groupId, v -> new HashMap<>(16));
                    if (newMap.containsKey(stageKey)) {
                        // 已存在
                        subRow.set("stagesourceid", newMap.get(stageKey));
                        continue;
                    }

                    // 生成阶梯id
                    String newSourceStageId = String.valueOf(ID.genLongId());
                    // The generated id is stored before being set, so later lines in this group
                    // with the same range reuse it.
                    newMap.put(stageKey, newSourceStageId);

                    subRow.set("stagesourceid", newMap.get(stageKey));
                }
            }
        }
    }

    /**
     * 填充单位，计算基本用量，调整用量精度
     */
    private void fillUnitAndFormatQty() {
        // Works per formula. A formula whose header material or the material's base unit is
        // missing is skipped completely, so its quantities keep their scale.
        for (DynamicObject dataEntity : this.dataEntities) {

            // 主产品
            DynamicObject headMaterial = dataEntity.getDynamicObject("material");
            if (headMaterial == null) {
                continue;
            }

            // 产品配方的基本单位
            DynamicObject baseUnit = headMaterial.getDynamicObject("baseunit");
            if (baseUnit == null) {
                continue;
            }

            // 主产品基本单位
            DynamicObject headBaseUnit = dataEntity.getDynamicObject("baseunit");
            // The header base unit is filled from the material only when it is empty. Process rows
            // themselves always fall back to the material's base unit.
            if (headBaseUnit == null) {
                dataEntity.set("baseunit", baseUnit);
            }

            // 填充生产单位相关字段，转换生产用量精度
            this.fillProcessUnitAndFormatQty(dataEntity, baseUnit);

            // 填充分组单位相关字段，及其他依赖分组分录的数据
            this.fillGroupEntityUnitAndFormatQty(dataEntity);

            // Runs after the group pass, because stage rounding uses the `entryunit` that the
            // group pass may have just set.
            this.formatStageEntityQty(dataEntity);
        }
    }

    /**
     * 格式化阶梯分录数量字段，计算待分配数量
     *
     * @param dataEntity 数据实体
     */
    private void formatStageEntityQty(DynamicObject dataEntity) {
        // Three passes: round the stage quantities, sum what allocated lines have taken from each
        // source stage, then work out what each stage still has to allocate.
        DynamicObjectCollection groupEntry = dataEntity.getDynamicObjectCollection("groupentity");
        for (DynamicObject row : groupEntry) {
            // 单位
            DynamicObject baseUnit = row.getDynamicObject("entryunit");
            // Stage rows of lines without a unit are not rounded and keep their values as entered.
            if (baseUnit == null) {
                continue;
            }

            // 数量精度法
            String precisionAccount = baseUnit.getString("precisionaccount");

            // 数量精度
            int precision = baseUnit.getInt("precision");

            DynamicObjectCollection stageEntry = row.getDynamicObjectCollection("stageentity");
            // All stage quantities of a line are rounded with that line's unit precision.
            for (DynamicObject subRow : stageEntry) {
                // 批量（从）精度修正
                BigDecimal formatBatchStartQty = this.formatQty(subRow, "batchstartqty", precisionAccount, precision);
                subRow.set("batchstartqty", formatBatchStartQty);

                // 批量（至）精度修正
                BigDecimal formatBatchEndQty = this.formatQty(subRow, "batchendqty", precisionAccount, precision);
                subRow.set("batchendqty", formatBatchEndQty);

                // 阶梯内分子
                BigDecimal formatStageNumerator = this.formatQty(subRow, "stagenumerator", precisionAccount, precision);
                subRow.set("stagenumerator", formatStageNumerator);

                // 阶梯内分母
                BigDecimal formatStageDenominator = this.formatQty(subRow, "stagedenominator", precisionAccount, precision);
                subRow.set("stagedenominator", formatStageDenominator);
                // 原值复制
                subRow.set("assginstagedenominator", formatStageDenominator);

                // 已分配阶梯内分子
                BigDecimal formatAssignedStageNumerator = this.formatQty(subRow, "assignedstagenumerator", precisionAccount, precision);
                // The copy into the assigned denominator uses the rounded denominator, not an
                // assigned denominator of its own.
                subRow.set("assignedstagenumerator", formatAssignedStageNumerator);
                // 原值复制
                subRow.set("assginedstagedenominator", formatStageDenominator);

                // 阶梯内固定报废
                BigDecimal formatStageFixScrap = this.formatQty(subRow, "stagefixscrap", precisionAccount, precision);
                subRow.set("stagefixscrap", formatStageFixScrap);

                // 已分配阶梯内固定报废
                BigDecimal formatAssginedStageFixScrap = this.formatQty(subRow, "assginedstagefixscrap", precisionAccount, precision);
                subRow.set("assginedstagefixscrap", formatAssginedStageFixScrap);
            }
        }

        // Both sums are keyed by stage source id, which is the id of the source stage row they are
        // taken from.
        Map<String, BigDecimal> stageNumeratorMap = new HashMap<>(groupEntry.size());
        Map<String, BigDecimal> stageFixScrapMap = new HashMap<>(groupEntry.size());
        for (DynamicObject row : groupEntry) {
            DynamicObjectCollection stageEntry = row.getDynamicObjectCollection("stageentity");
            // Every stage row with a link adds its assigned numerator and assigned fixed scrap to
            // its source's totals, whether or not its line is grouped.
            for (DynamicObject subRow : stageEntry) {
                String stageSourceId = subRow.getString("stagesourceid");
                if (StringUtils.isBlank(stageSourceId)) {
                    continue;
                }

                // 已分配阶梯内分子
                BigDecimal assignedStageNumerator = subRow.getBigDecimal("assignedstagenumerator");
                // `computeIfAbsent` starts each source at zero before adding. For example, links
                // carrying 3 and 4 give a total of 7.
                BigDecimal sumStageNumerator = stageNumeratorMap.computeIfAbsent(stageSourceId, v -> BigDecimal.ZERO);
                sumStageNumerator = sumStageNumerator.add(assignedStageNumerator);
                stageNumeratorMap.put(stageSourceId, sumStageNumerator);

                // 已分配阶梯内固定报废
                BigDecimal assginedStageFixScrap = subRow.getBigDecimal("assginedstagefixscrap");
                BigDecimal sumAssginedStageFixScrap = stageFixScrapMap.computeIfAbsent(stageSourceId, v -> BigDecimal.ZERO);
                sumAssginedStageFixScrap = sumAssginedStageFixScrap.add(assginedStageFixScrap);
                stageFixScrapMap.put(stageSourceId, sumAssginedStageFixScrap);
            }
        }

        // Third pass: to-be-assigned values for each line's stages, depending on whether the line
        // is grouped and linked.
        for (DynamicObject row : groupEntry) {
            // 分组id
            String groupId = row.getString("groupid");
            DynamicObjectCollection stageEntry = row.getDynamicObjectCollection("stageentity");

            // 未分组
            if (StringUtils.isBlank(groupId)) {
                // Stages of ungrouped lines have nothing shared, so their whole numerator and
                // fixed scrap remain to be assigned.
                for (DynamicObject subRow : stageEntry) {
                    subRow.set("assignstagenumerator", subRow.getBigDecimal("stagenumerator"));
                    subRow.set("assginstagefixscrap", subRow.getBigDecimal("stagefixscrap"));
                }
                continue;
            }

            for (DynamicObject subRow : stageEntry) {
                String stageSourceId = subRow.getString("stagesourceid");
                // A linked stage takes from its source and has nothing left to assign itself, so
                // both values are set to zero.
                if (StringUtils.isNotBlank(stageSourceId)) {
                    subRow.set("assignstagenumerator", BigDecimal.ZERO);
                    subRow.set("assginstagefixscrap", BigDecimal.ZERO);
                    continue;
                }

                // An unlinked stage in a group is a source. Its own primary key is the key under
                // which allocated stages added their amounts.
                String subRowId = subRow.getPkValue().toString();
                // 已分配分子合计
                BigDecimal sumStageNumerator = stageNumeratorMap.getOrDefault(subRowId, BigDecimal.ZERO);
                BigDecimal stageNumerator = subRow.getBigDecimal("stagenumerator");
                // 待分配分子
                BigDecimal assignStageNumerator = stageNumerator.subtract(sumStageNumerator);
                // Remaining numerator = own numerator minus the total allocated. For example, 10 −
                // (3 + 4) = 3. With no allocations, the total is zero and the full value remains.
                subRow.set("assignstagenumerator", assignStageNumerator);

                // 阶梯内固定报废
                BigDecimal sumStageFixScrap = stageFixScrapMap.getOrDefault(subRowId, BigDecimal.ZERO);
                BigDecimal stageFixScrap = subRow.getBigDecimal("stagefixscrap");
                // 待分配阶梯内固定报废
                BigDecimal assginStageFixScrap = stageFixScrap.subtract(sumStageFixScrap);
                subRow.set("assginstagefixscrap", assginStageFixScrap);
            }
        }
    }

    /**
     * 填充分组单位相关字段，转换用量精度
     *
     * @param dataEntity 数据实体
     */
    private void fillGroupEntityUnitAndFormatQty(DynamicObject dataEntity) {
        // Three passes: set the unit and round the quantities, sum the allocations per group, then
        // set each line's remaining numerator and rate.
        DynamicObjectCollection groupEntity = dataEntity.getDynamicObjectCollection("groupentity");
        for (DynamicObject groupRow : groupEntity) {
            // 物料信息
            DynamicObject entryMaterial = groupRow.getDynamicObject("entrymaterial");
            DynamicObject baseUnit = null;
            if (entryMaterial != null) {
                // 物料的基本单位
                baseUnit = entryMaterial.getDynamicObject("baseunit");
            }

            String prodType = groupRow.getString("prodtype");

            // Lines other than type "C" always take their material's base unit, or null without a
            // material. Type "C" lines keep the unit the user chose.
            if (!"C".equals(prodType)) {
                // 填充单位
                groupRow.set("entryunit", baseUnit);
            }

            // Without a unit, the rounding method falls back to "1" and precision to 4. Since "1"
            // is neither "2" nor "3", `formatQty` then rounds half-up to four places.
            DynamicObject entryUnit = groupRow.getDynamicObject("entryunit");
            // 分录数量精度法
            String precisionAccount = "1";
            // 分录数量精度
            int precision = 4;
            if (entryUnit != null) {
                precisionAccount = entryUnit.getString("precisionaccount");
                precision = entryUnit.getInt("precision");
            }

            // 进行分录数量精度修正
            BigDecimal formatEntryQtyNumerator = formatQty(groupRow, "entryqtynumerator", precisionAccount, precision);
            // Each rounded value is written back, so the sums and differences below use the
            // rounded numbers.
            groupRow.set("entryqtynumerator", formatEntryQtyNumerator);

            // 进行分录数量精度修正
            BigDecimal formatEntryQtyDenominator = formatQty(groupRow, "entryqtydenominator", precisionAccount, precision);
            groupRow.set("entryqtydenominator", formatEntryQtyDenominator);

            // 进行分录数量精度修正
            BigDecimal formatQtyNumerator = formatQty(groupRow, "qtynumerator", precisionAccount, precision);
            groupRow.set("qtynumerator", formatQtyNumerator);
            // 待分配分母=列表中分母
            groupRow.set("assigndenominator", formatEntryQtyDenominator);
            // 分配后分母=列表中分母
            groupRow.set("qtydenominator", formatEntryQtyDenominator);

            // 进行分录数量精度修正
            BigDecimal formatFixScrap = formatQty(groupRow, "fixscrap", precisionAccount, precision);
            groupRow.set("fixscrap", formatFixScrap);

            // 分录数量精度修正
            BigDecimal formatAssignRate = formatQty(groupRow, "assignrate", precisionAccount, precision);
            groupRow.set("assignrate", formatAssignRate);
        }

        // The second map holds the sums of `assignrate` per group.
        Map<String, BigDecimal> groupQtyNumeratorMap = new HashMap<>(groupEntity.size());
        Map<String, BigDecimal> groupAssignRateMap = new HashMap<>(groupEntity.size());
        for (DynamicObject groupRow : groupEntity) {
            // 分组id
            String groupId = groupRow.getString("groupid");
            if (StringUtils.isBlank(groupId)) {
                continue;
            }

            // Every grouped line adds to the sums, including the group's zero-process source line.
            // Its `qtynumerator` is therefore part of the total it is later compared with.
            BigDecimal qtyNumerator = groupRow.getBigDecimal("qtynumerator");
            BigDecimal sumQtyNumerator = groupQtyNumeratorMap.computeIfAbsent(groupId, v -> BigDecimal.ZERO);
            sumQtyNumerator = sumQtyNumerator.add(qtyNumerator);
            groupQtyNumeratorMap.put(groupId, sumQtyNumerator);

            // These totals are what `tobeassignrate` is later calculated from on the source line.
            BigDecimal assignRate = groupRow.getBigDecimal("assignrate");
            BigDecimal sumAssignRate = groupAssignRateMap.computeIfAbsent(groupId, v -> BigDecimal.ZERO);
            sumAssignRate = sumAssignRate.add(assignRate);
            groupAssignRateMap.put(groupId, sumAssignRate);
        }

        // Blank group ids never appear in the sum maps, so they get their own rule below.
        for (DynamicObject groupRow : groupEntity) {
            // 分组id
            String groupId = groupRow.getString("groupid");
            // An ungrouped line allocates to no one, so its whole entry numerator and fixed scrap
            // remain.
            if (StringUtils.isBlank(groupId)) {
                // 未分组，待分配分子=列表中的数量分子
                groupRow.set("assignnumerator", groupRow.getBigDecimal("entryqtynumerator"));

                // 待分配率=固定报废
                groupRow.set("tobeassignrate", groupRow.getBigDecimal("fixscrap"));
                continue;
            }

            // Grouped lines with a process number are allocated lines and have nothing left to
            // assign.
            int entryProNo = groupRow.getInt("entryprono");
            if (entryProNo != 0) {
                // 工序号不为零，待分配分子=0
                groupRow.set("assignnumerator", BigDecimal.ZERO);
                // 待分配率为零
                groupRow.set("tobeassignrate", BigDecimal.ZERO);
                continue;
            }

            BigDecimal entryQtyNumerator = groupRow.getBigDecimal("entryqtynumerator");
            BigDecimal sumQtyNumerator = groupQtyNumeratorMap.getOrDefault(groupId, BigDecimal.ZERO);
            // Remaining = entry numerator minus every grouped line's `qtynumerator`. For example,
            // 10 − (0 + 4 + 3) = 3.
            BigDecimal assignNumerator = entryQtyNumerator.subtract(sumQtyNumerator);
            groupRow.set("assignnumerator", assignNumerator);

            BigDecimal fixScrap = groupRow.getBigDecimal("fixscrap");
            // The earlier pass added every non-blank group id to this map, so the total for this
            // group is present.
            BigDecimal sumAssignRate = groupAssignRateMap.get(groupId);
            // Remaining rate = fixed scrap minus the summed allocation rates. For example, 1 −
            // (0.3 + 0.5) = 0.2.
            BigDecimal tobeAssignRate = fixScrap.subtract(sumAssignRate);
            groupRow.set("tobeassignrate", tobeAssignRate);
        }
    }

    /**
     * 填充生产单位相关字段，转换生产用量精度
     *
     * @param dataEntity 数据实体
     * @param baseUnit   基本单位
     */
    private void fillProcessUnitAndFormatQty(DynamicObject dataEntity, DynamicObject baseUnit) {
        // Rounds each process row's quantities using its units and fills any missing base or
        // production unit from the formula's base unit.
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        for (DynamicObject row : entryEntity) {
            DynamicObject proBaseUnit = row.getDynamicObject("probaseunit");
            // The precision for the standard quantity comes from the row's base unit. When that is
            // empty, the formula's base unit is both stored and used.
            if (proBaseUnit == null) {
                // 生产基本单位字段赋产品配方的基本单位
                row.set("probaseunit", baseUnit);
                proBaseUnit = baseUnit;
            }

            // 数量精度法
            String precisionAccount = proBaseUnit.getString("precisionaccount");
            // 数量精度
            int precision = proBaseUnit.getInt("precision");

            // 进行标准产量精度修正
            BigDecimal formatProBaseQty = this.formatQty(row, "probaseqty", precisionAccount, precision);
            // 用量为零，修正为1
            formatProBaseQty = BigDecimal.ZERO.compareTo(formatProBaseQty) == 0 ? BigDecimal.ONE : formatProBaseQty;
            // A standard quantity that rounds to zero, including a null value, is stored as 1. For
            // example, 0.0004 at precision 2 with rounding "1" gives 0.00 and is then stored as 1.
            row.set("probaseqty", formatProBaseQty);

            // 生产单位
            DynamicObject proUnit = row.getDynamicObject("prounit");
            BigDecimal formatCount;
            // The count uses the production unit's own precision when one is set. Otherwise the
            // base unit is stored as the production unit and its precision is used.
            if (proUnit != null) {
                // 如果指定了生产单位，再取得生产单位的精度进行数量精度修正
                String proPrecisionAccount = proUnit.getString("precisionaccount");
                int proPrecision = proUnit.getInt("precision");
                formatCount = this.formatQty(row, "count", proPrecisionAccount, proPrecision);
            } else {
                row.set("prounit", baseUnit);
                formatCount = this.formatQty(row, "count", precisionAccount, precision);
            }
            // 生产用量为零，修正为1
            formatCount = BigDecimal.ZERO.compareTo(formatCount) == 0 ? BigDecimal.ONE : formatCount;
            // A count that rounds to zero is stored as 1, the same as the standard quantity.
            row.set("count", formatCount);

            // 生产资源生产数量分录
            DynamicObjectCollection activeEntity = row.getDynamicObjectCollection("activeentity");
            // Activity rows are rounded only when an activity is chosen and that activity has a
            // unit. Other rows keep their raw quantity.
            for (DynamicObject activeRow : activeEntity) {
                DynamicObject processActive = activeRow.getDynamicObject("activenum");
                if (processActive == null) {
                    // 未选择活动，未初始化
                    continue;
                }

                DynamicObject unit = processActive.getDynamicObject("unit");
                if (unit == null) {
                    continue;
                }

                // 数量精度法
                String activePrecisionAccount = unit.getString("precisionaccount");
                // 数量精度
                int activePrecision = unit.getInt("precision");

                // 单位
                DynamicObject activeUnit = activeRow.getDynamicObject("activeunit");
                // The row's unit defaults to the activity's unit. Rounding below uses the
                // activity unit's precision.
                if (activeUnit == null) {
                    activeRow.set("activeunit", unit);
                }

                // 格式化基本用量
                BigDecimal formatQty = this.formatQty(activeRow, "basicqty", activePrecisionAccount, activePrecision);
                // `basicqty` is rounded with the activity unit's method and precision.
                activeRow.set("basicqty", formatQty);
            }
        }
    }

    /**
     * 格式化数量
     *
     * @param obj              数据对象
     * @param qtyField         数量字段名
     * @param precisionAccount 数量精度法
     * @param precision        数量精度
     * @return 按精度修正后的数量
     */
    private BigDecimal formatQty(DynamicObject obj, String qtyField, String precisionAccount, int precision) {
        // 进行数量精度修正
        BigDecimal qty = obj.getBigDecimal(qtyField);
        // A missing quantity is treated as zero, so every caller gets back a value with the
        // requested scale.
        qty = qty == null ? BigDecimal.ZERO : qty;
        RoundingMode roundMode = RoundingMode.HALF_UP;
        // "2" rounds toward zero and "3" rounds away from zero. Any other method, including blank,
        // rounds half-up. For example, at precision 2, 1.231 gives 1.23 with "2", 1.24 with "3"
        // and 1.23 half-up.
        if ("2".equals(precisionAccount)) {
            // 舍位法
            roundMode = RoundingMode.DOWN;
        } else if ("3".equals(precisionAccount)) {
            // 进位法
            roundMode = RoundingMode.UP;
        }

        // `setScale` also pads shorter values with zeros. For example, 5 at precision 3 becomes
        // 5.000.
        return qty.setScale(precision, roundMode);
    }
}
