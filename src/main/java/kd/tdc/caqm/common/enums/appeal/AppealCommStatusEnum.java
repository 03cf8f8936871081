/*
 * Pairs each communication status with its stored string; trigerComm starts every new bill at
 * SUBMIT_NO.
 */
package kd.tdc.caqm.common.enums.appeal;

/**
 * @desc 申诉沟通状态 (caqm_appealcommbill.commstatus)
 */
public enum AppealCommStatusEnum {
    SUBMIT_NO("1"),
    APPEAL_DONE("2"),
    HAS_ABANDON("3");

    private final String number;

    AppealCommStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
