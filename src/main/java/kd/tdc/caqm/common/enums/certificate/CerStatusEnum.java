/*
 * Holds the certification states from not submitted "1" to terminated "4", in the same code order
 * as the employee appeal states.
 */
package kd.tdc.caqm.common.enums.certificate;

/**
 * @desc 认证状态 (caqm_cerapplybill.cerstatus)
 */
public enum CerStatusEnum {
    SUBMIT_NO("1"),
    CER_IN("2"),
    CER_DONE("3"),
    CER_TERMINATE("4");

    private final String number;

    CerStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
