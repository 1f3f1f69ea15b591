package org.beldelin.network.data;

import org.geotools.graph.structure.Node;
import org.locationtech.jts.geom.Coordinate;

/**
 * The object of a network node.
 */
public class NodeProperties {

    private final Node node;
    private final Coordinate coordinate;
    private final Object param;

    /**
     * @param node the node
     * @param coordinate its position
     * @param param the Stop of a timetable node, null otherwise
     */
    public NodeProperties(Node node, Coordinate coordinate, Object param) {
        this.node = node;
        this.coordinate = coordinate;
        this.param = param;
    }

    public Node getNode() {
        return node;
    }

    public Coordinate getCoordinate() {
        return coordinate;
    }

    public Object getParam() {
        return param;
    }
}
