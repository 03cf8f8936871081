/*
 * Holds the review states of an apply bill (to audit "1", done "2", terminated "3"), exposed
 * through getCode rather than getNumber.
 */
package kd.tdc.caqm.common.enums.certificate;

/**
 * @desc 认证复审状态 (caqm_cerapplybill.cerauditstatus)
 */
public enum CerAuditStatusEnum {
    TO_AUDIT("1"),
    DONE_AUDIT("2"),
    TER_AUDIT("3");

    private final String code;

    CerAuditStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
