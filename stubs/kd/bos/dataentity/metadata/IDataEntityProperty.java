/*
 * Stand-in for the Kingdee Cosmic platform (host, not this project's code): a field or an entry of an entity.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
