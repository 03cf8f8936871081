// Stand-in for the host platform: emptiness of any value (null, blank text, empty collection or array).
package kd.hr.hbp.common.util;

import java.util.Collection;
import java.util.Map;

public class HRObjectUtils {

    public static boolean isEmpty(Object value) {
        if (value instanceof CharSequence) {
            return ((CharSequence) value).toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return value == null || value instanceof Object[] && ((Object[]) value).length == 0;
    }
}
