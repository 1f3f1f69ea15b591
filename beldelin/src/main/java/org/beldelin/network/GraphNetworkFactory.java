package org.beldelin.network;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the networks described in the parameters.
 */
public class GraphNetworkFactory {

    private final List<Network> networks = new ArrayList<>();

    /**
     * Builds one network per parameter, with the constructor of its type taking the parameter.
     */
    public void loadNetworks(List<NetworkParam> params) throws ReflectiveOperationException {
        for(NetworkParam param : params) {
            networks.add(param.type.getConstructor(NetworkParam.class).newInstance(param));
        }
    }

    public MultiNetwork getTotalNetwork() {
        return new MultiNetwork(networks);
    }

    /**
     * Description of a network: its class, its mode, its file and its speed in km/h (for
     * WeightNetwork).
     */
    public static class NetworkParam {
        Class<? extends Network> type;
        Network.Mode mode;
        File file;
        double speed;
    }
}
