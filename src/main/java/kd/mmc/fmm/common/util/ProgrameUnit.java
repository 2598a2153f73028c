/*
 * Holds the recipe material fields that the system fills in and keeps the same across a group.
 */
package kd.mmc.fmm.common.util;

/**
 * 产品配方常量
 */
public class ProgrameUnit {

    /**
     * 物料分录中由系统维护的字段（BOM展开来源、父项信息），同一分组内保持一致
     */
    public static final String[] SYS_FIELDS_GROUP_ENTRY = {"createtype", "sourceid", "childbom", "bomentryid",
            "parentmat", "parentmatno"};

    private ProgrameUnit() {
    }
}
