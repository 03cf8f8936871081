// Stand-in for the host platform: one query condition on a (dotted) field path.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {

    private final String property;

    private final String cp;

    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** True when the row meets the condition; a reference path without ".id" compares the referenced id. */
    public boolean test(DynamicObject row) {
        String actual = key(row.get(property));
        List<String> expected = new ArrayList<>();
        Collection<?> candidates = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        candidates.forEach(candidate -> expected.add(key(candidate)));
        // Only "=" and "in" are handled here, and any other operator such as ">" or "like" throws,
        // while the platform's QFilter accepts them.
        if (!"=".equals(cp) && !"in".equals(cp)) {
            throw new IllegalArgumentException("unsupported operator " + cp);
        }
        return expected.contains(actual);
    }

    private static String key(Object value) {
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value instanceof Number ? String.valueOf(((Number) value).longValue()) : value == null ? null : value.toString();
    }
}
