/*
 * Stand-in for the Kingdee Cosmic platform (host, not this project's code): a record, an entry row or a query
 * row. Typed objects take the platform's defaults (text "", decimal 0, boolean false, reference and date null)
 * and convert what is set to the field's kind; a reference holds the id and is read from the store when asked.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Field;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject extends DataEntityBase {

    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            for (IDataEntityProperty property : type.getProperties()) {
                values.put(property.getName(), defaultValue(property));
            }
        }
    }

    private static Object defaultValue(IDataEntityProperty property) {
        if (property instanceof EntryProp) {
            return new DynamicObjectCollection();
        }
        switch (((Field) property).getKind()) {
            case "text":
                return "";
            case "decimal":
                return BigDecimal.ZERO;
            case "long":
                return 0L;
            case "boolean":
                return false;
            default:
                return null;
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        IDataEntityProperty property = type == null ? null : type.getProperty(name);
        if (type != null && property == null) {
            throw new IllegalArgumentException(type.getName() + " has no field " + name);
        }
        values.put(name, property instanceof Field ? convert(((Field) property).getKind(), value) : value);
    }

    private static Object convert(String kind, Object value) {
        if (value == null) {
            return null;
        }
        switch (kind) {
            case "text":
                return value.toString();
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "boolean":
                return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
            case "date":
                if (value instanceof Number) {
                    return new Date(((Number) value).longValue());
                }
                return value instanceof Date ? value : parseDate(value.toString());
            default: // long and references hold ids
                if (value instanceof DynamicObject) {
                    return ((DynamicObject) value).getPkValue();
                }
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
        }
    }

    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? DATE_FORMAT : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value == null || value.toString().isEmpty()) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = values.get(name);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = values.get(name);
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    public Date getDate(String name) {
        return (Date) values.get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = values.get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        return BusinessDataServiceHelper.loadSingle(value, ((Field) type.getProperty(name)).getKind());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.get(name);
    }

    /** A copy with copies of its entry rows. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                ((DynamicObjectCollection) value).forEach(row -> rows.add(row.copy()));
                value = rows;
            }
            copy.values.put(name, value);
        });
        return copy;
    }
}
