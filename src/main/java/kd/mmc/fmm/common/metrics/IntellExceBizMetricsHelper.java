package kd.mmc.fmm.common.metrics;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 业务性能指标上报：把耗时和标签写入日志
 */
public class IntellExceBizMetricsHelper {

    private static final Log log = LogFactory.getLog(IntellExceBizMetricsHelper.class);

    public static void bizMetrics(long startTime, String entity, Map<String, String> labels) {
        long cost = System.currentTimeMillis() - startTime;
        log.info("bizMetrics entity=" + entity + ", cost=" + cost + "ms, labels=" + labels);
    }
}
