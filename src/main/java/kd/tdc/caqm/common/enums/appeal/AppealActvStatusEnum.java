/*
 * Pairs each appeal flow node with the string number stored in actvstatus; getNumber returns that
 * code.
 */
package kd.tdc.caqm.common.enums.appeal;

/**
 * @desc 申诉单据流程节点 (caqm_cerappealbill.actvstatus)
 */
public enum AppealActvStatusEnum {
    APPEAL_EXAMING("1"),
    APPEAL_RESO("2");

    private final String number;

    AppealActvStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
