/*
 * Stand-in for the manufacturing data app's Gantt utilities: reads the link that the Gantt chart
 * sends as JSON text, e.g. {"taskId": "task_0_101", "taskLinkId": "task_0_102"}.
 */
package kd.bd.mpdm.common.gantt.util;

import com.alibaba.fastjson.JSON;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttLinkTaskModel;

public class GanttUtils {

    public static GanttLinkTaskModel getGanttLinkTaskModel(String link) {
        return JSON.parseObject(link, GanttLinkTaskModel.class);
    }
}
