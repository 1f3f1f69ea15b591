package org.beldelin.network;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.beldelin.data.feature.Feature;

/**
 * The networks of all modes.
 */
public class MultiNetwork {

    private final List<Network> networks;

    public MultiNetwork(List<Network> networks) {
        this.networks = networks;
    }

    /**
     * @return the modes of the networks, in the order of {@link Network.Mode}
     */
    public Set<Network.Mode> getModes() {
        Set<Network.Mode> modes = EnumSet.noneOf(Network.Mode.class);
        for(Network net : networks) {
            modes.add(net.getMode());
        }
        return modes;
    }

    public List<NetworkLocation> getLocations(Feature f) {
        return getLocations(f, ModeFilter.ALL);
    }

    /**
     * @return the locations of the feature on the networks whose mode the filter takes
     */
    public List<NetworkLocation> getLocations(Feature f, ModeFilter filter) {
        List<NetworkLocation> locs = new ArrayList<>();
        for(Network net : networks) {
            if(filter.acceptMode(net.getMode())) {
                NetworkLocation loc = net.getLocation(f);
                if(loc != null) {
                    locs.add(loc);
                }
            }
        }
        return locs;
    }
}
