/*
 * Holds the single expiry-date unit YEAR with code "1", returned by getNumber to compare against
 * stored field text.
 */
package kd.tdc.caqm.common.enums.baseconfig;

/**
 * @desc 有效期单位 (qualirequireentity.expirydateunit)
 */
public enum ExpiryDateUnitEnum {
    YEAR("1");

    private final String number;

    ExpiryDateUnitEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
