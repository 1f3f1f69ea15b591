/*
 * Stand-in for GeoTools' graph structure (GeoTools is not served by Maven Central): the members
 * that the network builders and path finders call.
 */
package org.geotools.graph.structure;

/**
 * Holds the user object.
 */
public abstract class BasicGraphable implements Graphable {

    private Object obj;

    @Override
    public Object getObject() {
        return obj;
    }

    @Override
    public void setObject(Object obj) {
        this.obj = obj;
    }
}
