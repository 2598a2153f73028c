/*
 * Shared helpers for task release: reading the current user and reference ids, listing entity
 * field keys, pre-generating ids, and detecting resource booking conflicts. collectDataMap turns a
 * bill's person and equipment entries into maps keyed by one-based row number that hold the
 * resource id and demand dates. findGroupedIntersectionsByPerson then takes one of these maps at a
 * time and groups the rows of a resource whose date ranges overlap. getErrorInfo renders those
 * groups as row-number text for a message.
 */
package kd.pmc.pmts.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 任务下达帮助类
 */
public class TaskPreHelper {

	/** 资源时间数据的键：资源id、需求开始、需求结束 */
	private static final String ID_KEY = "id";
	/**
	 * These keys are written by putData and read by the grouping and overlap checks.
	 */
	private static final String BEGIN_KEY = "begindate";
	private static final String END_KEY = "enddate";

	/** 当前用户 */
	public static DynamicObject getCurrentUser() {
		return BusinessDataServiceHelper.loadSingleFromCache(RequestContext.get().getCurrUserId(), "bos_user");
	}

	/** 基础资料字段的id，为空时0 */
	public static Long getIdFromDynamicObject(DynamicObject dynamicObject, String name) {
		DynamicObject value = dynamicObject.getDynamicObject(name);
		// A missing reference reads as 0 instead of null.
		return value == null ? 0L : value.getLong("id");
	}

	/** 内部调用操作所用的操作参数 */
	public static OperateOption getOperateOption() {
		return OperateOption.create();
	}

	/**
	 * 单据的字段标识：单据头字段（containsHead 为 true 时）和所给分录的字段（“分录.字段”）
	 */
	public static List<String> getBillAllPropers(String entityName, boolean containsHead, String[] entryNames) {
		// getAllEntities is keyed by entity name, so header properties named after an entry are
		// the entry collections themselves and are left out.
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
		Map<String, DynamicObjectType> entities = type.getAllEntities();
		List<String> propers = new ArrayList<>(16);
		if (containsHead) {
			for (IDataEntityProperty property : type.getProperties()) {
				if (!entities.containsKey(property.getName())) {
					propers.add(property.getName());
				}
			}
		}
		for (String entryName : entryNames) {
			DynamicObjectType entryType = entities.get(entryName);
			// Entry names the entity does not have are ignored.
			if (entryType != null) {
				for (IDataEntityProperty property : entryType.getProperties()) {
					propers.add(entryName + "." + property.getName());
				}
			}
		}
		return propers;
	}

	/**
	 * 预先生成分录主键
	 *
	 * @param size       个数
	 * @param entityName 单据标识
	 * @param entryName  分录标识
	 * @param tableName  分录表名，为空时取分录元数据上的表
	 */
	public List<Long> genPkValues(int size, String entityName, String entryName, String tableName) {
		List<Long> pkValues = new ArrayList<>(size);
		// The ids come from the platform id generator in its order, one per requested row.
		for (long id : ID.genLongIds(size)) {
			pkValues.add(id);
		}
		return pkValues;
	}

	/** 时间戳转为日期，用作SQL参数 */
	public Date convertTimeStampToDate(Date date) {
		// Returns a new Date with the same millisecond value.
		return date == null ? null : new Date(date.getTime());
	}

	/**
	 * 按行号（从1开始）收集人员(A)、人力资源组(C)和设备的需求时间，缺资源或日期的行跳过。
	 */
	public void collectDataMap(DynamicObject bill, Map<Integer, Map<String, Object>> userDataMap,
			Map<Integer, Map<String, Object>> groupDataMap, Map<Integer, Map<String, Object>> equipDataMap) {
		DynamicObjectCollection personEntrys = bill.getDynamicObjectCollection("hmresourcesentity");
		// The row number is the position in the whole person entry, so rows of other types leave
		// gaps: for types A, B, C the rows kept are 1 and 3.
		for (int i = 0; i < personEntrys.size(); i++) {
			DynamicObject entry = personEntrys.get(i);
			String hstype = entry.getString("hstype");
			if ("A".equals(hstype)) {
				putData(userDataMap, i + 1, entry.getDynamicObject("hsusersys"), entry.getDate("demandbegdate"), entry.getDate("demandendate"));
			} else if ("C".equals(hstype)) {
				putData(groupDataMap, i + 1, entry.getDynamicObject("manresourcegroup"), entry.getDate("demandbegdate"), entry.getDate("demandendate"));
			}
		}
		DynamicObjectCollection equipEntrys = bill.getDynamicObjectCollection("equipmententry");
		for (int i = 0; i < equipEntrys.size(); i++) {
			DynamicObject entry = equipEntrys.get(i);
			putData(equipDataMap, i + 1, entry.getDynamicObject("equipmentnum"), entry.getDate("demandbegindate"), entry.getDate("demandenddate"));
		}
	}

	private void putData(Map<Integer, Map<String, Object>> dataMap, int row, DynamicObject resource, Date begin, Date end) {
		// Rows missing the resource or either date are never added, so they never count as
		// conflicts.
		if (resource == null || begin == null || end == null) {
			return;
		}
		Map<String, Object> data = new HashMap<>(4);
		data.put(ID_KEY, resource.getLong("id"));
		data.put(BEGIN_KEY, begin);
		data.put(END_KEY, end);
		dataMap.put(row, data);
	}

	/**
	 * 同一资源的行里需求时间重合（含首尾日）的行组：按资源id，每组是相互连通重合的行号。
	 */
	public Map<Long, List<Set<Integer>>> findGroupedIntersectionsByPerson(Map<Integer, Map<String, Object>> dataMap) {
		// Rows are sorted before grouping, so each resource's rows are handled in ascending order.
		Map<Long, List<Integer>> rowsById = dataMap.keySet().stream().sorted()
				.collect(Collectors.groupingBy(row -> (Long) dataMap.get(row).get(ID_KEY), HashMap::new, Collectors.toList()));
		Map<Long, List<Set<Integer>>> result = new HashMap<>(16);
		for (Map.Entry<Long, List<Integer>> entry : rowsById.entrySet()) {
			List<Set<Integer>> groups = new ArrayList<>();
			for (Integer row : entry.getValue()) {
				Set<Integer> joined = new TreeSet<>();
				joined.add(row);
				// The new row absorbs every existing group in which any row overlaps it, so groups
				// are connected chains. Example: rows 1 (1st–5th), 2 (10th–12th) and 3 (4th–11th)
				// first form {1} and {2}, and row 3 then joins both into {1,2,3}.
				for (Iterator<Set<Integer>> it = groups.iterator(); it.hasNext();) {
					Set<Integer> group = it.next();
					if (group.stream().anyMatch(other -> overlap(dataMap.get(row), dataMap.get(other)))) {
						joined.addAll(group);
						it.remove();
					}
				}
				groups.add(joined);
			}
			// Single rows are not conflicts; a resource left with no group is not in the result.
			groups.removeIf(group -> group.size() < 2);
			if (!groups.isEmpty()) {
				result.put(entry.getKey(), groups);
			}
		}
		return result;
	}

	private boolean overlap(Map<String, Object> a, Map<String, Object> b) {
		// The bounds are inclusive: a range ending at the same instant another begins counts as
		// overlapping.
		return !((Date) a.get(BEGIN_KEY)).after((Date) b.get(END_KEY)) && !((Date) b.get(BEGIN_KEY)).after((Date) a.get(END_KEY));
	}

	/**
	 * 重合行组的行号文本，如“1,2;3,5”，没有时为空串。
	 *
	 * @param rowSeparator   组内行号的分隔符，为空时“,”
	 * @param groupSeparator 组之间的分隔符，为空时“;”
	 */
	public String getErrorInfo(Map<Long, List<Set<Integer>>> groupedIntersections, String rowSeparator, String groupSeparator) {
		// Groups from all resources are pooled and ordered by their smallest row, since TreeSet
		// iterates in ascending order; an empty map yields an empty string.
		String rowSep = rowSeparator == null ? "," : rowSeparator;
		return groupedIntersections.values().stream().flatMap(List::stream)
				.sorted((a, b) -> a.iterator().next() - b.iterator().next())
				.map(group -> group.stream().map(String::valueOf).collect(Collectors.joining(rowSep)))
				.collect(Collectors.joining(groupSeparator == null ? ";" : groupSeparator));
	}
}
