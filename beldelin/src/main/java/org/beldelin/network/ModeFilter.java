/*
 * Filters graph edges by the transport mode of the network that built them. acceptEdge reads the
 * mode of the edge's network and defers to acceptMode, which the subclasses answer from one mode
 * or from a set of modes. MultiNetwork also calls acceptMode directly to choose which networks to
 * query.
 */
package org.beldelin.network;

import java.util.EnumSet;

import org.geotools.graph.structure.Edge;
import org.beldelin.network.data.EdgeProperties;
import org.beldelin.network.dijkstra.EdgeFilter;

/**
 * Keeps the edges of the networks whose mode it takes.
 */
public abstract class ModeFilter implements EdgeFilter {

    /**
     * Holds every mode, so it passes all edges and all networks. MultiNetwork.getLocations uses it
     * when no filter is given.
     */
    public static final ModeFilter ALL = new MultiModeFilter(EnumSet.allOf(Network.Mode.class));

    public abstract boolean acceptMode(Network.Mode mode);

    @Override
    public boolean acceptEdge(Edge e) {
        // Expects the edge object to be an EdgeProperties, whose network supplies the mode.
        return acceptMode(((EdgeProperties) e.getObject()).getNetwork().getMode());
    }

    /**
     * Takes one mode.
     */
    public static class UniqueModeFilter extends ModeFilter {

        private final Network.Mode mode;

        public UniqueModeFilter(Network.Mode mode) {
            this.mode = mode;
        }

        @Override
        public boolean acceptMode(Network.Mode m) {
            return m == mode;
        }
    }

    /**
     * Takes a set of modes.
     */
    public static class MultiModeFilter extends ModeFilter {

        private final EnumSet<Network.Mode> modes;

        public MultiModeFilter(EnumSet<Network.Mode> modes) {
            this.modes = modes;
        }

        @Override
        public boolean acceptMode(Network.Mode m) {
            return modes.contains(m);
        }
    }
}
