/*
 * Logs at info level how long a business run took, together with its entity and labels.
 */
package kd.mmc.fmm.common.metrics;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 性能监控上报：把业务执行耗时和标签写入日志
 */
public class IntellExceBizMetricsHelper {

    private static final Log logger = LogFactory.getLog(IntellExceBizMetricsHelper.class);

    /**
     * @param startTime 开始时间（毫秒）
     * @param entity    实体编码
     * @param labels    监控标签
     */
    public static void bizMetrics(long startTime, String entity, Map<String, String> labels) {
        // The cost is the current time minus startTime, in milliseconds. For example, a start of
        // 1000 and a now of 1250 log cost=250ms. startTime must come from
        // System.currentTimeMillis, as IntellExceBizMetricsRecord.getStartTime does.
        long cost = System.currentTimeMillis() - startTime;
        logger.info("bizMetrics entity=" + entity + ", cost=" + cost + "ms, labels=" + labels);
    }
}
