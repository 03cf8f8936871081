// Stand-in for the host platform: null-safe map helpers.
package kd.hr.hbp.common.util;

import java.util.Map;

public class HRMapUtils {

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }
}
