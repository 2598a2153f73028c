/*
 * Mutable holder for one measured run. The setters fill the labels, recordStartTime stamps the
 * clock, and getStartTime and getLabels feed IntellExceBizMetricsHelper.bizMetrics.
 * recordStartTime must be called before the work. Otherwise startTime stays 0 and the logged cost
 * equals the whole current epoch time.
 */
package kd.mmc.fmm.common.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 性能监控记录：一次业务执行的开始时间及其标签（实体、操作编码、数据量）
 */
public class IntellExceBizMetricsRecord {

    private String entity;
    private String number;
    private String idcount;
    /**
     * Stays 0 until recordStartTime runs.
     */
    private long startTime;

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setIdcount(String idcount) {
        this.idcount = idcount;
    }

    /**
     * 记录开始时间
     */
    public void recordStartTime() {
        this.startTime = System.currentTimeMillis();
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * 监控标签：entity、number、idcount
     */
    public Map<String, String> getLabels() {
        // The insertion order fixes the logged order as entity, number, idcount. Labels that were
        // never set appear as null.
        Map<String, String> labels = new LinkedHashMap<>(4);
        labels.put("entity", entity);
        labels.put("number", number);
        labels.put("idcount", idcount);
        return labels;
    }
}
