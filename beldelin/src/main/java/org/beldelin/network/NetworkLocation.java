package org.beldelin.network;

import org.geotools.graph.structure.Edge;
import org.geotools.graph.structure.Graphable;
import org.geotools.graph.structure.Node;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.linearref.LengthIndexedLine;
import org.beldelin.graph.Util;
import org.beldelin.network.data.NodeProperties;

/**
 * Where a feature meets a network: on a node, or at a point inside an edge.
 */
public class NetworkLocation {

    private final Graphable graphElem;
    private final double lengthFromNodeA;
    private final LineString lineFromNodeA;
    private final LineString lineFromNodeB;
    private final LineString lineToNetwork;

    /**
     * Location on a node.
     *
     * @param node the node
     * @param from the point of the feature
     */
    public NetworkLocation(Node node, Coordinate from) {
        this.graphElem = node;
        this.lengthFromNodeA = 0;
        this.lineFromNodeA = null;
        this.lineFromNodeB = null;
        this.lineToNetwork = new GeometryFactory().createLineString(new Coordinate[] {
            from, ((NodeProperties) node.getObject()).getCoordinate()});
    }

    /**
     * Location at the projection of a point on an edge.
     *
     * @param edge the edge
     * @param from the point of the feature
     */
    public NetworkLocation(Edge edge, Coordinate from) {
        this.graphElem = edge;
        LineString line = (LineString) Util.getGeometry(edge);
        LengthIndexedLine indexedLine = new LengthIndexedLine(line);
        lengthFromNodeA = indexedLine.project(from);
        lineFromNodeA = (LineString) indexedLine.extractLine(0, lengthFromNodeA);
        lineFromNodeB = (LineString) indexedLine.extractLine(line.getLength(), lengthFromNodeA);
        lineToNetwork = line.getFactory().createLineString(new Coordinate[] {
            from, indexedLine.extractPoint(lengthFromNodeA)});
    }

    /**
     * @return the Edge or the Node of this location
     */
    public Graphable getGraphElem() {
        return graphElem;
    }

    /**
     * @return the length along the edge from its node A to this location, 0 on a node
     */
    public double getLengthFromNodeA() {
        return lengthFromNodeA;
    }

    /**
     * @return the part of the edge from node A to this location, null on a node
     */
    public LineString getLineFromNodeA() {
        return lineFromNodeA;
    }

    /**
     * @return the part of the edge from node B to this location, null on a node
     */
    public LineString getLineFromNodeB() {
        return lineFromNodeB;
    }

    /**
     * @return the line from the feature to the network
     */
    public LineString getLineToNetwork() {
        return lineToNetwork;
    }

    public double getDist2Network() {
        return lineToNetwork.getLength();
    }
}
