/*
 * Stand-in for the Kingdee Cosmic platform (host, not this project's code): texts are kept in the code's language.
 */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
