/*
 * Holds the bill states SAVE "A" and SUBMIT "B"; the tests also expect other letters such as "F"
 * and "G" that have no constant here.
 */
package kd.tdc.caqm.common.enums.certificate;

/**
 * @desc 单据状态 (billstatus / auditstatus)
 */
public enum AuditStatusEnum {
    SAVE("A"),
    SUBMIT("B");

    private final String code;

    AuditStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
