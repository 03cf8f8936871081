/*
 * Holds the qualification review outcomes, "1" for pass and "2" for fail, each returned as text by
 * getNumber.
 */
package kd.tdc.caqm.common.enums.certificate;

/**
 * @desc 资格审查结果 (qualresult)
 */
public enum QualExamResultEnum {
    QUALEXAM_PASS("1"),
    QUALEXAM_NOPASS("2");

    private final String number;

    QualExamResultEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
