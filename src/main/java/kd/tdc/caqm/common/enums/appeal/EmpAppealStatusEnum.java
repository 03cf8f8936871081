/*
 * Maps the four employee appeal states to codes "1" to "4"; the tests expect submit to set "2",
 * refuse "4" and unsubmit "1".
 */
package kd.tdc.caqm.common.enums.appeal;

/**
 * @desc 员工申诉状态 (caqm_cerappealbill.appealstatus)
 */
public enum EmpAppealStatusEnum {
    SUBMIT_NO("1"),
    APPEAL_IN("2"),
    APPEAL_DONE("3"),
    APPEAL_TERMINATE("4");

    private final String number;

    EmpAppealStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
