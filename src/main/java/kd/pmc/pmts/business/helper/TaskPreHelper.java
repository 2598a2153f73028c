/*
 * Helpers for the resource demands of a task: collectDataMap splits the human resource rows (by
 * person "A" or resource group "C", field hstype) and the equipment rows into maps keyed by row
 * number, holding the resource id and the demand period; findGroupedIntersectionsByPerson groups,
 * per resource, the rows whose demand periods overlap; getErrorInfo turns those groups into a text
 * of row numbers for a message.
 */
package kd.pmc.pmts.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class TaskPreHelper {

    private static final String RESOURCE_ID = "resourceid";
    private static final String BEGIN_DATE = "begindate";
    private static final String END_DATE = "enddate";

    /**
     * 收集人力资源（人员、资源组）和设备资源分配的需求时间，按分录行号（从1开始）存放
     */
    public void collectDataMap(DynamicObject bill, Map<Integer, Map<String, Object>> userDataMap,
            Map<Integer, Map<String, Object>> groupDataMap, Map<Integer, Map<String, Object>> equipDataMap) {
        DynamicObjectCollection hmEntrys = bill.getDynamicObjectCollection("hmresourcesentity");
        for (int i = 0; i < hmEntrys.size(); i++) {
            DynamicObject entry = hmEntrys.get(i);
            String hstype = entry.getString("hstype");
            if ("A".equals(hstype)) {
                putData(userDataMap, i + 1, entry.getDynamicObject("hsusersys"), entry.getDate("demandbegdate"),
                        entry.getDate("demandendate"));
            } else if ("C".equals(hstype)) {
                putData(groupDataMap, i + 1, entry.getDynamicObject("manresourcegroup"), entry.getDate("demandbegdate"),
                        entry.getDate("demandendate"));
            }
        }
        DynamicObjectCollection equipEntrys = bill.getDynamicObjectCollection("equipmententry");
        for (int i = 0; i < equipEntrys.size(); i++) {
            DynamicObject entry = equipEntrys.get(i);
            putData(equipDataMap, i + 1, entry.getDynamicObject("equipmentnum"), entry.getDate("demandbegindate"),
                    entry.getDate("demandenddate"));
        }
    }

    // 资源和需求起止日期齐全的行才参与重合校验
    private void putData(Map<Integer, Map<String, Object>> dataMap, int rowNo, DynamicObject resource, Date begin, Date end) {
        if (resource == null || begin == null || end == null) {
            return;
        }
        Map<String, Object> data = new HashMap<>(4);
        data.put(RESOURCE_ID, resource.getLong("id"));
        data.put(BEGIN_DATE, begin);
        data.put(END_DATE, end);
        dataMap.put(rowNo, data);
    }

    /**
     * 按资源分组，找出需求时间相互重合（含首尾同日）的行号集合
     */
    public Map<Long, List<Set<Integer>>> findGroupedIntersectionsByPerson(Map<Integer, Map<String, Object>> dataMap) {
        Map<Long, List<Integer>> rowsByResource = new LinkedHashMap<>(16);
        for (Map.Entry<Integer, Map<String, Object>> entry : dataMap.entrySet()) {
            rowsByResource.computeIfAbsent((Long) entry.getValue().get(RESOURCE_ID), k -> new ArrayList<>()).add(entry.getKey());
        }
        Map<Long, List<Set<Integer>>> result = new LinkedHashMap<>(16);
        for (Map.Entry<Long, List<Integer>> entry : rowsByResource.entrySet()) {
            List<Set<Integer>> groups = new ArrayList<>();
            for (Integer row : entry.getValue()) {
                // 与当前行重合的已有分组合并为一组
                Set<Integer> merged = new TreeSet<>();
                merged.add(row);
                for (int g = groups.size() - 1; g >= 0; g--) {
                    if (overlapsAny(dataMap, groups.get(g), row)) {
                        merged.addAll(groups.remove(g));
                    }
                }
                groups.add(merged);
            }
            groups.removeIf(group -> group.size() < 2);
            if (!groups.isEmpty()) {
                result.put(entry.getKey(), groups);
            }
        }
        return result;
    }

    private boolean overlapsAny(Map<Integer, Map<String, Object>> dataMap, Set<Integer> group, Integer row) {
        Date begin = (Date) dataMap.get(row).get(BEGIN_DATE);
        Date end = (Date) dataMap.get(row).get(END_DATE);
        for (Integer other : group) {
            Date otherBegin = (Date) dataMap.get(other).get(BEGIN_DATE);
            Date otherEnd = (Date) dataMap.get(other).get(END_DATE);
            if (!begin.after(otherEnd) && !otherBegin.after(end)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 重合行号拼成提示文本，如 "1,3;2,4"；分组间、行号间的分隔符为空时取 ";" 和 ","
     */
    public String getErrorInfo(Map<Long, List<Set<Integer>>> groupedIntersections, String groupSeparator,
            String rowSeparator) {
        String groupSep = groupSeparator == null ? ";" : groupSeparator;
        String rowSep = rowSeparator == null ? "," : rowSeparator;
        List<String> groups = new ArrayList<>();
        for (List<Set<Integer>> rowGroups : groupedIntersections.values()) {
            for (Set<Integer> rows : rowGroups) {
                List<String> rowNos = new ArrayList<>();
                rows.forEach(row -> rowNos.add(String.valueOf(row)));
                groups.add(String.join(rowSep, rowNos));
            }
        }
        return String.join(groupSep, groups);
    }
}
