/*
 * Stand-in for the Kingdee Cosmic platform (host, not this project's code).
 */
package kd.bos.logging;

public interface Log {

    void error(String msg, Throwable e);
}
