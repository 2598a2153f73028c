/*
 * Validates milestone template saves. Each tree entry row is checked for plan day order and for
 * the name or standard reference its business type needs, and then the predecessor links between
 * rows are checked for loops. MileStoneTplUtils.isMilestoneMulTask picks one of two loop checks.
 * The first walks a single predecessor per row as a chain. The second runs a depth-first search
 * over several predecessors per row, and adjustCycles closes each cycle it finds before the cycle
 * is shown as task names joined by arrows.
 */
package kd.pmc.pmpd.validator.project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.CollectionUtils;
import kd.pmc.pmpd.common.util.MileStoneTplUtils;

public class MileStoneTplSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity extend: this.dataEntities) {
            this.validate(extend);
        }
    }

    /**
     * 里程碑模板保存校验：
     * 开始时间不能晚于结束时间；
     */
    private void validate(ExtendedDataEntity extend) {
        DynamicObject dataEntity = extend.getDataEntity();
        String type = dataEntity.getString("type");
        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("treeentryentity");
        // Messages give the row as i + 1, its one-based position in the tree entry collection.
        for(int i = 0; i < entryCol.size(); i++) {
            DynamicObject entry = entryCol.get(i);
            String bizType = entry.getString("biztype");
            String mileStoneName = entry.getString("milestonename");
            String wbsName = entry.getString("wbsname");
            String taskName = entry.getString("taskname");

            int planBegin = entry.getInt("planbegin");
            int planFinish = entry.getInt("planfinish");
            DynamicObject standardTask = entry.getDynamicObject("standardtask");
            DynamicObject standardMile = entry.getDynamicObject("standardmile");

            // A zero plan day means the field is not filled in, so the order check runs only when
            // both are set. Begin 5 with finish 3 is an error; begin 0 with finish 3 is not.
            if (planBegin != 0 && planFinish != 0) {
                if (planBegin > planFinish) {
                    this.addErrorMessage(extend, String.format(ResManager.loadKDString("第%s行计划开始时间不能晚于计划完成时间。", "MileStoneTplSaveValidator_3", "mmc-fmm-opplugin"), i + 1));
                }
            }

            // Template type A needs the row's own milestone, WBS or task name for business type A,
            // B or C. Any other template type needs a standard reference instead. The branches are
            // exclusive, so a row gets at most one of these messages, and other business types are
            // not checked.
            if (StringUtils.equals("A", type)) {
                if (StringUtils.equals("A", bizType) && StringUtils.isBlank(mileStoneName)) {
                    this.addErrorMessage(extend, String.format(ResManager.loadKDString("第%s行里程碑名称不能为空。", "MileStoneTplSaveValidator_0", "mmc-fmm-opplugin"), i + 1));
                } else if (StringUtils.equals("B", bizType) && StringUtils.isBlank(wbsName)) {
                    this.addErrorMessage(extend, String.format(ResManager.loadKDString("第%s行WBS名称不能为空。", "MileStoneTplSaveValidator_1", "mmc-fmm-opplugin"), i + 1));
                } else if (StringUtils.equals("C", bizType) && StringUtils.isBlank(taskName)) {
                    this.addErrorMessage(extend, String.format(ResManager.loadKDString("第%s行任务名称不能为空。", "MileStoneTplSaveValidator_2", "mmc-fmm-opplugin"), i + 1));
                }
            } else {
                if (StringUtils.equals("A", bizType) && standardMile == null) {
                    this.addErrorMessage(extend, String.format(ResManager.loadKDString("第%s行标准里程碑不能为空。", "MileStoneTplSaveValidator_4", "mmc-fmm-opplugin"), i + 1));
                } else if (StringUtils.equals("B", bizType) && standardTask == null) {
                    this.addErrorMessage(extend, String.format(ResManager.loadKDString("第%s行标准任务不能为空。", "MileStoneTplSaveValidator_5", "mmc-fmm-opplugin"), i + 1));
                } else if (StringUtils.equals("C", bizType) && standardTask == null) {
                    this.addErrorMessage(extend, String.format(ResManager.loadKDString("第%s行标准任务不能为空。", "MileStoneTplSaveValidator_5", "mmc-fmm-opplugin"), i + 1));
                }
            }
        }

        // False means one predecessor id stored on the row itself; true means a set of them in the
        // pretasksubentry sub-entry.
        boolean isMilestoneMulTask = MileStoneTplUtils.isMilestoneMulTask();
        if (!isMilestoneMulTask) {
            // Both maps hold only rows that have a predecessor. A chain walk therefore gets null
            // once it reaches a row without one.
            Map<Long, Long> preMap = new HashMap<>();
            Map<Long, String> nameMap = new HashMap<>();

            for (DynamicObject entry : entryCol) {
                long preTaskId = entry.getLong("fronttaskid");
                if (preTaskId != 0L) {
                    preMap.put(entry.getLong("id"), preTaskId);
                    nameMap.put(entry.getLong("id"), entry.getString("taskname"));
                }
            }

            for (DynamicObject entry : entryCol) {
                if (preMap.containsKey(entry.getLong("id"))) {
                    Long key = entry.getLong("id");
                    Long value = preMap.get(key);
                    List<Long> chain = new ArrayList<>(16);
                    chain.add(key);
                    chain.add(value);
                    // stops when a node repeats without returning to the start node
                    Set<Long> seen = new HashSet<>();
                    seen.add(key);

                    // Rows 1 and 2 point to each other: key 1, value 2, chain [1, 2]. 2 is new,
                    // so value becomes preMap.get(2) = 1 and chain is [1, 2, 1]. The loop then
                    // stops because value equals key.
                    while(value != null && value != 0L && key.longValue() != value.longValue() && seen.add(value)) {
                        value = preMap.get(value);
                        chain.add(value);
                    }

                    // Only a chain that closes on its start row is reported, and every row in it
                    // has a name in nameMap. The break limits this mode to one loop message per
                    // template.
                    if (value != null && key.longValue() == value.longValue()) {
                        String path = chain.stream().map(nameMap::get).collect(Collectors.joining("->"));
                        this.addErrorMessage(extend, String.format(ResManager.loadKDString("存在循环引用，引用路径为：%s。", "MileStoneTplSaveValidator_6", "mmc-fmm-opplugin"), path));
                        break;
                    }
                }
            }
        } else {
            // Maps a row id to all its nonzero predecessor ids. A row whose sub-entry holds only
            // zero ids gets no key and no name.
            Map<Long, Set<Long>> preMap = new HashMap<>(16);
            Map<Long, String> nameMap = new HashMap<>(16);

            for (DynamicObject entry : entryCol) {
                long rowId = entry.getLong("id");
                DynamicObjectCollection pretasksubentrys = entry.getDynamicObjectCollection("pretasksubentry");

                for (DynamicObject pretasksubentry : pretasksubentrys) {
                    long preTaskId = pretasksubentry.getLong("fronttaskidnew");
                    if (preTaskId != 0L) {
                        Set<Long> preTaskIds = preMap.computeIfAbsent(rowId, k -> new HashSet<>());
                        preTaskIds.add(preTaskId);
                        nameMap.put(rowId, entry.getString("taskname"));
                    }
                }
            }

            List<List<Long>> cycles = findCycles(preMap);
            if (CollectionUtils.isNotEmpty(cycles)) {
                // Every cycle found gets its own message here, unlike the single-predecessor
                // branch.
                List<List<Long>> closedCycles = adjustCycles(cycles);
                closedCycles.forEach(cycle -> {
                    String path = cycle.stream().map(nameMap::get).collect(Collectors.joining("->"));
                    this.addErrorMessage(extend, String.format(ResManager.loadKDString("存在循环引用，引用路径为：%s。", "MileStoneTplSaveValidator_6", "mmc-fmm-opplugin"), path));
                });
            }
        }
    }

    /**
     * Closes each cycle by putting its last element before the first, so [1, 2, 3] becomes [3, 1,
     * 2, 3]. A one-element cycle (a row that is its own predecessor) is copied as is, and a null
     * or empty cycle becomes an empty list. Null or empty input gives an empty result, and the
     * input lists are not modified.
     */
    public static List<List<Long>> adjustCycles(List<List<Long>> cycles) {
        List<List<Long>> adjustedCycles = new ArrayList<>();
        if (cycles != null && !cycles.isEmpty()) {
            for (List<Long> cycle : cycles) {
                if (cycle != null && !cycle.isEmpty()) {
                    if (cycle.size() <= 1) {
                        adjustedCycles.add(new ArrayList<>(cycle));
                    } else {
                        List<Long> adjustedCycle = new ArrayList<>();
                        int lastIndex = cycle.size() - 1;
                        adjustedCycle.add(cycle.get(lastIndex));
                        adjustedCycle.addAll(cycle);
                        adjustedCycles.add(adjustedCycle);
                    }
                } else {
                    adjustedCycles.add(new ArrayList<>());
                }
            }

            return adjustedCycles;
        } else {
            return adjustedCycles;
        }
    }

    /**
     * The visited set is shared by all walks, so each node is expanded once. Each walk starts with
     * a fresh path list and path set.
     */
    private List<List<Long>> findCycles(Map<Long, Set<Long>> graph) {
        Set<Long> visited = new HashSet<>();
        List<List<Long>> cycles = new ArrayList<>();

        for (Long node : graph.keySet()) {
            if (!visited.contains(node)) {
                this.dfs(node, graph, visited, new ArrayList<>(), new HashSet<>(), cycles);
            }
        }

        return cycles;
    }

    /**
     * currentPath and currentPathSet hold the nodes on the current recursion path and are restored
     * on return. A neighbor found in the set closes a cycle, while a visited neighbor off the path
     * is ignored. So one cycle is recorded per back edge met, not every distinct cycle.
     */
    private void dfs(Long current, Map<Long, Set<Long>> graph, Set<Long> visited, List<Long> currentPath, Set<Long> currentPathSet, List<List<Long>> cycles) {
        visited.add(current);
        currentPath.add(current);
        currentPathSet.add(current);
        // An id that is not a key, such as a row without predecessors, has no neighbors and ends
        // that branch.
        Set<Long> neighbors = graph.getOrDefault(current, Collections.emptySet());

        for (Long neighbor : neighbors) {
            if (!visited.contains(neighbor)) {
                this.dfs(neighbor, graph, visited, currentPath, currentPathSet, cycles);
            } else if (currentPathSet.contains(neighbor)) {
                // Path [1, 2, 3] with neighbor 2 gives the cycle [2, 3].
                int cycleStartIndex = currentPath.indexOf(neighbor);
                List<Long> cycle = new ArrayList<>(currentPath.subList(cycleStartIndex, currentPath.size()));
                cycles.add(cycle);
            }
        }

        // Backtracks so that nodes from a finished branch do not stay on the path and count as
        // cycle members later.
        currentPath.remove(currentPath.size() - 1);
        currentPathSet.remove(current);
    }
}
