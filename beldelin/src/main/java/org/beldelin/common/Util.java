package org.beldelin.common;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.extended.JavaClassConverter;

/**
 * Shared helpers.
 */
public final class Util {

    private Util() {
    }

    /**
     * @return a new XStream allowed to read the project's classes, which writes class values under
     * their aliases
     */
    public static XStream getXStream() {
        XStream xstream = new XStream();
        xstream.allowTypesByWildcard(new String[] {"org.beldelin.**"});
        xstream.registerConverter(new JavaClassConverter(xstream.getMapper()) { });
        return xstream;
    }
}
