/*
 * Checks each process row's parent-process-number text against the process numbers of the same
 * collection and returns the first failing row's localized message. Each row is checked in order
 * for integer format, then existence, then not pointing to itself.
 */
package kd.mmc.fmm.business.programe;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 工序分录校验业务
 */
public class ProgramProEntryValBusiness {

    /**
     * 校验上级工序号：需为整数，需是工序分录中已有的工序号，且不能是本行的工序号
     *
     * @return 第一个有误行的错误信息，全部正确时为空串
     */
    public String parentProNoVal(DynamicObjectCollection proEntryCol) {
        // Collecting every number first lets a row name a parent that appears in a later row.
        // Duplicate numbers collapse.
        Set<Integer> processNos = new HashSet<>(proEntryCol.size());
        for (DynamicObject row : proEntryCol) {
            processNos.add(row.getInt("processno"));
        }
        for (int i = 0; i < proEntryCol.size(); i++) {
            DynamicObject row = proEntryCol.get(i);
            String parentProcessNoStr = row.getString("parentprocessno");
            // A blank parent means no parent, and the row is skipped.
            if (StringUtils.isBlank(parentProcessNoStr)) {
                continue;
            }
            int parentProcessNo;
            try {
                // Trimming accepts " 20 " as 20. A value such as "20a" fails here.
                parentProcessNo = Integer.parseInt(parentProcessNoStr.trim());
            } catch (NumberFormatException e) {
                return String.format(ResManager.loadKDString("工序分录第%1$s行：“上一级工序号”录入有误，请检查是否为整数。",
                        "ProgramProEntryValBusiness_0", "mmc-fmm-business"), i + 1);
            }
            if (!processNos.contains(parentProcessNo)) {
                return String.format(ResManager.loadKDString("工序分录第%1$s行：“上一级工序号”%2$s在工序分录中不存在，请修改。",
                        "ProgramProEntryValBusiness_1", "mmc-fmm-business"), i + 1, parentProcessNo);
            }
            // The self check comes after the existence check. For example, a row numbered 10 with
            // parent "10" passes existence and then fails here.
            if (parentProcessNo == row.getInt("processno")) {
                return String.format(ResManager.loadKDString("工序分录第%1$s行：“上一级工序号”不能是本行的工序号，请修改。",
                        "ProgramProEntryValBusiness_2", "mmc-fmm-business"), i + 1);
            }
        }
        return "";
    }
}
