/*
 * On submit, moves every material row of a formula that has neither a group id nor a process
 * number onto the first process row of entryentity. Each such row becomes its own group under a
 * freshly generated long id and copies that process's number, pk, stage and stage description. Its
 * pending amounts (quantity numerator, fixed scrap, output rate and the stage rows' numerator and
 * fixed scrap) move into the assigned fields, and the pending fields are set to zero.
 */
package kd.mmc.fmm.business.programe;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;

/**
 * 产品配方自动分配
 */
public class ProgramAutoAssignUtils {

    private ProgramAutoAssignUtils() {
    }

    /**
     * 提交时自动分配：未分组且未分配工序（工序号为0）的物料行，整行分配到第一行工序，
     * 成为只有自身一行的分配组——待分配的用量分子、固定损耗、产出比例及阶梯待分配数量全部转为已分配。
     * 没有工序分录时不分配。
     */
    public static void autoAssignBySubmit(DynamicObject programe) {
        DynamicObjectCollection entryEntity = programe.getDynamicObjectCollection("entryentity");
        if (entryEntity.isEmpty()) {
            return;
        }
        DynamicObject process = entryEntity.get(0);
        for (DynamicObject row : programe.getDynamicObjectCollection("groupentity")) {
            // A group id or a nonzero process number marks a row as already handled, so only rows
            // with both empty change. A second call on the same formula therefore changes nothing.
            if (StringUtils.isNotBlank(row.getString("groupid")) || row.getInt("entryprono") != 0) {
                continue;
            }
            // A new id for each row means no two auto-assigned rows share a group.
            row.set("groupid", String.valueOf(ID.genLongId()));
            row.set("entryprono", process.getInt("processno"));
            row.set("proentryid", String.valueOf(process.getPkValue()));
            row.set("prodstage", process.getDynamicObject("prostatge"));
            row.set("groupstatgedesc", process.getString("prostatgedesc"));
            row.set("stage", process.getBoolean("isstage"));
            // 待分配转为已分配
            row.set("qtynumerator", row.getBigDecimal("entryqtynumerator"));
            row.set("assignnumerator", BigDecimal.ZERO);
            row.set("assignrate", row.getBigDecimal("fixscrap"));
            row.set("tobeassignrate", BigDecimal.ZERO);
            row.set("assignentryprorate", row.getBigDecimal("entryprorate"));
            row.set("unassignentryprorate", BigDecimal.ZERO);
            // Stage rows get the same move, so the parent row and its stages stay consistent.
            for (DynamicObject subRow : row.getDynamicObjectCollection("stageentity")) {
                subRow.set("assignedstagenumerator", subRow.getBigDecimal("stagenumerator"));
                subRow.set("assignstagenumerator", BigDecimal.ZERO);
                subRow.set("assginedstagefixscrap", subRow.getBigDecimal("stagefixscrap"));
                subRow.set("assginstagefixscrap", BigDecimal.ZERO);
            }
        }
    }
}
