/*
 * Holds the publicity bill states "1" to "4": not yet due, running, done and rejected; the same
 * names carry different codes in the publicity result states.
 */
package kd.tdc.caqm.common.enums.certificate;

/**
 * @desc 公示单状态 (caqm_publicitybill.publicitystatus)
 */
public enum PublicBillStatusEnum {
    TIME_NOT_UP("1"),
    PUBLICITY_DOING("2"),
    PUBLICITY_DONE("3"),
    REJECTION("4");

    private final String number;

    PublicBillStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
