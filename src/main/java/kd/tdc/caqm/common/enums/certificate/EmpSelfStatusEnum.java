/*
 * Holds the self-assessment states as text codes: not done "1", done "2", stopped "3", each
 * returned by getNumber.
 */
package kd.tdc.caqm.common.enums.certificate;

/**
 * @desc 员工自评状态 (caqm_empselfassess.selfassstatus)
 */
public enum EmpSelfStatusEnum {
    EMPSELF_NO("1"),
    EMPSELF_DONE("2"),
    EMPSELF_STOP("3");

    private final String number;

    EmpSelfStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
