/*
 * Keeps the resource entry table of each planning task (t_pmts_task_resourceentry) in line with
 * the bill's person/group entries (hmresourcesentity) and equipment entries (equipmententry) after
 * the operation's transaction ends. First every person, group and equipment id on the bills is
 * mapped to its mpdm_resource record id and held in sourceTable. Each existing resource entry is
 * then matched to its source entry through tasksourceentryid. A match becomes an update, a row
 * with no match becomes a delete, and source entries no row points at become inserts. All three
 * batches are collected across every bill and written once with direct SQL.
 */
package kd.pmc.pmts.opplugin;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.pmc.pmts.business.helper.TaskPreHelper;

/*
 * 计划任务-同步源单资源数据到资源分录，用于任务同步操作
 */
public class TaskPreSynBillResourceOP extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(TaskPreSynBillResourceOP.class);
	/**
	 * Lookup filled by querySourceInfoBySourceMap and read by getBillResourceInfo, keyed by
	 * resource type ("A" person, "C" group, "D" equipment) and source object id, holding the
	 * mpdm_resource id. Guava put replaces an existing cell, so if two resource records share a
	 * source id, the last row read wins.
	 */
	private Table<String,Long,Long> sourceTable = HashBasedTable.create();

	/**
	 * Makes the framework load the fields of the three entries that endOperationTransaction reads.
	 * Without them, the entry collections would reach the plugin without the values read below.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Asks TaskPreHelper for the property keys of the pmts_task_pre bill, limited to the two
		// source entries and the resource entry itself.
		List<String> propers = TaskPreHelper.getBillAllPropers("pmts_task_pre", false, new String[] { "hmresourcesentity", "equipmententry" ,"sourceentryentity"});
		for (String proper : propers) {
			e.getFieldKeys().add(proper);
		}
	}

	/**
	 * The lookup must be filled before any parameter row is built, because getBillResourceInfo
	 * reads sourceTable. The parameter lists are shared across all bills so that each kind of
	 * statement runs as a single batch.
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		logger.info("kd.pmc.pmts.opplugin.TaskPreSynBillResourceOP.endOperationTransaction start" );
		DynamicObject[] entities = e.getDataEntities();
		// Delete rows hold only the entry pk. Update rows hold the 18 set values followed by the
		// pk. Insert rows hold 21 values with slot 0 left for a pk generated later.
		List<Object[]> deleteParamList = new ArrayList<>(10);
		List<Object[]> insertParamList = new ArrayList<>(10);
		List<Object[]> updateParamList = new ArrayList<>(10);
		// 根据hmresourcesentity，equipmententry中的资源查询资源档案(mpdm_resource)
		querySourceInfoBySourceMap(entities);
		for (DynamicObject taskPreBill : entities) {
			// 拼接各个源单分录的参数
			packageParamList(taskPreBill, deleteParamList,  insertParamList,updateParamList);
		}
		// 资源分录不存在则新增;存在于源单分录则更新;存在但不在源单分录则删除
		executeParamList(deleteParamList,  insertParamList,updateParamList);
		logger.info("kd.pmc.pmts.opplugin.TaskPreSynBillResourceOP.endOperationTransaction end" );
	}

	/*
	 * 收集人员、人力资源组、设备的id，并缓存对应的资源档案id
	 */
	private void querySourceInfoBySourceMap(DynamicObject[] entities) {
		// Sets remove duplicate ids, so each source object appears once in the IN filter no matter
		// how many entries or bills reference it.
		Set<Long> hsUserSysIds = new HashSet<>(16);
		Set<Long> groupIds = new HashSet<>(16);
		Set<Long> equipmentIds = new HashSet<>(16);
		for (DynamicObject taskPreBill : entities) {
			// 获取hmresourcesentity
			DynamicObjectCollection hmresourcesEntrys = taskPreBill.getDynamicObjectCollection("hmresourcesentity");
			for (DynamicObject hmresourcesEntry : hmresourcesEntrys) {
				String hstype = hmresourcesEntry.getString("hstype");
				// Only types "A" and "C" are collected; other person-entry types get no
				// mpdm_resource lookup and later resolve to 0.
				switch (hstype) {
				// 来自基础数据-人员用户(对应mpdm_resource的fpersonid)人员主键ID
				case "A":
					DynamicObject hsusersys = hmresourcesEntry.getDynamicObject("hsusersys");
					if (null != hsusersys) {
						hsUserSysIds.add((Long) hsusersys.getPkValue());
					}
					break;
				// 人力资源组，人力资源组主键ID对应mpdm_resource的fpersonresourceid
				case "C":
					DynamicObject manresourcegroup = hmresourcesEntry.getDynamicObject("manresourcegroup");
					if (null != manresourcegroup) {
						groupIds.add((Long) manresourcegroup.getPkValue());
					}
					break;
				default:
					break;
				}
			}
			// 获取设备需求分录上的设备id
			DynamicObjectCollection equipmentallocatEntrys = taskPreBill.getDynamicObjectCollection("equipmententry");
			for (DynamicObject  equipmentallocatEntry: equipmentallocatEntrys) {
				DynamicObject equipmentnum = equipmentallocatEntry.getDynamicObject("equipmentnum");
				if(null != equipmentnum) {
					equipmentIds.add((Long) equipmentnum.getPkValue());
				}
			}
		}
		// The arguments are the mpdm_resource field holding the source id, the row key used in
		// sourceTable, and the resource group number the record must belong to.
		queryMpdmResource(hsUserSysIds, "person", "A","manperson");
		queryMpdmResource(groupIds, "personresource", "C","personresource");
		queryMpdmResource(equipmentIds, "equipment", "D","equipment");
	}

	/**
	 * Does nothing for an empty id set. Otherwise it selects id and the given field from
	 * mpdm_resource where that field is in the set and the record's group number matches. Example:
	 * group id 100 with a resource record 555 in group "personresource" stores ("C", 100) -> 555.
	 */
	private void queryMpdmResource(Set<Long> sourceIdSet,  String sourceTypeName, String sourceType, String groupnumber) {
		if (CollectionUtils.isNotEmpty(sourceIdSet)) {
			String entityNumber = "mpdm_resource";
			String selectProperties = "id," + sourceTypeName;
			QFilter qFilter =new QFilter(sourceTypeName, "in", sourceIdSet);
			qFilter.and("group.number","=",groupnumber);
			// try-with-resources closes the DataSet once all rows have been read.
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "_query" + entityNumber, entityNumber, selectProperties,
					 qFilter.toArray(), null)) {
				for (Row row : dataSet) {
					sourceTable.put(sourceType, row.getLong(sourceTypeName), row.getLong("id"));
				}
			}
		}
	}

	/**
	 * Statements run on the "scm" route in a fixed order: delete, then insert, then update. Each
	 * source entry lands in only one list, so no row is both deleted and updated.
	 */
	private void executeParamList(List<Object[]> deleteParamList,  List<Object[]> insertParamList,List<Object[]> updateParamList) {
		DBRoute pmcDBRoute = new DBRoute("scm");
		if (CollectionUtils.isNotEmpty(deleteParamList)) {
			DB.executeBatch(pmcDBRoute, "delete from t_pmts_task_resourceentry where FEntryID=?", deleteParamList);
		}
		if (CollectionUtils.isNotEmpty(insertParamList)) {
			int size = insertParamList.size();
			TaskPreHelper taskPreHelper = new TaskPreHelper();
			// New entry ids are generated here in a single call, because the insert count is known
			// only after every bill has been processed.
			List<Long> pkValues = taskPreHelper.genPkValues(size, "pmts_task_pre", "sourceentryentity", null);
			int index = 0;
			// Fills slot 0 of each insert row, in list order, with the generated ids.
			for (Object[] param : insertParamList) {
				param[0] = pkValues.get(index);
				index++;
			}
			// Placeholder order matches the param array built in entryMapToParamList. Index 8 (the
			// source entry id) goes to ftasksourceentryid and index 20 (the upstream source entry
			// id) goes to fsourceentryid.
			String insertSql = "insert into t_pmts_task_resourceentry(fentryid,fresourcetype,fsourcename,fsourcenumber,fentrysourceid,fuserld,fresourcegroup,fequipmentid,ftasksourceentryid,fid,fresourcedemandqty,fresourcedemandbegindate,fresourcedemandenddate,fmpdmresourceid,foptime2,fpublishtime2,fpublishtype2,fpublishuser2,fopuser2,foptype2,fsourceentryid)values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			DB.executeBatch(pmcDBRoute, insertSql, insertParamList);
		}
		if (CollectionUtils.isNotEmpty(updateParamList)) {
			// ftasksourceentryid and fid are not set, so an updated row keeps its link to the same
			// source entry and bill.
			String updateSql = "update t_pmts_task_resourceentry set fresourcetype = ?,fsourcename = ?,fsourcenumber = ?,fentrysourceid = ?,fuserld = ?,fresourcegroup = ?,fequipmentid = ?,fresourcedemandqty = ? ,fresourcedemandbegindate = ? ,fresourcedemandenddate = ? ,fmpdmresourceid = ? ,foptime2 = ?,fpublishtime2 = ? ,fpublishtype2 = ? ,fpublishuser2 = ? ,fopuser2 = ?,foptype2 = ?,fsourceentryid = ?  where fentryid = ?";
			DB.executeBatch(pmcDBRoute, updateSql, updateParamList);
		}
	}

	/**
	 * Both source entries are indexed by entry id. Each existing resource row is matched to the
	 * entry its tasksourceentryid points at, and the ids that were matched are remembered so those
	 * entries are not inserted again.
	 */
	private void packageParamList(DynamicObject taskPreBill, List<Object[]> deleteParamList,  List<Object[]> insertParamList,List<Object[]> updateParamList) {
		// 用于记录源单存在的分录，剩下的待新增的分录
		DynamicObjectCollection hmresourcesEntrys = taskPreBill.getDynamicObjectCollection("hmresourcesentity");
		Map<Long, DynamicObject> hmresourcesEntryMap = getHmresourcesEntryMapNew(hmresourcesEntrys);
		DynamicObjectCollection equipmentallocatEntrys = taskPreBill.getDynamicObjectCollection("equipmententry");
		Map<Long, DynamicObject> equipmentallocatEntryMap = getEquipmentallocatEntryMapNew(equipmentallocatEntrys);
		Set<Long> hmresourcesEntryIdPushed = new HashSet<>(16);
		Set<Long> equipmentallocatEntryIdPushed = new HashSet<>(16);
		// 获取计划任务分录
		DynamicObjectCollection sourceentryentity = taskPreBill.getDynamicObjectCollection("sourceentryentity");
		for (DynamicObject sourceentry : sourceentryentity) {
			String resourcetype = sourceentry.getString("resourcetype");
			long tasksourceentryid = sourceentry.getLong("tasksourceentryid");
			
			// Rows without a resource type are skipped, so they are neither updated nor deleted.
			if (null == resourcetype) {
				continue;
			}
			switch (resourcetype) {
			case "A":
			case "C":
			// A person entry of any other type was inserted with an empty type.
			case "":
				packagePersonResource(sourceentry,hmresourcesEntryMap, deleteParamList, updateParamList);
				// The id is recorded even when the match failed and the row was deleted; a missing
				// id has no map entry, so this has no effect on inserts. If two rows point at the
				// same source entry, both are updated and that entry is not inserted.
				hmresourcesEntryIdPushed.add(tasksourceentryid);
				break;
			case "D":
				packageEquipResource(sourceentry,equipmentallocatEntryMap, deleteParamList, updateParamList);
				equipmentallocatEntryIdPushed.add(tasksourceentryid);
				break;
			default:
				break;
			}
		}
		// hmresourcesEntryMap剩下的分录为新增数据
		entryMapToParamList( insertParamList, hmresourcesEntryMap,hmresourcesEntryIdPushed, "hmresourcesentity",taskPreBill);
		entryMapToParamList( insertParamList, equipmentallocatEntryMap,equipmentallocatEntryIdPushed, "equipmententry",taskPreBill);
	}

	/**
	 * Maps equipment entries by their entry id; a null collection gives an empty map, so nothing
	 * is inserted from it.
	 */
	private Map<Long, DynamicObject> getEquipmentallocatEntryMapNew(DynamicObjectCollection equipmentallocatEntrys) {
		Map<Long, DynamicObject> result =new HashMap<>(16);
		if(null!=equipmentallocatEntrys) {
			for(DynamicObject entry:equipmentallocatEntrys) {
				result.put(entry.getLong("id"), entry);
			}
		}
		return result;
	}

	/**
	 * Same indexing for person and group entries; the key must match the tasksourceentryid kept on
	 * resource rows.
	 */
	private Map<Long, DynamicObject> getHmresourcesEntryMapNew(DynamicObjectCollection hmresourcesEntrys) {
		Map<Long, DynamicObject> result =new HashMap<>(16);
		if(null!=hmresourcesEntrys) {
			for(DynamicObject entry:hmresourcesEntrys) {
				result.put(entry.getLong("id"), entry);
			}
		}
		return result;
	}

	/**
	 * Every source entry whose id was not matched produces one insert row. This includes person
	 * entries of types other than "A" or "C", which get the default values from
	 * getBillResourceInfo, an empty type among them, and are matched as person rows afterwards.
	 */
	private void entryMapToParamList( List<Object[]> insertParamList,
			Map<Long, DynamicObject> entryMap, Set<Long> entryIdPushed,String entryEntity,DynamicObject taskPreBill) {
		for (Map.Entry<Long, DynamicObject> entry : entryMap.entrySet()) {
			Long key = entry.getKey();
			if (entryIdPushed.contains(key)) {
				continue;
			}
			DynamicObject sourceEntryDyn = entry.getValue();
			String hstype = "D";
			if("hmresourcesentity".equals(entryEntity)) {
				hstype =  sourceEntryDyn.getString("hstype");
			}
			// The source entry's own hstype, not the type of any resource row, decides which
			// fields are read.
			Map<String,Object> billResourceInfo=getBillResourceInfo(sourceEntryDyn,hstype);
			if(billResourceInfo !=null) {
				Object[] param = new Object[21];
				param[1]=billResourceInfo.get("hstype");
				param[2] =billResourceInfo.get("sourcename");
				param[3] =billResourceInfo.get("sourcenumber");
				param[4] =billResourceInfo.get("entrysourceid");
				param[5] =billResourceInfo.get("userld");
				param[6] =billResourceInfo.get("resourcegroupid");
				param[7] =billResourceInfo.get("equipmentid");
				param[8] = billResourceInfo.get("sourceEntryId");
				// The bill pk becomes fid, the parent link of the new resource row.
				param[9] = taskPreBill.getPkValue();
				param[10]=billResourceInfo.get("resourcedemandqty");
				param[11] =billResourceInfo.get("resourcedemandbegindate");
				param[12] =billResourceInfo.get("resourcedemandenddate");
				param[13] =billResourceInfo.get("mpdmsourceid");
				param[14] =billResourceInfo.get("optime");
				param[15] =billResourceInfo.get("publishtime");
				param[16] =billResourceInfo.get("publishtype");
				param[17] =billResourceInfo.get("publishuserId");
				param[18] =billResourceInfo.get("opuserId");
				param[19] =billResourceInfo.get("optype");
				param[20] =billResourceInfo.get("srcentryid");
				insertParamList.add(param);
			}
		}
	}

	/**
	 * An equipment resource row whose source entry has disappeared is deleted by its pk. Otherwise
	 * all its values are rebuilt from the current equipment entry.
	 */
	private void packageEquipResource(DynamicObject sourceentry, Map<Long, DynamicObject> equipmentallocatEntryMap,
			List<Object[]> deleteParamList, List<Object[]> updateParamList) {
		Object pkValue = sourceentry.getPkValue();
		long tasksourceentryid = sourceentry.getLong("tasksourceentryid");
		DynamicObject sourceEntryDyn = equipmentallocatEntryMap.get(tasksourceentryid);
		if (null == sourceEntryDyn) {
			deleteParamList.add(new Object[] { pkValue });
		} else {
			// The type is fixed to "D" because equipment entries carry no type field of their own.
			String resourceType ="D";
			Map<String,Object> billResourceInfo = getBillResourceInfo(sourceEntryDyn,resourceType);
			updateParamList.add(new Object[] { 
					billResourceInfo.get("hstype"), 
					billResourceInfo.get("sourcename"), 
					billResourceInfo.get("sourcenumber"), 
					billResourceInfo.get("entrysourceid"),
					billResourceInfo.get("userld"), 
					billResourceInfo.get("resourcegroupid"),
					billResourceInfo.get("equipmentid"), 
					billResourceInfo.get("resourcedemandqty"),
					billResourceInfo.get("resourcedemandbegindate"),
					billResourceInfo.get("resourcedemandenddate"),
					billResourceInfo.get("mpdmsourceid"),
					billResourceInfo.get("optime"),  
					billResourceInfo.get("publishtime"),  
					billResourceInfo.get("publishtype"),
					billResourceInfo.get("publishuserId"),
					billResourceInfo.get("opuserId"),
					billResourceInfo.get("optype"), 
					billResourceInfo.get("srcentryid"),
					pkValue });
		}
	
	}

	/**
	 * Like packageEquipResource, except the type comes from the matched person entry. A row first
	 * stored as "A" is therefore rewritten with "C" fields if the entry now holds a group.
	 */
	private void packagePersonResource(DynamicObject sourceentry, Map<Long, DynamicObject> hmresourcesEntryMap,
			List<Object[]> deleteParamList, List<Object[]> updateParamList) {
		Object pkValue = sourceentry.getPkValue();
		long tasksourceentryid = sourceentry.getLong("tasksourceentryid");
		// A tasksourceentryid of 0 or an id from the equipment entry finds nothing here, so the
		// row is deleted.
		DynamicObject sourceEntryDyn = hmresourcesEntryMap.get(tasksourceentryid);
		if (null == sourceEntryDyn) {
			deleteParamList.add(new Object[] { pkValue });
		} else {
			String hstype = sourceEntryDyn.getString("hstype");
			Map<String,Object> billResourceInfo = getBillResourceInfo(sourceEntryDyn,hstype);
			updateParamList.add(new Object[] { 
					billResourceInfo.get("hstype"), 
					billResourceInfo.get("sourcename"), 
					billResourceInfo.get("sourcenumber"), 
					billResourceInfo.get("entrysourceid"),
					billResourceInfo.get("userld"), 
					billResourceInfo.get("resourcegroupid"),
					billResourceInfo.get("equipmentid"), 
					billResourceInfo.get("resourcedemandqty"),
					billResourceInfo.get("resourcedemandbegindate"),
					billResourceInfo.get("resourcedemandenddate"),
					billResourceInfo.get("mpdmsourceid"),
					billResourceInfo.get("optime"),  
					billResourceInfo.get("publishtime"),  
					billResourceInfo.get("publishtype"),
					billResourceInfo.get("publishuserId"),
					billResourceInfo.get("opuserId"),
					billResourceInfo.get("optype"), 
					billResourceInfo.get("srcentryid"),
					pkValue });
		}
	}
	
	/**
	 * Reads one source entry into a map keyed by the names the parameter builders use. sourceType
	 * picks the field set: person fields for "A"/"C", suffixed fields ("optime1", "eqsrcentryid",
	 * ...) for "D". Any other type leaves every default in place.
	 */
	private Map<String,Object> getBillResourceInfo(DynamicObject sourceEntryDyn,String sourceType) {
		Map<String, Object> result = new HashMap<>(16);
		// Defaults are empty strings, 0 ids, 0 quantity and null dates, so a missing reference
		// still yields a complete row instead of absent keys.
		String hstype = "";
		String sourcename = "";
		String sourcenumber = "";
		Long entrysourceid = 0L;
		Long userId=0L;
		Long resourcegroupid =0L;
		Long equipmentid = 0L;
		Long sourceEntryId = sourceEntryDyn.getLong("id");
		int resourcedemandqty = 0;
		Date resourcedemandbegindate=null;
		Date resourcedemandenddate = null;
		Long mpdmsourceid = 0L;
		Date optime = null;
		Date publishtime = null;
		String publishtype = "";
		String optype = "";
		Long publishuserId = 0L;
		Long opuserId = 0L;
		Long srcentryid = 0L;
		if (StringUtils.equals("A", sourceType) || StringUtils.equals("C", sourceType)) {
			hstype = sourceEntryDyn.getString("hstype");
			resourcedemandqty = sourceEntryDyn.getInt("demandperson");
			resourcedemandbegindate = sourceEntryDyn.getDate("demandbegdate");
			resourcedemandenddate = sourceEntryDyn.getDate("demandendate");
			optime = sourceEntryDyn.getDate("optime");
			publishtime = sourceEntryDyn.getDate("publishtime");
			publishtype = sourceEntryDyn.getString("publishtype");
			optype = sourceEntryDyn.getString("optype");
			srcentryid = sourceEntryDyn.getLong("pssrcentryid");
			publishuserId =TaskPreHelper.getIdFromDynamicObject(sourceEntryDyn, "publishuser");
			opuserId =TaskPreHelper.getIdFromDynamicObject(sourceEntryDyn, "opuser");
			// For "A", entrysourceid and userld both take the user id; for "C", entrysourceid and
			// resourcegroupid both take the group id. An empty reference leaves both at 0.
			switch (hstype) {
			case "A":
				DynamicObject hsusersys = sourceEntryDyn.getDynamicObject("hsusersys");
				if (null != hsusersys) {
					entrysourceid = hsusersys.getLong("id");
					userId = hsusersys.getLong("id");
					sourcename = hsusersys.getString("name");
					sourcenumber = hsusersys.getString("number");
				}
				break;
			case "C":
				DynamicObject manresourcegroup = sourceEntryDyn.getDynamicObject("manresourcegroup");
				if (null != manresourcegroup) {
					entrysourceid = manresourcegroup.getLong("id");
					resourcegroupid = manresourcegroup.getLong("id");
					sourcename = manresourcegroup.getString("name");
					sourcenumber = manresourcegroup.getString("number");
				}
				break;
			default:
				break;
			}
		} else if (StringUtils.equals("D", sourceType)) {
			// Equipment entries keep quantity and dates in differently named fields from person
			// entries.
			resourcedemandqty = sourceEntryDyn.getInt("demandqty");
			resourcedemandbegindate = sourceEntryDyn.getDate("demandbegindate");
			resourcedemandenddate = sourceEntryDyn.getDate("demandenddate");
			hstype = "D";
			DynamicObject equipmentnum = sourceEntryDyn.getDynamicObject("equipmentnum");
			if(null != equipmentnum) {
				sourcename = equipmentnum.getString("name");
				sourcenumber = equipmentnum.getString("number");
				equipmentid = equipmentnum.getLong("id");
				entrysourceid = equipmentnum.getLong("id");
			}
			// The "1"-suffixed fields hold the equipment entry's operation and publish data,
			// matching the plain-named person fields.
			optime = sourceEntryDyn.getDate("optime1");
			publishtime = sourceEntryDyn.getDate("publishtime1");
			publishtype = sourceEntryDyn.getString("publishtype1");
			optype = sourceEntryDyn.getString("optype1");
			srcentryid=sourceEntryDyn.getLong("eqsrcentryid");//设备分录使用eqsrcentryid
			publishuserId =TaskPreHelper.getIdFromDynamicObject(sourceEntryDyn, "publishuser1");
			opuserId =TaskPreHelper.getIdFromDynamicObject(sourceEntryDyn, "opuser1");
		}
		TaskPreHelper taskPreHelper= new TaskPreHelper();
		result.put("hstype", hstype);
		result.put("sourcename",sourcename);
		result.put("sourcenumber",sourcenumber);
		result.put("entrysourceid",entrysourceid);
		result.put("userld", userId);
		result.put("resourcegroupid", resourcegroupid);
		result.put("equipmentid",equipmentid);
		result.put("sourceEntryId",sourceEntryId);
		result.put("resourcedemandqty", resourcedemandqty);
		result.put("resourcedemandbegindate", taskPreHelper.convertTimeStampToDate(resourcedemandbegindate));
		result.put("resourcedemandenddate", taskPreHelper.convertTimeStampToDate(resourcedemandenddate));
		// The key is the resolved hstype and entrysourceid, and a miss gives 0. Example: type "A"
		// with user 42 and no resource record in group "manperson" gives 0; a missing user gives
		// ("A", 0), which is never stored, so also 0.
		mpdmsourceid =null == sourceTable.get(hstype, entrysourceid)?0L:sourceTable.get(hstype, entrysourceid);
		result.put("mpdmsourceid", mpdmsourceid);
		// Dates are passed through TaskPreHelper before being bound as SQL parameters.
		result.put("optime", taskPreHelper.convertTimeStampToDate(optime));  
		result.put("publishtime", taskPreHelper.convertTimeStampToDate(publishtime));   
		result.put("publishtype", publishtype);
		result.put("publishuserId", publishuserId);
		result.put("opuserId", opuserId);
		result.put("optype", optype);
		// srcentryid comes from pssrcentryid for person entries and eqsrcentryid for equipment
		// entries, and is written to fsourceentryid.
		result.put("srcentryid", srcentryid);
		return result;
	}

}
