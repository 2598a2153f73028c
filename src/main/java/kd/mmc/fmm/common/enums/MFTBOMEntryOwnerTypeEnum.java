/*
 * BOM component owner type; the single ORG constant carries the entity key "bos_org", which
 * getValue returns.
 */
package kd.mmc.fmm.common.enums;

/**
 * BOM组件货主类型
 */
public enum MFTBOMEntryOwnerTypeEnum {

    /** 组织 */
    ORG("bos_org");

    private final String value;

    MFTBOMEntryOwnerTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
