/*
 * Stand-in for GeoTools' graph structure (GeoTools is not served by Maven Central): the members
 * that the network builders and path finders call.
 */
package org.geotools.graph.structure;

/**
 * A node whose edges are followed from their node A to their node B only.
 */
public interface DirectedNode extends Node {
}
