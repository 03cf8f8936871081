/*
 * Defines only the passing resolution result, code "1"; any other stored code has no constant in
 * this enum.
 */
package kd.tdc.caqm.common.enums.certificate;

/**
 * @desc 决议结果 (caqm_cerresolution.resoresult, caqm_publicityresult.changeresult)
 */
public enum ResolutionResultEnum {
    PASS("1");

    private final String number;

    ResolutionResultEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
