package org.beldelin.graph;

import org.geotools.graph.structure.Edge;
import org.locationtech.jts.geom.Geometry;
import org.beldelin.network.data.EdgeProperties;

/**
 * Graph helpers.
 */
public final class Util {

    private Util() {
    }

    /**
     * @return the line geometry of the edge, from its node A to its node B
     */
    public static Geometry getGeometry(Edge e) {
        return ((EdgeProperties) e.getObject()).getGeometry();
    }
}
