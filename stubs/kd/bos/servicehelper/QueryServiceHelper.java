/*
 * Stand-in for the Kingdee Cosmic platform (host, not this project's code): plain rows of a query.
 */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBys) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (java.util.Map<String, Object> values : ORM.query(entityName, selectFields, filters, orderBys)) {
            // Rows get no entity type here; platform query rows carry a type of the selected
            // fields.
            DynamicObject row = new DynamicObject(null);
            values.forEach(row::set);
            rows.add(row);
        }
        return rows;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys) {
        return new DataSet(ORM.query(entityName, selectFields, filters, orderBys));
    }
}
