/*
 * Checks a process entry collection for repeated process numbers and returns a localized message
 * for the first repeat, or an empty string.
 */
package kd.mmc.fmm.business.programe;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * 工序号业务
 */
public class ProcessNoBusiness {

    /**
     * 校验工序号是否重复（未录入的工序号0不参与）
     *
     * @return 第一个重复行的错误信息，没有重复时为空串
     */
    public String proNoRepeatVal(DynamicObjectCollection proEntryCol) {
        Set<Integer> processNos = new HashSet<>(proEntryCol.size());
        for (int i = 0; i < proEntryCol.size(); i++) {
            DynamicObject row = proEntryCol.get(i);
            int processNo = row.getInt("processno");
            // Set.add returns false on the second sighting, so the message names the later row of
            // the pair, counted from 1. Process number 0 never counts. For example, numbers 10, 0,
            // 20, 10 report row 4 with number 10.
            if (processNo != 0 && !processNos.add(processNo)) {
                return String.format(ResManager.loadKDString("工序第“%1$s”行工序号“%2$s”重复，请修改。",
                        "ProcessNoBusiness_0", "mmc-fmm-business"), i + 1, processNo);
            }
        }
        return "";
    }
}
