/*
 * Holds the qualification review states not done "1", done "2" and stopped "3", returned as text
 * codes by getNumber.
 */
package kd.tdc.caqm.common.enums.certificate;

/**
 * @desc 资格审查状态 (qualstatus)
 */
public enum QualExamStatusEnum {
    QUALEXAM_NO("1"),
    QUALEXAM_DONE("2"),
    QUALEXAM_STOP("3");

    private final String number;

    QualExamStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
