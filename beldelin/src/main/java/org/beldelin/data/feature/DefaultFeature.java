package org.beldelin.data.feature;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Geometry;

/**
 * Feature holding its attribute names and values in two parallel lists.
 */
public class DefaultFeature extends AbstractSimpleFeature {

    private final Object id;
    private final Geometry geometry;
    private final List<String> attrNames;
    private final List<Object> attrValues;

    public DefaultFeature(Object id, Geometry geometry) {
        this(id, geometry, new ArrayList<String>(), new ArrayList<Object>());
    }

    /**
     * The lists are copied, so fixed-size lists may be given and attributes added later.
     */
    public DefaultFeature(Object id, Geometry geometry, List attrNames, List attrValues) {
        this.id = id;
        this.geometry = geometry;
        this.attrNames = new ArrayList<>(attrNames);
        this.attrValues = new ArrayList<>(attrValues);
    }

    /**
     * Adds an attribute, or replaces its value if this feature already has it.
     */
    public void addAttribute(String name, Object value) {
        int ind = attrNames.indexOf(name);
        if(ind == -1) {
            attrNames.add(name);
            attrValues.add(value);
        } else {
            attrValues.set(ind, value);
        }
    }

    @Override
    public Object getId() {
        return id;
    }

    @Override
    public Geometry getGeometry() {
        return geometry;
    }

    @Override
    public Object getAttribute(int ind) {
        return attrValues.get(ind);
    }

    @Override
    public List<String> getAttributeNames() {
        return attrNames;
    }
}
