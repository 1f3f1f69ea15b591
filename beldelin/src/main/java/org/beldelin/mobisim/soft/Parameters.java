/*
 * Holds the simulation settings (population zone file, networks, activities, modal-choice models
 * per population type) and lazily builds the heavy objects derived from them. The transient fields
 * are skipped by Java serialization. They are filled on first use under the object's lock, so
 * concurrent callers share one instance of each.
 */
package org.beldelin.mobisim.soft;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.beldelin.data.IOFeature;
import org.beldelin.data.feature.DefaultFeature;
import org.beldelin.network.GraphNetworkFactory;

public class Parameters {
    private File filePopZone;
    private String idField;
    private boolean distribDuration = false;
    private List<Activity> activities;
    private List<GraphNetworkFactory.NetworkParam> networks;
    private Map<String, ModalChoice> modals;
    
    private transient List<DefaultFeature> popZones;
    private transient GraphNetworkFactory graph;
    private transient DistanceMatrix distMatrix;
    
    public synchronized DistanceMatrix getDistanceMatrix() {
        if(distMatrix == null) {
            // Travel durations come from the network only when distribDuration is set; otherwise
            // the matrix is built with a null network process.
            distMatrix = new DistanceMatrix(distribDuration ? getNetworkProcess() : null);
        }
        return distMatrix;
    }
    
    public synchronized List<DefaultFeature> getPopZones() {
        if(popZones == null) {
            try {
                popZones = IOFeature.loadFeatures(filePopZone, idField);
            } catch (IOException ex) {
                // On failure the error is logged and null is returned. The field stays null, so
                // the next call tries again.
                Logger.getLogger(Parameters.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return popZones;
    }
    
    private synchronized GraphNetworkFactory getGraph() {
        if(graph == null) {
            try {
                // The graph is kept only once every network has loaded.
                GraphNetworkFactory g = new GraphNetworkFactory();
                g.loadNetworks(networks);
                // Assigning only after loadNetworks succeeds means a failed load leaves graph
                // null, and a later call retries.
                graph = g;
            } catch (Exception ex) {
                Logger.getLogger(Parameters.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return graph;
    }
    
    public NetworkProcess getNetworkProcess() {
        // Each call wraps the cached graph in a new NetworkProcess.
        return new NetworkProcess(getGraph());
    }
    
    public ModalChoice getModalChoice(String popType) {
        if(modals.containsKey(popType))
            return modals.get(popType);
        // The null key serves as the default model for population types with no entry of their
        // own.
        if(modals.containsKey(null))
            return modals.get(null);
        throw new RuntimeException("No modal choice for population type : "+popType);
    }

    public List<Activity> getActivities() {
        return activities;
    }
    
    public void setActivities(List<Activity> activities) {
        this.activities = activities;
    }        
    
}
