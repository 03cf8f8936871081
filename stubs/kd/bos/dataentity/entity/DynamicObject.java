// Stand-in for the host platform: one row of an entity or entry, values by field name.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class DynamicObject extends DataEntityBase implements Serializable {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(String entityNumber) {
        this(new DynamicObjectType(entityNumber));
    }

    /** The raw values: references as rows or bare ids, entries as collections. */
    public Map<String, Object> getValues() {
        return values;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        Long id = toId(values.get("id"));
        return id == null ? Long.valueOf(0L) : id;
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            // A field the row was never given yields null in this stub, except that "id" falls
            // back to the primary key and a name ending in _id gives the id held by the field
            // without that suffix; the platform's DynamicObject instead checks the name against
            // the entity type's properties and throws for a property the type does not define.
            if (values.containsKey(path)) {
                return values.get(path);
            }
            if ("id".equals(path)) {
                return getPkValue();
            }
            return path.endsWith("_id") ? toId(values.get(path.substring(0, path.length() - 3))) : null;
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        Object value = values.get(head);
        if (value != null && !(value instanceof DynamicObject) && "id".equals(rest)) {
            return toId(value);
        }
        DynamicObject ref = getDynamicObject(head);
        return ref == null ? null : ref.get(rest);
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            values.put(path, value);
            return;
        }
        DynamicObject ref = getDynamicObject(path.substring(0, dot));
        if (ref != null) {
            ref.set(path.substring(dot + 1), value);
        }
    }

    public DynamicObject getDynamicObject(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            DynamicObject ref = getDynamicObject(path.substring(0, dot));
            return ref == null ? null : ref.getDynamicObject(path.substring(dot + 1));
        }
        Object value = values.get(path);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        Long id = toId(value);
        if (id == null || id == 0L) {
            return null;
        }
        String entity = Store.refEntity(type.getName(), path);
        DynamicObject ref = entity == null ? null : Store.get().find(entity, id);
        if (ref == null) {
            ref = new DynamicObject(entity == null ? path : entity);
            ref.set("id", id);
        }
        values.put(path, ref);
        return ref;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            DynamicObject ref = getDynamicObject(path.substring(0, dot));
            return ref == null ? new DynamicObjectCollection(new DynamicObjectType(path.substring(dot + 1)))
                    : ref.getDynamicObjectCollection(path.substring(dot + 1));
        }
        Object value = values.get(path);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        // Any entry key that was never set gets a new empty collection, kept on the row so later
        // calls share it; the platform class throws for an entry its type does not define rather
        // than creating one.
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(path));
        values.put(path, rows);
        return rows;
    }

    public long getLong(String path) {
        Object value = get(path);
        if (value instanceof DynamicObject || value instanceof String) {
            Long id = toId(value);
            return id == null ? 0L : id;
        }
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public String getString(String path) {
        Object value = get(path);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String path) {
        Object value = get(path);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        String text = value.toString().trim();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public BigDecimal getBigDecimal(String path) {
        Object value = get(path);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    /** The id held by a reference value: a row, a number or a number's text. */
    public static Long toId(Object value) {
        if (value instanceof DynamicObject) {
            return (Long) ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(type.getName()).append('{');
        values.forEach((key, value) -> {
            if (text.charAt(text.length() - 1) != '{') {
                text.append(", ");
            }
            Object shown = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                    : value instanceof Date ? getString(key) : value;
            text.append(key).append('=').append(shown);
        });
        return text.append('}').toString();
    }
}
