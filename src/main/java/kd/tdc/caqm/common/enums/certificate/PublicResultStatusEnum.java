/*
 * Holds six publicity result states, "1" to "6"; TIME_NOT_UP and PUBLICITY_DOING share names with
 * the bill states but carry codes "3" and "4" here, not "1" and "2".
 */
package kd.tdc.caqm.common.enums.certificate;

/**
 * @desc 公示结果状态 (caqm_publicityresult.publicitystatus)
 */
public enum PublicResultStatusEnum {
    WAIT("1"),
    RE_WAIT("2"),
    TIME_NOT_UP("3"),
    PUBLICITY_DOING("4"),
    PUBLICITY_DONE("5"),
    TERMINATE("6");

    private final String number;

    PublicResultStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
