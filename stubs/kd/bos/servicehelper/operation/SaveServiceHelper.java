/*
 * Stand-in for the Kingdee Cosmic platform (host, not this project's code).
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    public static void save(DynamicObject[] dataEntities) {
        ORM.save(dataEntities);
    }
}
