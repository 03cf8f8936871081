// Stand-in for the host platform: null-safe array helpers.
package kd.hr.hbp.common.util;

public class HRArrayUtils {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }
}
