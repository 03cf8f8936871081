/*
 * Holds the appeal outcomes as text codes, "1" for approve and "2" for disapprove, exposed through
 * getNumber.
 */
package kd.tdc.caqm.common.enums.certificate;

/**
 * @desc 申诉结果 (appealresult)
 */
public enum AppealResultEnum {
    APPEAL_RESULT_APPROVE("1"),
    APPEAL_RESULT_DISAPPROVE("2");

    private final String number;

    AppealResultEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
