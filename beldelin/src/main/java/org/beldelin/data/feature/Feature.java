package org.beldelin.data.feature;

import java.util.List;

import org.locationtech.jts.geom.Geometry;

/**
 * A geographic entity: an identifier, a geometry and named attributes.
 */
public interface Feature {

    Object getId();

    Geometry getGeometry();

    /**
     * @param name attribute name
     * @return the attribute value or null if this feature has no such attribute
     */
    Object getAttribute(String name);

    List<String> getAttributeNames();
}
