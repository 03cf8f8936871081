/*
 * Holds the two process nodes of a certification apply bill as codes "1" and "2", read through
 * getNumber.
 */
package kd.tdc.caqm.common.enums.certificate;

/**
 * @desc 认证申请流程节点 (caqm_cerapplybill.actvstatus)
 */
public enum ActvStatusEnum {
    EXAMINE_RESOLUTION("1"),
    CER_RESAUDIT("2");

    private final String number;

    ActvStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
