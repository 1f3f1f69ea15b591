package org.beldelin.network;

import org.beldelin.data.feature.Feature;

/**
 * A routable network of one transport mode.
 */
public interface Network {

    /**
     * Transport modes: car, transit, walk.
     */
    enum Mode { VP, TC, MAP }

    Mode getMode();

    /**
     * @param f a feature
     * @return where the feature meets this network, null if the network is empty
     */
    NetworkLocation getLocation(Feature f);
}
