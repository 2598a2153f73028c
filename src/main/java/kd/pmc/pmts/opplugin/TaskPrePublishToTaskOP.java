/*
 * Applies the rows of a task-publish approval bill to its task-release bills (pmts_task_pre) and
 * then to the task bills (pmts_task) those releases came from. endOperationTransaction sorts each
 * approval row by operation type (A insert, B update, C delete) and by resource kind (person or
 * equipment) into instance lists. dealTaskPre marks the matching release rows as published and
 * fills the insert maps, delete maps and update tables with the changes for the task bills.
 * dealTask then reads those maps to change the task entries, checks each task for overlapping
 * resource times and saves. The maps are filled only by dealTaskPre, so the two steps must run in
 * that order.
 */
package kd.pmc.pmts.opplugin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.business.helper.TaskPreHelper;

/**
 * 任务下达审批单到任务单
 **/
public class TaskPrePublishToTaskOP extends AbstractOperationServicePlugIn {

	/**
	 * Used only by checkBillOverLap to log the data behind a detected time overlap.
	 */
	private static Log logger = LogFactory.getLog(TaskPrePublishToTaskOP.class);
	/**
	 * INDENT_OUTPUT pretty-prints the JSON dumps written to the log when overlaps are found.
	 */
	private static final ObjectMapper objectMapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

	/**
	 * Current user, set at the start of endOperationTransaction; it is compared with each row's
	 * operator and written as the publish user.
	 */
	private DynamicObject opUser;
	/**
	 * Taken once when the plugin instance is created, so every row published by this instance gets
	 * the same publish time.
	 */
	private Date now = new Date();

	/**
	 * Approval rows grouped by operation type (insert, update, delete) and resource kind (person
	 * or equipment). addList fills them and the dealInsertEntrys, dealUpdateEntrys and
	 * dealDeleteEntrys passes read them.
	 */
	private List<DynamicObject> personInsertList = new ArrayList<>(10);
	private List<DynamicObject> equipInsertList = new ArrayList<>(10);
	private List<DynamicObject> personUpdateList = new ArrayList<>(10);
	private List<DynamicObject> equipUpdateList = new ArrayList<>(10);
	private List<DynamicObject> personDeleteList = new ArrayList<>(10);
	private List<DynamicObject> equipDeleteList = new ArrayList<>(10);
	/**
	 * Person fields copied from a newly published release row into the insert map, and from there
	 * into the new task entry.
	 */
	private List<String> insertPersonFiledsList =
			Lists.newArrayList("hstype", "hsusersys", "manresourcegroup", "demandperson", "demandbegdate",
					"demandendate");

	/**
	 * Equipment fields copied the same way for new equipment entries.
	 */
	private List<String> insertEquipFiledsList =
			Lists.newArrayList("equipmentnum", "demandqty", "demandbegindate", "demandenddate");

	/**
	 * Key is the task id (the release bill's srcid). Each value map holds "entryId", the generated
	 * task entry id, plus the insert fields. dealTaskPersonEntry turns each map into a new task
	 * entry.
	 */
	private Map<Long, List<Map<String, Object>>> prePersonInsertMap = new HashMap<>(16);

	private Map<Long, List<Map<String, Object>>> preEquipInsertMap = new HashMap<>(16);

	/**
	 * Key is the task id; the value is the set of task entry ids (the release rows' srcentryid) to
	 * remove from that task.
	 */
	private Map<Long, Set<Long>> prePersonDeleteMap = new HashMap<>(10);

	private Map<Long, Set<Long>> preEquipDeleteMap = new HashMap<>(10);

	/**
	 * Row key is the task id and column key is the task entry id. The cell holds field values
	 * taken from a pending release row, which dealTaskEquipEntry and dealTaskPersonEntry copy onto
	 * the existing task entry.
	 */
	private Table<Long, Long, Map<String, Object>> preEquipUpdateTable = HashBasedTable.create();

	private Table<Long, Long, Map<String, Object>> prePersonUpdateTable = HashBasedTable.create();

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
	}

	/**
	 * Collects the release bill ids (taskid) and task ids (sourcetaskid) of every approval row,
	 * whatever its operation type. It then processes the releases first and the tasks second.
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] entities = e.getDataEntities();
		opUser = TaskPreHelper.getCurrentUser();
		Set<Long> taskPreIdSet = new HashSet<>(10);
		Set<Long> srcTaskIdSet = new HashSet<>(10);
		for (DynamicObject entity : entities) {
			DynamicObjectCollection entrys = entity.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entrys) {
				String optype = entry.getString("optype");
				Long taskid = entry.getLong("taskid");
				Long sourcetaskid = entry.getLong("sourcetaskid");
				taskPreIdSet.add(taskid);
				srcTaskIdSet.add(sourcetaskid);
				String resourcetype = entry.getString("resourcetype");
				// Rows whose optype is not A, B or C are not queued, but their ids were already
				// added above, so their bills are still loaded and saved.
				switch (optype) {
					case "A":
						addList(resourcetype, personInsertList, equipInsertList, entry);
						break;
					case "B":
						addList(resourcetype, personUpdateList, equipUpdateList, entry);
						break;
					case "C":
						addList(resourcetype, personDeleteList, equipDeleteList, entry);
						break;
					default:
						break;
				}
			}
		}
		// 处理task_pre 信息
		List<DynamicObject> taskPreList = queryTaskPreInfo(taskPreIdSet);
		// Fills prePersonInsertMap, preEquipDeleteMap and the other pending maps. dealTask below
		// depends on them, so this call must come first.
		dealTaskPre(taskPreList);
		// 处理task 信息
		List<DynamicObject> taskList = queryTaskInfo(srcTaskIdSet);
		dealTask(taskList);

	}

	/**
	 * Resource type A or C goes to the person list and D to the equipment list. Any other value,
	 * including null, is dropped.
	 */
	private void addList(String sourceType, List<DynamicObject> personList, List<DynamicObject> equipList,
			DynamicObject entry) {
		if (StringUtils.equals(sourceType, "A") || StringUtils.equals(sourceType, "C")) {
			personList.add(entry);
		} else if (StringUtils.equals(sourceType, "D")) {
			equipList.add(entry);
		}
	}

	/**
	 * For each task it removes, updates and then appends person and equipment entries using the
	 * maps filled by dealTaskPre. Only the three demand fields are overwritten on existing
	 * entries.
	 */
	private void dealTask(List<DynamicObject> taskList) {
		for (DynamicObject task : taskList) {
			DynamicObjectCollection personEntrys = task.getDynamicObjectCollection("hmresourcesentity");
			Set<String> updatePersonFiledEntity = new HashSet<>(16);
			updatePersonFiledEntity.add("demandperson");
			updatePersonFiledEntity.add("demandbegdate");
			updatePersonFiledEntity.add("demandendate");
			dealTaskPersonEntry(task, personEntrys, updatePersonFiledEntity);

			DynamicObjectCollection equipEntrys = task.getDynamicObjectCollection("equipmententry");
			Set<String> updateEquipFiledEntity = new HashSet<>(16);
			updateEquipFiledEntity.add("demandqty");
			updateEquipFiledEntity.add("demandbegindate");
			updateEquipFiledEntity.add("demandenddate");
			dealTaskEquipEntry(task, equipEntrys, updateEquipFiledEntity);
		}
		// Every task is checked before any is saved, so one overlapping task stops the save of the
		// whole list.
		checkBillOverLap(taskList);
		SaveServiceHelper.save(taskList.toArray(new DynamicObject[0]));
	}

	/**
	 * For each task, TaskPreHelper splits the entries into user, resource-group and equipment data
	 * and looks for overlapping time ranges in each. A non-empty error text sets that category's
	 * flag, and any flag throws KDBizException naming the task's number and name.
	 */
	private void checkBillOverLap(List<DynamicObject> taskList) {
		if (null != taskList) {
			for (DynamicObject taskBill : taskList) {
				TaskPreHelper taskPreHelper = new TaskPreHelper();
				Map<Integer, Map<String, Object>> userDataMap = new HashMap<>(16);
				Map<Integer, Map<String, Object>> groupDataMap = new HashMap<>(16);
				Map<Integer, Map<String, Object>> equipDataMap = new HashMap<>(16);
				taskPreHelper.collectDataMap(taskBill, userDataMap, groupDataMap, equipDataMap);
				boolean userDataFlag = false;
				// An empty map means the task has no entries of that kind, so the overlap search
				// is skipped.
				if (!userDataMap.isEmpty()) {
					Map<Long, List<Set<Integer>>> groupedIntersections =
							taskPreHelper.findGroupedIntersectionsByPerson(userDataMap);
					String errorInfo = taskPreHelper.getErrorInfo(groupedIntersections, null, null);
					if (!errorInfo.isEmpty()) {
						// 任务下达中，人力资源信息，存在时间重合的人员。
						try {
							// If JSON serialisation fails, the logging is skipped silently, but
							// the overlap flag below is still set.
							logger.info("kd.pmc.pmts.opplugin.TaskPrePublishToTaskOP.checkBillOverLap user userDataMap：" + objectMapper.writeValueAsString(userDataMap));
							logger.info("kd.pmc.pmts.opplugin.TaskPrePublishToTaskOP.checkBillOverLap user groupedIntersections：" + objectMapper.writeValueAsString(groupedIntersections));
							logger.info("kd.pmc.pmts.opplugin.TaskPrePublishToTaskOP.checkBillOverLap user errorInfo：" + errorInfo);
						} catch (JsonProcessingException e) {

						}
						userDataFlag = true;
					}
				}
				boolean groupDataFlag = false;
				if (!groupDataMap.isEmpty()) {
					Map<Long, List<Set<Integer>>> groupedIntersections =
							taskPreHelper.findGroupedIntersectionsByPerson(groupDataMap);
					String errorInfo = taskPreHelper.getErrorInfo(groupedIntersections, null, null);
					if (!errorInfo.isEmpty()) {
						// 任务下达中，人力资源信息，存在时间重合的人力资源组。
						try {
							logger.info("kd.pmc.pmts.opplugin.TaskPrePublishToTaskOP.checkBillOverLap group groupDataMap：" + objectMapper.writeValueAsString(groupDataMap));
							logger.info("kd.pmc.pmts.opplugin.TaskPrePublishToTaskOP.checkBillOverLap group groupedIntersections：" + objectMapper.writeValueAsString(groupedIntersections));
							logger.info("kd.pmc.pmts.opplugin.TaskPrePublishToTaskOP.checkBillOverLap group errorInfo：" + errorInfo);
						} catch (JsonProcessingException e) {

						}
						groupDataFlag = true;
					}
				}
				boolean equipDataFlag = false;
				if (!equipDataMap.isEmpty()) {
					Map<Long, List<Set<Integer>>> groupedIntersections =
							taskPreHelper.findGroupedIntersectionsByPerson(equipDataMap);
					String errorInfo = taskPreHelper.getErrorInfo(groupedIntersections, null, null);
					if (!errorInfo.isEmpty()) {
						// 任务下达中，设备信息，存在时间重合的设备。
						try {
							logger.info("kd.pmc.pmts.opplugin.TaskPrePublishToTaskOP.checkBillOverLap equip equipDataMap：" + objectMapper.writeValueAsString(equipDataMap));
							logger.info("kd.pmc.pmts.opplugin.TaskPrePublishToTaskOP.checkBillOverLap equip groupedIntersections：" + objectMapper.writeValueAsString(groupedIntersections));
							logger.info("kd.pmc.pmts.opplugin.TaskPrePublishToTaskOP.checkBillOverLap equip errorInfo：" + errorInfo);
						} catch (JsonProcessingException e) {

						}
						equipDataFlag = true;
					}
				}
				// The exception is raised on the first task that has an overlap in any category;
				// tasks after it are not checked.
				if (userDataFlag || groupDataFlag || equipDataFlag) {
					String errorInfo =
							String.format(ResManager.loadKDString("%1$s(%2$s)中存在时间重合的资源。", "TaskPrePublishToTaskOP_0",
									"mmc-fmm-opplugin"), taskBill.getString("number"), taskBill.getString("name"));
					throw new KDBizException(errorInfo);
				}
			}
		}
	}

	/**
	 * Uses the task id to look up the pending equipment changes. Entries listed in
	 * preEquipDeleteMap are removed, and other entries found in preEquipUpdateTable get the update
	 * fields copied onto them. Then one new entry is appended for each insert map.
	 */
	private void dealTaskEquipEntry(DynamicObject task, DynamicObjectCollection equipEntrys,
			Set<String> updateEquipFiledEntity) {
		Long taskId = task.getLong("id");
		Set<Long> deleteEntryIds = preEquipDeleteMap.get(taskId);
		Set<DynamicObject> deleteEquipEntrys = new HashSet<>(16);
		for (DynamicObject equipEntry : equipEntrys) {
			Long entryId = equipEntry.getLong("id");
			// Deletion is checked before update, so an entry that is both deleted and updated is
			// only deleted.
			if (null != deleteEntryIds && deleteEntryIds.contains(entryId)) {
				deleteEquipEntrys.add(equipEntry);
			} else {
				Map<String, Object> updateMap = preEquipUpdateTable.get(taskId, entryId);
				if (null != updateMap) {
					for (String s : updateEquipFiledEntity) {
						equipEntry.set(s, updateMap.get(s));
					}
				}
			}
		}
		// Matching entries are collected first and removed after the loop, so the collection is
		// not changed while it is being iterated.
		if (!CollectionUtils.isEmpty(deleteEquipEntrys)) {
			equipEntrys.removeAll(deleteEquipEntrys);
		}
		// Each new entry takes the id generated in dealInsertEntrys. That id was also written into
		// the release row's srcentryid, so later updates and deletes can find this entry.
		List<Map<String, Object>> insertMapList = preEquipInsertMap.get(taskId);
		if (!CollectionUtils.isEmpty(insertMapList)) {
			for (Map<String, Object> map : insertMapList) {
				DynamicObject addNew = equipEntrys.addNew();
				// 处理主键id
				addNew.set("id", map.get("entryId"));
				// 处理其他字段
				for (String s : insertEquipFiledsList) {
					addNew.set(s, map.get(s));
				}
			}
		}
	}

	/**
	 * The person version of dealTaskEquipEntry: it removes entries listed in prePersonDeleteMap,
	 * copies changes from prePersonUpdateTable, then appends the entries queued in
	 * prePersonInsertMap.
	 */
	private void dealTaskPersonEntry(DynamicObject task, DynamicObjectCollection personEntrys,
			Set<String> updatePersonFiledEntity) {
		Long taskId = task.getLong("id");
		Set<Long> deleteEntryIds = prePersonDeleteMap.get(taskId);
		Set<DynamicObject> deletePersonEntrys = new HashSet<>(16);
		for (DynamicObject personEntry : personEntrys) {
			Long entryId = personEntry.getLong("id");
			if (null != deleteEntryIds && deleteEntryIds.contains(entryId)) {
				deletePersonEntrys.add(personEntry);
			} else {
				Map<String, Object> updateMap = prePersonUpdateTable.get(taskId, entryId);
				if (null != updateMap) {
					for (String s : updatePersonFiledEntity) {
						personEntry.set(s, updateMap.get(s));
					}
				}
			}
		}
		if (!CollectionUtils.isEmpty(deletePersonEntrys)) {
			personEntrys.removeAll(deletePersonEntrys);
		}
		List<Map<String, Object>> insertMapList = prePersonInsertMap.get(taskId);
		if (!CollectionUtils.isEmpty(insertMapList)) {
			for (Map<String, Object> map : insertMapList) {
				DynamicObject addNew = personEntrys.addNew();
				// 处理主键id
				addNew.set("id", map.get("entryId"));
				// 处理其他字段
				for (String s : insertPersonFiledsList) {
					addNew.set(s, map.get(s));
				}
			}
		}
	}

	/**
	 * Runs the insert, delete and update passes on one release bill's person rows. All three add
	 * to one removal set, and the rows are removed only at the end, so every pass still sees the
	 * full row list.
	 */
	private void dealTaskPrePersonEntry(DynamicObject taskPreBill, DynamicObjectCollection personEntrys,
			List<Long> personPkValues) {
		// 存储需要删除的行
		Set<DynamicObject> personRemoveEntrys = new HashSet<>(16);
		// 处理新增明细数据
		Map<String, Object> insertParamMap = new HashMap<>(16);
		// hstype chooses which field identifies the resource: A uses hsusersys and C uses
		// manresourcegroup. The equipment call passes no such key.
		insertParamMap.put("sourcetypeFileds", "hstype");
		dealInsertEntrys(taskPreBill, personEntrys, personInsertList, prePersonInsertMap, personPkValues,
				insertPersonFiledsList, "pssrcentryid", "publishtype", "opuser",
				"publishtime", "publishuser", insertParamMap, personRemoveEntrys);
		// 处理删除明细信息
		dealDeleteEntrys(taskPreBill, personEntrys, personDeleteList, prePersonDeleteMap, "pssrcentryid",
				"publishtype", personRemoveEntrys);
		// 处理修改明细数据
		// 需要修改的任务下达单字段
		Set<String> updatePrePersonFiledEntity = new HashSet<>(16);
		updatePrePersonFiledEntity.add("demandperson");
		updatePrePersonFiledEntity.add("demandbegdate");
		updatePrePersonFiledEntity.add("demandendate");
		updatePrePersonFiledEntity.add("optype");
		updatePrePersonFiledEntity.add("optime");
		updatePrePersonFiledEntity.add("opuser");
		// 需要修改的任务单字段
		Set<String> updatePersonFiledEntity = new HashSet<>(16);
		updatePersonFiledEntity.add("demandperson");
		updatePersonFiledEntity.add("demandbegdate");
		updatePersonFiledEntity.add("demandendate");
		// The first set lists the release-row fields copied from the pending row onto the
		// published row. The second set lists the task fields written to the update table.
		dealUpdateEntrys(taskPreBill, personEntrys, personUpdateList, prePersonUpdateTable, "pssrcentryid",
				"publishtype", "opuser", "publishtime", "publishuser", personRemoveEntrys,
				updatePrePersonFiledEntity, updatePersonFiledEntity);
		// 删除所有待删除的
		if (!CollectionUtils.isEmpty(personRemoveEntrys)) {
			// This also drops other users' pending rows that the insert pass found to clash.
			personEntrys.removeAll(personRemoveEntrys);
		}
	}

	/**
	 * Publishes pending new rows of one release bill. A row is taken only if it is listed in
	 * insertList as "releaseId-entryId", has publishtype A, has no srcentryid yet and belongs to
	 * the current user. It then becomes B, gets the next generated task entry id, and is queued in
	 * preInsertMap under the bill's srcid. A second pass drops other users' pending rows for the
	 * same resource.
	 */
	private void dealInsertEntrys(DynamicObject taskPreBill, DynamicObjectCollection entrys,
			List<DynamicObject> insertList, Map<Long, List<Map<String, Object>>> preInsertMap, List<Long> pkValues,
			List<String> insertPersonFiledsList, String pssrcentryid, String publishtypename, String opUserName,
			String publishtimename, String publishusername, Map<String, Object> insertParamMap,
			Set<DynamicObject> personRemoveEntrys) {
		// Keys look like "taskid-tasksourceentryid". For example, release 100 with row 7 gives
		// "100-7", and this is compared below with the bill id and the row id.
		Set<String> sourceEntryInfo = sourceEntryInfoToTaskPreEntryInfo(insertList);
		Long taskId = taskPreBill.getLong("id");
		Long srcid = taskPreBill.getLong("srcid");
		//处理数据信息
		Map<String, Long> compareMap = new HashMap<>(16);
		String sourcetypeFileds = (String) insertParamMap.get("sourcetypeFileds");
		// 处理选择的下达的新增信息
		for (DynamicObject personEntry : entrys) {
			Long entryId = personEntry.getLong("id");
			// 找到需要处理的项
			if (sourceEntryInfo.contains(taskId + "-" + entryId)) {
				String publishtype = personEntry.getString(publishtypename);
				Long srcentryid = personEntry.getLong(pssrcentryid);
				Long opUserId = TaskPreHelper.getIdFromDynamicObject(personEntry, opUserName);
				// A srcentryid of 0 means the row is not yet linked to a task entry. That is what
				// separates an insert from an update or delete, which both need a non-zero
				// srcentryid.
				if (StringUtils.equals("A", publishtype) && srcentryid.equals(0L) && opUserId.equals(
						opUser.getLong("id"))) {
					// 进行处理
					personEntry.set(publishtimename, now);
					personEntry.set(publishtypename, "B");
					personEntry.set(publishusername, opUser);
					// Ids are taken from the front of a pool shared by all bills. For example,
					// with the pool [p1, p2], the first published row gets p1 and the pool becomes
					// [p2]. The pool holds as many ids as there are insert rows.
					Long pkValue = pkValues.get(0);
					personEntry.set(pssrcentryid, pkValue);
					// 已使用的pkValue移除
					pkValues.remove(pkValue);
					// The key is srcid, the task the release came from, because dealTask looks up
					// the map by task.getLong("id").
					List<Map<String, Object>> insertMaps = preInsertMap.computeIfAbsent(srcid, k -> new ArrayList<>(10));
					Map<String, Object> insertInfoMap = new HashMap<>(16);
					// 处理需要插入的信息
					insertInfoMap.put("entryId", pkValue);
					for (String s : insertPersonFiledsList) {
						insertInfoMap.put(s, personEntry.get(s));
					}
					insertMaps.add(insertInfoMap);
					Long sourceId = 0L;
					String sourceFileds = "equipmentnum";
					String sourceType = "D";
					// With no type field, the key stays "D" plus equipmentnum. A person row whose
					// hstype is neither A nor C also keeps equipmentnum as the lookup field.
					if (StringUtils.isNotBlank(sourcetypeFileds)) {
						sourceType = personEntry.getString(sourcetypeFileds);
						// 根据不同类型进行处理
						switch (sourceType) {
							case "A":
								sourceFileds = "hsusersys";
								break;
							case "C":
								sourceFileds = "manresourcegroup";
								break;
							default:
								break;
						}
					}
					DynamicObject sourceDyn = personEntry.getDynamicObject(sourceFileds);
					if (null != sourceDyn) {
						sourceId = sourceDyn.getLong("id");
					}
					// The resource key is type plus id. For example, hstype A with hsusersys id
					// 5001 gives "A-5001". A row with no resource object gets id 0, for example
					// "A-0".
					String resourceKey = sourceType + "-" + sourceId;
					compareMap.put(resourceKey, opUserId);
				}
			}
		}

		// 获取非操作人员，新增数据，进行比较
		for (DynamicObject personEntry : entrys) {
			String publishtype = personEntry.getString(publishtypename);
			// Rows just published are now B, so this loop only looks at rows that are still
			// pending.
			if ("A".equals(publishtype)) {
				String sourceFileds = "equipmentnum";
				String sourceType = "D";
				if (StringUtils.isNotBlank(sourcetypeFileds)) {
					sourceType = personEntry.getString(sourcetypeFileds);
					// 根据不同类型进行处理
					switch (sourceType) {
						case "A":
							sourceFileds = "hsusersys";
							break;
						case "C":
							sourceFileds = "manresourcegroup";
							break;
						default:
							break;
					}
				}
				Long sourceId = 0L;
				DynamicObject sourceDyn = personEntry.getDynamicObject(sourceFileds);
				if (null != sourceDyn) {
					sourceId = sourceDyn.getLong("id");
				}
				Long opUserId = TaskPreHelper.getIdFromDynamicObject(personEntry, opUserName);
				String resourceKey = sourceType + "-" + sourceId;
				// A pending row is dropped only when the current user has just published the same
				// resource key and the row belongs to a different operator. For example, user 11
				// publishes "A-5001", so user 12's pending "A-5001" row is removed, while user
				// 11's own unselected row for it is kept.
				if (compareMap.containsKey(resourceKey) && !opUserId.equals(compareMap.get(resourceKey))) {
					personRemoveEntrys.add(personEntry);
				}
			}
		}
	}

	/**
	 * Generates the task entry ids for all inserts up front, then processes every release bill,
	 * saves the bills, and finally runs the sysbillresource operation on them.
	 */
	private void dealTaskPre(List<DynamicObject> taskPreList) {
		TaskPreHelper taskPreHelper = new TaskPreHelper();
		// The pool is sized by the total number of queued insert rows, because dealInsertEntrys
		// uses one id for each row it publishes.
		List<Long> personPkValues = taskPreHelper.genPkValues(personInsertList.size(), "pmts_task", "hmresourcesentity",
				null);
		List<Long> equipPkValues = taskPreHelper.genPkValues(equipInsertList.size(), "pmts_task", "equipmententry",
				null);
		for (DynamicObject taskPreBill : taskPreList) {
			DynamicObjectCollection personEntrys = taskPreBill.getDynamicObjectCollection("hmresourcesentity");
			dealTaskPrePersonEntry(taskPreBill, personEntrys, personPkValues);
			DynamicObjectCollection equipEntrys = taskPreBill.getDynamicObjectCollection("equipmententry");
			dealTaskPreEquipEntry(taskPreBill, equipEntrys, equipPkValues);
		}
		// The release bills are saved before the task bills, so a later overlap exception in
		// dealTask happens after this save.
		SaveServiceHelper.save(taskPreList.toArray(new DynamicObject[0]));

		OperateOption saveOption = TaskPreHelper.getOperateOption();
		OperationServiceHelper.executeOperate("sysbillresource", "pmts_task_pre",
				taskPreList.toArray(new DynamicObject[0]), saveOption);
	}

	private void dealTaskPreEquipEntry(
			DynamicObject taskPreBill, DynamicObjectCollection equipEntrys, List<Long> equipPkValues) {
		Set<DynamicObject> equipRemoveEntrys = new HashSet<>(16);
		Map<String, Object> insertParamMap = new HashMap<>(16);
		// The map is left empty so that dealInsertEntrys identifies every row by equipmentnum
		// under type D. The equipment rows use the field names that end in 1.
		dealInsertEntrys(taskPreBill, equipEntrys, equipInsertList, preEquipInsertMap, equipPkValues,
				insertEquipFiledsList, "eqsrcentryid", "publishtype1", "opuser1",
				"publishtime1", "publishuser1", insertParamMap, equipRemoveEntrys);
		// 处理删除明细
		dealDeleteEntrys(taskPreBill, equipEntrys, equipDeleteList, preEquipDeleteMap, "eqsrcentryid",
				"publishtype1", equipRemoveEntrys);

		// 处理更新明细
		// 需要修改的任务下达单字段
		Set<String> updatePreEquipFiledEntity = new HashSet<>(16);
		updatePreEquipFiledEntity.add("demandqty");
		updatePreEquipFiledEntity.add("demandbegindate");
		updatePreEquipFiledEntity.add("demandenddate");
		updatePreEquipFiledEntity.add("optype1");
		updatePreEquipFiledEntity.add("optime1");
		updatePreEquipFiledEntity.add("opuser1");
		// 需要更新的任务单字段
		Set<String> updateEquipFiledEntity = new HashSet<>(16);
		updateEquipFiledEntity.add("demandqty");
		updateEquipFiledEntity.add("demandbegindate");
		updateEquipFiledEntity.add("demandenddate");
		dealUpdateEntrys(taskPreBill, equipEntrys, equipUpdateList, preEquipUpdateTable, "eqsrcentryid",
				"publishtype1", "opuser1", "publishtime1", "publishuser1", equipRemoveEntrys,
				updatePreEquipFiledEntity, updateEquipFiledEntity);
		// 删除所有待删除的
		if (!CollectionUtils.isEmpty(equipRemoveEntrys)) {
			equipEntrys.removeAll(equipRemoveEntrys);
		}
	}

	/**
	 * Applies pending edits to already published rows. A selected row by the current user with
	 * publishtype A and a non-zero srcentryid is a pending edit. Its task fields are queued in the
	 * update table under (srcid, srcentryid) and the row itself is marked for removal. The
	 * published B row with the same srcentryid then takes over its values.
	 */
	private void dealUpdateEntrys(DynamicObject taskPreBill, DynamicObjectCollection personEntrys,
			List<DynamicObject> personUpdateList, Table<Long, Long, Map<String, Object>> prePersonUpdateTable,
			String pssrcentryid, String publishtypename, String opUserName, String publishtime,
			String publishUserName, Set<DynamicObject> removeEntrys, Set<String> updateTaskPreFiledEntity,
			Set<String> updateTaskFiledEntity) {
		// 先遍历任务明细，找到任务需要更新的数据，并缓存，就任务明细进行修改。然后对任务下达单明细进行修改。
		Set<String> sourceEntryInfo = sourceEntryInfoToTaskPreEntryInfo(personUpdateList);
		Long taskId = taskPreBill.getLong("id");
		Long srcid = taskPreBill.getLong("srcid");
		Map<Long, DynamicObject> preEntryIdAndUpdateEntryInfo = new HashMap<>(16);
		// 先遍历明细，进行数据的处理
		for (DynamicObject personEntry : personEntrys) {
			Long entryId = personEntry.getLong("id");
			// 找到需要处理的项
			if (sourceEntryInfo.contains(taskId + "-" + entryId)) {
				String publishtype = personEntry.getString(publishtypename);
				Long srcentryid = personEntry.getLong(pssrcentryid);
				Long opUserId = TaskPreHelper.getIdFromDynamicObject(personEntry, opUserName);
				if (StringUtils.equals("A", publishtype) && !srcentryid.equals(0L) && opUserId.equals(this.opUser.getLong("id"))) {
					preEntryIdAndUpdateEntryInfo.put(srcentryid, personEntry);
					// 将其进行删除
					removeEntrys.add(personEntry);
					// 更新信息存一下
					Map<String, Object> updateInfoMap = new HashMap<>(16);
					for (String s : updateTaskFiledEntity) {
						updateInfoMap.put(s, personEntry.get(s));
					}
					// If several pending edits share one srcentryid, the table and the map keep
					// only the last one.
					prePersonUpdateTable.put(srcid, srcentryid, updateInfoMap);
				}
			}
		}
		// The second pass matches by srcentryid rather than by row id, because the pending edit
		// and the published row are different rows that point to the same task entry.
		for (DynamicObject personEntry : personEntrys) {
			Long srcEntryId = personEntry.getLong(pssrcentryid);
			String publishtype = personEntry.getString(publishtypename);
			Long srcentryid = personEntry.getLong(pssrcentryid);
			DynamicObject preEntry = preEntryIdAndUpdateEntryInfo.get(srcEntryId);
			if (null != preEntry && StringUtils.equals("B", publishtype) && !srcentryid.equals(0L)) {
				// 进行处理
				personEntry.set(publishtime, now);
				personEntry.set(publishUserName, this.opUser);
				// 设置需要修改的字段
				for (String updateFiled : updateTaskPreFiledEntity) {
					// The copied fields include optype, optime and opuser, so the published row
					// also records who made the edit and when.
					personEntry.set(updateFiled, preEntry.get(updateFiled));
				}
			}
		}
	}

	/**
	 * Handles deletes on one release bill. A pending row with publishtype A and a non-zero
	 * srcentryid marks a published entry for deletion, so every row sharing that srcentryid is
	 * removed. Any other selected row is removed on its own. In both cases the srcentryid is
	 * queued under srcid for removal from the task.
	 */
	private Set<DynamicObject> dealDeleteEntrys(DynamicObject taskPreBill, DynamicObjectCollection personEntrys,
			List<DynamicObject> personDeleteList, Map<Long, Set<Long>> personDeleteMap, String pssrcentryid,
			String publishType, Set<DynamicObject> removeEntrys) {
		Set<String> sourceEntryInfo = sourceEntryInfoToTaskPreEntryInfo(personDeleteList);
		Long taskId = taskPreBill.getLong("id");
		Long srcid = taskPreBill.getLong("srcid");
		Set<Long> preEntryIdSet = new HashSet<>(10);
		// 处理选择的下达的删除信息
		for (DynamicObject personEntry : personEntrys) {
			Long entryId = personEntry.getLong("id");
			// 找到需要处理的项
			if (sourceEntryInfo.contains(taskId + "-" + entryId)) {
				String publishtype = personEntry.getString(publishType);
				Long srcentryid = personEntry.getLong(pssrcentryid);
				// Collected here and removed in the second loop, so the published row and its
				// pending copy go together.
				if (StringUtils.equals("A", publishtype) && !srcentryid.equals(0L)) {
					preEntryIdSet.add(srcentryid);
				} else {
					// This branch also catches new rows that were never published. Their
					// srcentryid of 0 is queued too, and it matches no real task entry id.
					removeEntrys.add(personEntry);
					Set<Long> set = personDeleteMap.computeIfAbsent(srcid, k -> new HashSet<>());
					set.add(srcentryid);
				}
			}
		}
		for (DynamicObject personEntry : personEntrys) {
			Long srcentryid = personEntry.getLong(pssrcentryid);
			if (preEntryIdSet.contains(srcentryid)) {
				removeEntrys.add(personEntry);
				Set<Long> set = personDeleteMap.computeIfAbsent(srcid, k -> new HashSet<>());
				set.add(srcentryid);
			}
		}
		// The callers ignore the returned set and use the one they passed in.
		return removeEntrys;
	}

	/**
	 * Builds the keys that match a release row, as "taskid-tasksourceentryid" from each approval
	 * row. Duplicates collapse, and an empty list gives an empty set.
	 */
	private Set<String> sourceEntryInfoToTaskPreEntryInfo(List<DynamicObject> personDeleteList) {
		Set<String> result = new HashSet<>(10);
		for (DynamicObject sourceEntry : personDeleteList) {
			Long taskid = sourceEntry.getLong("taskid");
			Long tasksourceentryid = sourceEntry.getLong("tasksourceentryid");
			result.add(taskid + "-" + tasksourceentryid);
		}
		return result;
	}

	private boolean addInsertMapInfo(Long taskId, Long entryId, Table<Long, Long, Map<String, Object>> insertMap,
			DynamicObject preSourceEntryDyn, String srcentryidName) {
		boolean isDealFlag = false;
		Map<String, Object> map = insertMap.get(taskId, entryId);
		// 新增单据数据
		if (null != map) {
			// 进行新增数据
			Long srcentryid = (Long) map.get("srcentryid");
			preSourceEntryDyn.set(srcentryidName, srcentryid);
			map.put("preEntryDyn", preSourceEntryDyn);
			isDealFlag = true;
		}
		return isDealFlag;
	}

	/**
	 * @param personInsertList 需要打包的list
	 * @param insertTable      待打包的数据表
	 * @param entityName       待查询的实体编码（可能存在子单据编码，或者是主单据编码）
	 */
	private void pakageInsertMap(List<DynamicObject> personInsertList,
			Table<Long, Long, Map<String, Object>> insertTable, String entityName) {
		if (personInsertList.size() > 0) {
			TaskPreHelper taskPreHelper = new TaskPreHelper();
			List<Long> pkValues = taskPreHelper.genPkValues(personInsertList.size(), "pmts_task", entityName, null);
			int i = 0;
			for (DynamicObject entry : personInsertList) {
				Long tasksourceentryid = entry.getLong("tasksourceentryid");
				Long taskid = entry.getLong("taskid");
				Map<String, Object> map = new HashMap<>(16);
				map.put("srcentryid", pkValues.get(i));
				i++;
				insertTable.put(tasksourceentryid, taskid, map);
			}
		}
	}

	/**
	 * 查询任务单信息。
	 */
	private List<DynamicObject> queryTaskInfo(Set<Long> srcTaskIdSet) {
		// An empty id set returns an empty list without running a query.
		List<DynamicObject> result = new ArrayList<>(10);
		if (!CollectionUtils.isEmpty(srcTaskIdSet)) {
			String entityName = "pmts_task";
			// 查询条件
			QFilter qFilter = new QFilter("id", "in", srcTaskIdSet);
			// 查询字段
			String selectProperty =
					"id,taskid,srcid,projectnum,number,name,hstype,hsusersys,manresourcegroup,demandperson,hsmain,demandbegdate,demandendate,pssrcentryid,equipmentnum,demandqty,demandbegindate,demandenddate,eqsrcentryid,hmresourcesentity.seq,equipmententry.seq,sourceentryentity.sourceentryid,sourceentryentity.resourcetype,sourceentryentity.publishtype2,sourceentryentity.optype2";
			// Only the listed properties are loaded, so fields the task steps need must be added
			// to selectProperty.
			DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, selectProperty, qFilter.toArray());
			if (null != bills) {
				for (DynamicObject bill : bills) {
					result.add(bill);
				}
			}
		}
		return result;
	}

	/**
	 * 查询任务下达单信息（查询主单据和主单据下的三个分录信息）
	 */
	private List<DynamicObject> queryTaskPreInfo(Set<Long> taskPreIdSet) {
		List<DynamicObject> result = new ArrayList<>(10);
		if (!CollectionUtils.isEmpty(taskPreIdSet)) {
			String entityName = "pmts_task_pre";
			// 查询条件
			QFilter qFilter = new QFilter("id", "in", taskPreIdSet);
			// 查询字段
			List<String> proNameList = TaskPreHelper.getBillAllPropers("pmts_task_pre", false,
					new String[]{"hmresourcesentity", "equipmententry", "sourceentryentity"});
			// Loads every property of the three entry collections, because the insert, update and
			// delete passes read and copy many row fields.
			String proName = Joiner.on(",").join(proNameList);
			String selectProperty = "id,taskid,srcid,projectnum,number,name," + proName;
			DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, selectProperty, qFilter.toArray());
			if (null != bills) {
				for (DynamicObject bill : bills) {
					result.add(bill);
				}
			}
		}
		return result;
	}
}
