/*
 * Lists the five arrangement stages, each paired with the string number stored on the bill and
 * returned by getNumber.
 */
package kd.tdc.caqm.common.enums.appeal;

/**
 * @desc 申诉评审安排状态 (caqm_appealarrange.arrangestatus)
 */
public enum AppealArrangeStatusEnum {
    START_NO("1"),
    EXAMINE_IN("2"),
    RESO_IN("3"),
    HAS_DONE("4"),
    APPEAL_TERMINATE("5");

    private final String number;

    AppealArrangeStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
