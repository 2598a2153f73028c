package kd.mmc.fmm.common.enums;

/**
 * 物料属性
 */
public enum MaterialAttrEnum {

    /** 虚拟件 */
    PHANTOMPART("10020"),
    /** 外购件 */
    PURCHASEDPART("10040");

    private final String value;

    MaterialAttrEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
