/*
 * Holds a static string-to-Long conversion helper and cannot be instantiated.
 */
package kd.tdc.caqm.bussiness.infrastructure.utils;

/**
 * @desc 通用工具类
 */
public class CommonUtils {

    private CommonUtils() {
    }

    public static Long[] StringToLong(String[] strArr) {
        Long[] result = new Long[strArr.length];
        for (int i = 0; i < strArr.length; i++) {
            // Each entry is trimmed first, so {" 12", "7 "} gives [12, 7]; a non-numeric entry
            // throws NumberFormatException.
            result[i] = Long.valueOf(strArr[i].trim());
        }
        return result;
    }
}
