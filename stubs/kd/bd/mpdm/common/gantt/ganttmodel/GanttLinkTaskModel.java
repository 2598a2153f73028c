/*
 * Stand-in for the manufacturing data app's Gantt link model: a link drawn on the Gantt chart from
 * one task bar (taskId) to another (taskLinkId), both Gantt row ids.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

public class GanttLinkTaskModel {

    private String taskId;
    private String taskLinkId;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskLinkId() {
        return taskLinkId;
    }

    public void setTaskLinkId(String taskLinkId) {
        this.taskLinkId = taskLinkId;
    }
}
