/*
 * Material attribute codes for material production info; each of the four constants maps to a
 * fixed string code that getValue returns for comparing with stored values.
 */
package kd.mmc.fmm.common.enums;

/**
 * 物料属性（物料生产信息的 materialattr）
 */
public enum MaterialAttrEnum {

    /** 虚拟件 */
    PHANTOMPART("10020"),
    /** 自制件 */
    FABRICATEDPART("10030"),
    /** 外购件 */
    PURCHASEDPART("10040"),
    /** 委外加工件 */
    EXTERNALPROCESSINPART("10050");

    private final String value;

    MaterialAttrEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
