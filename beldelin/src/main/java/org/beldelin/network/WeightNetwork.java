/*
 * Builds an undirected graph from the line features of a file and locates a feature by projecting
 * its centroid onto the nearest edge. Each part of each feature becomes one edge, joined to other
 * edges through nodes shared by identical end coordinates. An edge is weighted by its length
 * divided by the speed. Edges are indexed in an STR-tree that getLocation queries for the closest
 * line.
 */
package org.beldelin.network;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.geotools.graph.structure.BasicEdge;
import org.geotools.graph.structure.BasicNode;
import org.geotools.graph.structure.Edge;
import org.geotools.graph.structure.Node;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.index.strtree.STRtree;
import org.beldelin.data.IOFeature;
import org.beldelin.data.feature.DefaultFeature;
import org.beldelin.data.feature.Feature;
import org.beldelin.graph.Util;
import org.beldelin.network.data.EdgeProperties;
import org.beldelin.network.data.NodeProperties;

/**
 * Undirected network built from a GeoPackage of lines, the lines meeting at their shared end
 * points; the time of an edge is its length over the speed.
 */
public class WeightNetwork implements Network {

    private final Mode mode;
    private final STRtree edges = new STRtree();

    public WeightNetwork(GraphNetworkFactory.NetworkParam param) throws IOException {
        this.mode = param.mode;
        // km/h to m/ms
        double speed = param.speed / 3600.0;
        // Coordinate equality and hash use x and y only, so line ends meet when their 2D positions
        // are exactly equal, with no tolerance.
        Map<Coordinate, Node> nodes = new HashMap<>();
        for(DefaultFeature f : IOFeature.loadFeatures(param.file)) {
            Geometry geom = f.getGeometry();
            for(int i = 0; i < geom.getNumGeometries(); i++) {
                // Each part is cast to LineString. Interior vertices make no nodes, so lines
                // crossing mid-way are not joined.
                LineString line = (LineString) geom.getGeometryN(i);
                Node a = getNode(nodes, line.getCoordinateN(0));
                Node b = getNode(nodes, line.getCoordinateN(line.getNumPoints() - 1));
                Edge e = new BasicEdge(a, b);
                e.setObject(new EdgeProperties(this, (NodeProperties) a.getObject(), (NodeProperties) b.getObject(),
                        line, line.getLength() / speed));
                // Indexed by the line's bounding box; the exact distance to the line is computed
                // at query time.
                edges.insert(line.getEnvelopeInternal(), e);
            }
        }
        edges.build();
    }

    private static Node getNode(Map<Coordinate, Node> nodes, Coordinate c) {
        return nodes.computeIfAbsent(c, k -> {
            Node n = new BasicNode();
            n.setObject(new NodeProperties(n, k, null));
            return n;
        });
    }

    @Override
    public Mode getMode() {
        return mode;
    }

    /**
     * @return the projection of the feature's centroid on the nearest edge
     */
    @Override
    public NetworkLocation getLocation(Feature f) {
        Point p = f.getGeometry().getCentroid();
        // The tree holds edges while the query item is the point, so getGeometry handles both. The
        // result is null when no edge was loaded.
        Edge e = (Edge) edges.nearestNeighbour(p.getEnvelopeInternal(), p,
                (a, b) -> getGeometry(a.getItem()).distance(getGeometry(b.getItem())));
        return e == null ? null : new NetworkLocation(e, p.getCoordinate());
    }

    private static Geometry getGeometry(Object item) {
        return item instanceof Edge ? Util.getGeometry((Edge) item) : (Geometry) item;
    }
}
