/*
 * Stand-in for GeoTools' graph structure (GeoTools is not served by Maven Central): the members
 * that the network builders and path finders call.
 */
package org.geotools.graph.structure;

/**
 * A node of a directed graph.
 */
public class BasicDirectedNode extends BasicNode implements DirectedNode {
}
