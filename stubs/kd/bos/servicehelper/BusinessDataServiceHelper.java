/*
 * Stand-in for the Kingdee Cosmic platform (host, not this project's code): loads copies of stored records;
 * only SaveServiceHelper.save changes the store.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entityName) {
        MetadataServiceHelper.getDataEntityType(entityName);
        DynamicObject stored = ORM.read(entityName, pk);
        return stored == null ? null : stored.copy();
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    /** The stand-in keeps no cache apart from the store: the same as loadSingle. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    /** Whole records (every field, whatever selectProperties names) that meet the filters. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return ORM.query(entityName, "id", filters, "").stream().map(row -> row.get("id")).distinct()
                .map(id -> loadSingle(id, entityName)).toArray(DynamicObject[]::new);
    }
}
