/*
 * BOM component quantity type; STEP carries code "C", the same code ProgramBusiness.stageEntryVal
 * tests as a literal.
 */
package kd.mmc.fmm.common.enums;

/**
 * BOM组件用量类型
 */
public enum MFTBOMEntryQtyTypeEnum {

    /** 阶梯 */
    STEP("C");

    private final String value;

    MFTBOMEntryQtyTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
