/*
 * Stand-in for the Kingdee Cosmic platform (host, not this project's code).
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
