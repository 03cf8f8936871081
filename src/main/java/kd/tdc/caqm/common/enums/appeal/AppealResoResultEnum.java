/*
 * Pairs the pass and fail resolution outcomes with the string codes stored on the resolution bill.
 */
package kd.tdc.caqm.common.enums.appeal;

/**
 * @desc 申诉决议结果 (caqm_appealresobill.appealresoresult)
 */
public enum AppealResoResultEnum {
    PASS("1"),
    NO_PASS("2");

    private final String number;

    AppealResoResultEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
