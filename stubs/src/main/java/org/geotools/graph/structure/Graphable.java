/*
 * Stand-in for GeoTools' graph structure (GeoTools is not served by Maven Central): the members
 * that the network builders and path finders call.
 */
package org.geotools.graph.structure;

/**
 * An element of a graph carrying a user object.
 */
public interface Graphable {

    Object getObject();

    void setObject(Object obj);
}
