/*
 * Helpers for the replacement-group codes on BOM entry rows. getAllReplacementGroupNo gathers the
 * distinct non-blank codes, and getMaxReplacementGroupNo reads those codes as integers and takes
 * the largest. transformReplacementNo turns an int back into code text, and isCoProductOrByProduct
 * tests the product-type codes "A" and "B".
 */
package kd.mmc.fmm.business.bom;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 替代组编码工具：分录的替代组编码（entryreplacegroup）为数字文本
 */
public class BomReplaceUtils {

    private BomReplaceUtils() {
    }

    /**
     * 分录中所有非空的替代组编码
     */
    public static Set<String> getAllReplacementGroupNo(DynamicObjectCollection entryEntities) {
        // A set keeps each code once, so a code shared by many rows is only parsed once.
        Set<String> replacementGroupNos = new HashSet<>(16);
        for (DynamicObject entryEntity : entryEntities) {
            String replacementGroupNo = entryEntity.getString("entryreplacegroup");
            if (StringUtils.isNotBlank(replacementGroupNo)) {
                replacementGroupNos.add(replacementGroupNo);
            }
        }
        return replacementGroupNos;
    }

    /**
     * 分录中最大的替代组编码，没有数字编码时为0
     */
    public static int getMaxReplacementGroupNo(DynamicObjectCollection entryEntities) {
        int max = 0;
        // Each code is trimmed before parsing and non-numeric codes are skipped. The result starts
        // at 0, so negative codes never lower it. For example, codes {"3", " 12", "A1"} give 12,
        // and an empty entry collection gives 0.
        for (String replacementGroupNo : getAllReplacementGroupNo(entryEntities)) {
            try {
                max = Math.max(max, Integer.parseInt(replacementGroupNo.trim()));
            } catch (NumberFormatException e) {
                // 非数字编码不参与取最大值
            }
        }
        return max;
    }

    /**
     * 产品类型为联产品（A）或副产品（B）
     */
    public static boolean isCoProductOrByProduct(String productType) {
        return "A".equals(productType) || "B".equals(productType);
    }

    /**
     * 替代组序号转为替代组编码
     */
    public static String transformReplacementNo(int replacementNo) {
        return String.valueOf(replacementNo);
    }
}
