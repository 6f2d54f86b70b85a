/*
 * Stand-in for the Kingdee Cosmic platform (host, not this project's code): the type of an entity or of an
 * entry row, made from the project's metadata. A field's kind is text, decimal, long, boolean, date, or the
 * name of the entity that it references.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {

    private final String name;

    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
        addProperty(new Field("id", "long"));
    }

    public String getName() {
        return name;
    }

    public Collection<IDataEntityProperty> getProperties() {
        return properties.values();
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public void addProperty(IDataEntityProperty property) {
        properties.put(property.getName(), property);
    }

    public static class Field implements IDataEntityProperty {

        private final String name;

        private final String kind;

        public Field(String name, String kind) {
            this.name = name;
            this.kind = kind;
        }

        @Override
        public String getName() {
            return name;
        }

        public String getKind() {
            return kind;
        }
    }
}
