/*
 * Pairs review states with stored codes; new review bills start at EXAMINE_NO, which
 * sendTemplatemessage also filters on.
 */
package kd.tdc.caqm.common.enums.appeal;

/**
 * @desc 申诉评审状态 (caqm_appealexambill.appealexamstatus)
 */
public enum AppealExamStatusEnum {
    EXAMINE_NO("1"),
    EXAMINE_DONE("2");

    private final String number;

    AppealExamStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
