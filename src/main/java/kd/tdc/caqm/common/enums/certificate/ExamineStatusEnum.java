/*
 * Holds the review states not done "1", done "2" and terminated "3" as text codes, read through
 * getNumber.
 */
package kd.tdc.caqm.common.enums.certificate;

/**
 * @desc 评审状态 (caqm_cerexamine.examinestatus)
 */
public enum ExamineStatusEnum {
    EXAMINE_NO("1"),
    EXAMINE_DONE("2"),
    EXAMINE_TERMINATE("3");

    private final String number;

    ExamineStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
