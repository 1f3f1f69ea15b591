/*
 * Builds a directed transit graph from a CSV timetable and locates a feature by snapping its
 * centroid to the nearest stop. The constructor reads rows in file order and makes one node per
 * stop id. Each departure is recorded on the Stop of the trip's previous stop, and at most one
 * edge is added per ordered pair of stops. Stop nodes go into an STR-tree that is built once
 * reading ends; getLocation then queries it.
 */
package org.beldelin.network;

import au.com.bytecode.opencsv.CSVReader;

import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geotools.graph.structure.BasicDirectedNode;
import org.geotools.graph.structure.BasicEdge;
import org.geotools.graph.structure.Edge;
import org.geotools.graph.structure.Node;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.index.strtree.STRtree;
import org.beldelin.data.feature.Feature;
import org.beldelin.network.data.EdgeProperties;
import org.beldelin.network.data.NodeProperties;
import org.beldelin.network.data.Stop;

/**
 * Directed network of transit stops built from a CSV timetable with the header
 * trip,stop,x,y,time (time as HH:MM:SS, the rows of a trip in travel order): an edge joins each
 * pair of consecutive stops of a trip.
 */
public class TimeTableNetwork implements Network {

    private final Mode mode;
    private final STRtree stops = new STRtree();

    public TimeTableNetwork(GraphNetworkFactory.NetworkParam param) throws IOException {
        this.mode = param.mode;
        GeometryFactory factory = new GeometryFactory();
        Map<String, Node> nodes = new HashMap<>();
        // Keyed by origin node, then destination node, so each ordered pair of stops gets one edge
        // however many trips run it. Every trip's departures are still stored on the Stop.
        Map<Node, Map<Node, Edge>> edges = new HashMap<>();
        // last stop and time of each trip
        Map<String, Node> lastNodes = new HashMap<>();
        // State is kept per trip id, so rows of different trips may interleave; only the rows of
        // one trip must follow travel order.
        Map<String, Long> lastTimes = new HashMap<>();
        try (CSVReader r = new CSVReader(new FileReader(param.file))) {
            List<String> header = Arrays.asList(r.readNext());
            // Columns are found by header name, so they may appear in the file in any order.
            int iTrip = header.indexOf("trip"), iStop = header.indexOf("stop"), iX = header.indexOf("x"),
                    iY = header.indexOf("y"), iTime = header.indexOf("time");
            String[] l;
            while((l = r.readNext()) != null) {
                Coordinate c = new Coordinate(Double.parseDouble(l[iX]), Double.parseDouble(l[iY]));
                // The first row seen for a stop id fixes its node position; later rows with other
                // x, y for that id do not move it.
                Node node = nodes.computeIfAbsent(l[iStop], id -> {
                    Node n = new BasicDirectedNode();
                    n.setObject(new NodeProperties(n, c, new Stop()));
                    stops.insert(new Envelope(c), n);
                    return n;
                });
                long time = parseTime(l[iTime]);
                // put returns this trip's previous stop and time, or null on the trip's first row,
                // so a trip's first stop creates no edge.
                Node prev = lastNodes.put(l[iTrip], node);
                Long prevTime = lastTimes.put(l[iTrip], time);
                if(prev != null) {
                    NodeProperties a = (NodeProperties) prev.getObject(), b = (NodeProperties) node.getObject();
                    ((Stop) a.getParam()).addDeparture(prevTime, (Stop) b.getParam(), time);
                    // The edge time is 0 because timetable costs come from the Stop departures,
                    // which DefaultWeighter reads.
                    edges.computeIfAbsent(prev, n -> new HashMap<>()).computeIfAbsent(node, n -> {
                        Edge e = new BasicEdge(prev, node);
                        e.setObject(new EdgeProperties(this, a, b, factory.createLineString(
                                new Coordinate[] {a.getCoordinate(), b.getCoordinate()}), 0));
                        return e;
                    });
                }
            }
        }
        // An STRtree takes no more inserts once built, so it is built only after every stop has
        // been inserted.
        stops.build();
    }

    /**
     * @param time HH:MM:SS
     * @return the time in milliseconds since midnight
     */
    private static long parseTime(String time) {
        String[] t = time.trim().split(":");
        // For example, 08:15:30 gives ((8*60+15)*60+30)*1000 = 29730000 ms. Hours above 23 are not
        // wrapped, so 25:00:00 gives 90000000.
        return ((Long.parseLong(t[0]) * 60 + Long.parseLong(t[1])) * 60 + Long.parseLong(t[2])) * 1000;
    }

    @Override
    public Mode getMode() {
        return mode;
    }

    /**
     * @return the location on the nearest stop
     */
    @Override
    public NetworkLocation getLocation(Feature f) {
        Point p = f.getGeometry().getCentroid();
        // The distance lambda compares a stored node with the query point, so getPoint accepts
        // both kinds of item. On an empty tree the result is null.
        Node n = (Node) stops.nearestNeighbour(p.getEnvelopeInternal(), p,
                (a, b) -> getPoint(a.getItem()).distance(getPoint(b.getItem())));
        return n == null ? null : new NetworkLocation(n, p.getCoordinate());
    }

    private static Coordinate getPoint(Object item) {
        return item instanceof Node ? ((NodeProperties) ((Node) item).getObject()).getCoordinate() : ((Point) item).getCoordinate();
    }
}
