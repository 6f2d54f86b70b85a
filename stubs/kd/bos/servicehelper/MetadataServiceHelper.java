/*
 * Stand-in for the Kingdee Cosmic platform (host, not this project's code): entity types from the project's
 * metadata resource pmts_metadata.json ({"entity": {"field": "kind or referenced entity", "entry": {...}}}).
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * Types are built once, in the static block, from the resource alone, unlike the platform, which
 * takes them from its deployed metadata.
 */
public class MetadataServiceHelper {

    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();

    static {
        try (InputStream in = MetadataServiceHelper.class.getResourceAsStream("/pmts_metadata.json")) {
            new ObjectMapper().readTree(in).fields().forEachRemaining(entity ->
                    TYPES.put(entity.getKey(), fill(new BasedataEntityType(entity.getKey()), entity.getValue())));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static DynamicObjectType fill(DynamicObjectType type, JsonNode fields) {
        fields.fields().forEachRemaining(field -> type.addProperty(field.getValue().isObject()
                ? new EntryProp(fill(new DynamicObjectType(field.getKey()), field.getValue()))
                : new DynamicObjectType.Field(field.getKey(), field.getValue().asText())));
        return type;
    }

    public static DynamicObjectType getDataEntityType(String entityName) {
        DynamicObjectType type = TYPES.get(entityName);
        if (type == null) {
            throw new IllegalArgumentException("no metadata for " + entityName);
        }
        return type;
    }
}
