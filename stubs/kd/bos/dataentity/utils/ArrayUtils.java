/*
 * Stand-in for the Kingdee Cosmic platform (host, not this project's code).
 */
package kd.bos.dataentity.utils;

public class ArrayUtils {

    public static boolean isNotEmpty(Object[] array) {
        return array != null && array.length > 0;
    }
}
