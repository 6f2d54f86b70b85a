/*
 * Stand-in for the Kingdee Cosmic platform (host, not this project's code): the in-memory store behind the
 * service helpers. Records are kept per entity, typed by the project's metadata; queries give one row per
 * combination of the rows of the entries they name (an empty entry gives one row of nulls).
 */
package kd.bos.orm;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Field;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Holds every record in static per-entity maps that last for the whole run and are shared by all
 * callers until clear, unlike the platform, which keeps records in its database. Ids come from one
 * counter, which loadData first raises past every loaded record and entry-row id, so records saved
 * later with an id of 0 never take an id already loaded.
 */
public class ORM {

    private static final Map<String, Map<Long, DynamicObject>> STORE = new LinkedHashMap<>();

    private static long nextId = 1;

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(DynamicObjectType type) {
        return new DynamicObject(type);
    }

    public static void clear() {
        STORE.clear();
        nextId = 1;
    }

    /** Adds the records of a data file: {"entity": [{"field": value, "entry": [{...}]}]}. */
    public static void loadData(InputStream in) throws IOException {
        List<DynamicObject> records = new ArrayList<>();
        new ObjectMapper().readTree(in).fields().forEachRemaining(entity -> entity.getValue().forEach(
                node -> records.add(fromJson(MetadataServiceHelper.getDataEntityType(entity.getKey()), node))));
        records.forEach(ORM::reserveIds);
        records.forEach(record -> save(new DynamicObject[]{record}));
    }

    private static DynamicObject fromJson(DynamicObjectType type, JsonNode node) {
        DynamicObject object = new DynamicObject(type);
        node.fields().forEachRemaining(field -> {
            IDataEntityProperty property = type.getProperty(field.getKey());
            JsonNode value = field.getValue();
            if (property instanceof EntryProp) {
                DynamicObjectType rowType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                value.forEach(row -> object.getDynamicObjectCollection(field.getKey()).add(fromJson(rowType, row)));
            } else {
                object.set(field.getKey(), value.isNull() ? null : value.isNumber() ? value.decimalValue()
                        : value.isBoolean() ? (Object) value.booleanValue() : value.asText());
            }
        });
        return object;
    }

    private static void reserveIds(DynamicObject object) {
        nextId = Math.max(nextId, object.getLong("id") + 1);
        forEachEntry(object, ORM::reserveIds);
    }

    private static void assignIds(DynamicObject object) {
        if (object.getLong("id") == 0) {
            object.set("id", nextId++);
        }
        forEachEntry(object, ORM::assignIds);
    }

    private static void forEachEntry(DynamicObject object, java.util.function.Consumer<DynamicObject> action) {
        object.getValues().values().stream().filter(v -> v instanceof DynamicObjectCollection)
                .forEach(rows -> ((DynamicObjectCollection) rows).forEach(action));
    }

    /** Stores copies of the objects; new records and entry rows get ids. */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            assignIds(object);
            STORE.computeIfAbsent(object.getDynamicObjectType().getName(), k -> new LinkedHashMap<>())
                    .put(object.getLong("id"), object.copy());
        }
    }

    /** The stored record, not a copy; null where there is none. */
    public static DynamicObject read(String entity, Object pk) {
        return STORE.getOrDefault(entity, Collections.emptyMap()).get(Long.valueOf(pk.toString()));
    }

    /** Rows of "path [as alias]" fields of the records that meet all filters, ordered by "field [desc]". */
    public static List<Map<String, Object>> query(String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectType type = MetadataServiceHelper.getDataEntityType(entity);
        List<String[]> selects = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (String field : fields.split(",")) {
            String[] pathAlias = field.trim().split("\\s+as\\s+");
            selects.add(new String[]{pathAlias[0], pathAlias[pathAlias.length - 1]});
            paths.add(pathAlias[0]);
        }
        for (QFilter filter : filters) {
            paths.addAll(filter.getProperties());
        }
        Set<String> entries = new LinkedHashSet<>();
        paths.stream().map(path -> path.split("\\.")[0])
                .filter(name -> type.getProperty(name) instanceof EntryProp).forEach(entries::add);

        List<DynamicObject> records = new ArrayList<>(STORE.getOrDefault(entity, Collections.emptyMap()).values());
        if (orderBy != null && !orderBy.isBlank()) {
            String[] order = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> comparator = Comparator.comparing(
                    record -> resolve(record, order[0], Collections.emptyMap()), ORM::compare);
            records.sort(order.length > 1 && order[1].equalsIgnoreCase("desc") ? comparator.reversed() : comparator);
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject record : records) {
            for (Map<String, DynamicObject> rows : combinations(record, entries)) {
                Function<String, Object> valueOf = path -> resolve(record, path, rows);
                boolean meets = true;
                for (QFilter filter : filters) {
                    meets = meets && filter.test(valueOf);
                }
                if (meets) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    selects.forEach(select -> row.put(select[1], valueOf.apply(select[0])));
                    result.add(row);
                }
            }
        }
        return result;
    }

    private static List<Map<String, DynamicObject>> combinations(DynamicObject record, Set<String> entries) {
        List<Map<String, DynamicObject>> combinations = List.of(new HashMap<>());
        for (String entry : entries) {
            List<DynamicObject> rows = new ArrayList<>(record.getDynamicObjectCollection(entry));
            if (rows.isEmpty()) {
                rows.add(null);
            }
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> combination : combinations) {
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> more = new HashMap<>(combination);
                    more.put(entry, row);
                    next.add(more);
                }
            }
            combinations = next;
        }
        return combinations;
    }

    /** The value at a dotted path: through references, and through the entry rows chosen for this row. */
    private static Object resolve(DynamicObject record, String path, Map<String, DynamicObject> rows) {
        String[] parts = path.trim().split("\\.");
        DynamicObject current = record;
        for (int i = 0; i < parts.length && current != null; i++) {
            IDataEntityProperty property = current.getDynamicObjectType().getProperty(parts[i]);
            if (property == null) {
                throw new IllegalArgumentException(current.getDynamicObjectType().getName() + " has no field " + parts[i]);
            }
            if (property instanceof EntryProp) {
                current = rows.get(parts[i]);
                continue;
            }
            Object value = current.get(parts[i]);
            if (i == parts.length - 1 || value == null || (i == parts.length - 2 && parts[i + 1].equals("id"))) {
                return value;
            }
            current = read(((Field) property).getKind(), value);
        }
        return null;
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    }

    /** The store as a data file holds it, dates as "yyyy-MM-dd HH:mm:ss". */
    public static Map<String, List<Map<String, Object>>> dump() {
        Map<String, List<Map<String, Object>>> data = new LinkedHashMap<>();
        STORE.forEach((entity, records) -> data.put(entity, records.values().stream().map(ORM::toJson).toList()));
        return data;
    }

    private static Map<String, Object> toJson(DynamicObject object) {
        Map<String, Object> json = new LinkedHashMap<>();
        object.getValues().forEach((name, value) -> {
            if (value instanceof Date) {
                value = new SimpleDateFormat(DynamicObject.DATE_FORMAT).format(value);
            } else if (value instanceof DynamicObjectCollection) {
                value = ((DynamicObjectCollection) value).stream().map(ORM::toJson).toList();
            }
            json.put(name, value);
        });
        return json;
    }
}
