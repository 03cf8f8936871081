/*
 * Pairs the submitted and unsubmitted deal states with the string codes stored in the field.
 */
package kd.tdc.caqm.common.enums.appeal;

/**
 * @desc 申诉处理状态 (caqm_cerappealbill.dealstatus)
 */
public enum AppealDealStatusEnum {
    SUBMIT_NO("1"),
    SUBMIT_YES("2");

    private final String number;

    AppealDealStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
