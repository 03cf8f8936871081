/*
 * Pairs the pending and finished resolution states with the string codes stored in
 * appealresostatus, read through getNumber.
 */
package kd.tdc.caqm.common.enums.appeal;

/**
 * @desc 申诉决议状态 (caqm_appealresobill.appealresostatus)
 */
public enum AppealResoStatusEnum {
    RESOLUTION_NO("1"),
    RESOLUTION_DONE("2");

    private final String number;

    AppealResoStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
