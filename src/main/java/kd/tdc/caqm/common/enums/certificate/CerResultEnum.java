/*
 * Holds the certification outcome codes, "1" pass and "2" fail; the appeal tests treat an apply
 * with "1" as needing no appeal.
 */
package kd.tdc.caqm.common.enums.certificate;

/**
 * @desc 认证结果 (caqm_cerapplybill.cerresult)
 */
public enum CerResultEnum {
    CER_PASS("1"),
    CER_NOPASS("2");

    private final String number;

    CerResultEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
