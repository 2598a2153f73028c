/*
 * Checks task plan dates against the project's stages. The project keeps its stages in the
 * "stageentry" entry: the stage ("stage", by master id) and its planned start and end dates. A task
 * whose planned start or end lies outside one of its selected stages gets one message, keyed by
 * the id in its request map.
 */
package kd.pmc.pmts.business.helper;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TaskSaveStageServiceHelper {

    /**
     * 校验任务计划时间是否在所选项目阶段的时间范围内
     *
     * @param projectId 项目id
     * @param taskList  任务（id、projectstage 阶段主数据id集合、planstartdate、planenddate、op）
     * @return 任务id -> 提示信息，无冲突时为空
     */
    public static Map<Long, String> getTaskProjectStageMsg(long projectId, List<Map<String, Object>> taskList) {
        Map<Long, String> result = new HashMap<>(taskList.size());
        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, "pmpd_project");
        if (project == null) {
            return result;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        for (Map<String, Object> task : taskList) {
            Collection<?> stageIds = (Collection<?>) task.get("projectstage");
            Date start = (Date) task.get("planstartdate");
            Date end = (Date) task.get("planenddate");
            StringBuilder msg = new StringBuilder();
            for (DynamicObject stageRow : project.getDynamicObjectCollection("stageentry")) {
                DynamicObject stage = stageRow.getDynamicObject("stage");
                if (stage == null || !stageIds.contains(stage.getLong("masterid"))) {
                    continue;
                }
                Date stageStart = stageRow.getDate("planstartdate");
                Date stageEnd = stageRow.getDate("planenddate");
                boolean before = start != null && stageStart != null && start.before(stageStart);
                boolean after = end != null && stageEnd != null && end.after(stageEnd);
                if (before || after) {
                    msg.append(String.format(ResManager.loadKDString("任务计划时间超出项目阶段【%1$s】的时间范围(%2$s~%3$s)。",
                            "TaskSaveStageServiceHelper_0", "mmc-fmm-opplugin"), stage.getString("name"),
                            stageStart == null ? "" : sdf.format(stageStart), stageEnd == null ? "" : sdf.format(stageEnd)));
                }
            }
            if (msg.length() > 0) {
                result.put((Long) task.get("id"), msg.toString());
            }
        }
        return result;
    }
}
