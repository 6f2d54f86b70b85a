/*
 * Stand-in for the Kingdee Cosmic platform (host, not this project's code): logs to standard error.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return (msg, e) -> System.err.println("ERROR " + clazz.getSimpleName() + ": " + msg);
    }
}
