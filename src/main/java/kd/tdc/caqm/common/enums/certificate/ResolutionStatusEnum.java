/*
 * Holds the resolution states not done "1", done "2" and stopped "3", in the same code pattern as
 * the review and self-assessment states.
 */
package kd.tdc.caqm.common.enums.certificate;

/**
 * @desc 决议状态 (caqm_cerresolution.resostatus)
 */
public enum ResolutionStatusEnum {
    RESOLUTION_NO("1"),
    RESOLUTION_DONE("2"),
    RESOLUTION_STOP("3");

    private final String number;

    ResolutionStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
