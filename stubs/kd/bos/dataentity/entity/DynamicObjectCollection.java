/*
 * Stand-in for the Kingdee Cosmic platform (host, not this project's code): the rows of an entry, or of a query.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
