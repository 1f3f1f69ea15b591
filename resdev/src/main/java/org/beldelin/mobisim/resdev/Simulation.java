/*
 * Drives a run: it holds the parameters, the current step number and the buildings created so far,
 * and creates, initializes and steps the residential module, which reads the step number for its
 * ids and reports each placed building back through addBuilding. The existing buildings and the
 * restriction layer are loaded lazily on first request; a load error is logged and leaves the list
 * null, so the next call retries. getAllRestrictFeatures merges restrictions, existing buildings
 * and new buildings, and needs run to have started.
 */
package org.beldelin.mobisim.resdev;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.beldelin.common.Config;
import org.beldelin.data.IOFeature;
import org.beldelin.data.feature.DefaultFeature;
import org.beldelin.data.feature.Feature;

public class Simulation {

    private Parameters params;
    private List<DefaultFeature> buildings;
    private List<DefaultFeature> restrict;
    private List<Feature> newBuildings;

    private int step;

    public Simulation(Parameters params) {
        this.params = params;
    }

    public void run(int nbStep) throws IOException {
        // The list must exist before module.init, which reads it through getAllRestrictFeatures.
        newBuildings = new ArrayList<>();

        ResidentialDevSimModule module = new ResidentialDevSimModule(this);

        Config.getProgressBar("Initialization");
        module.init();

        step = 1;
        // Steps are numbered from 1 to nbStep inclusive, and the counter is left at nbStep + 1
        // afterwards.
        while(step <= nbStep) {
            module.executeStep(Config.getProgressBar("Step " + step));
            step ++;
        }
    }


    public int getStep() {
        return step;
    }

    public Parameters getParameters() {
        return params;
    }

    public void addBuilding(Building bat) {
        newBuildings.add(bat);
    }

    public synchronized List<DefaultFeature> getBuildings() {
        if(buildings == null) {
            try {
                buildings = IOFeature.loadFeatures(params.buildLayer);
            } catch (IOException ex) {
                Logger.getLogger(Simulation.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return buildings;
    }

    public synchronized List<DefaultFeature> getRestrict() {
        if(restrict == null) {
            try {
                // Without a restriction layer an empty list is used, so nothing is loaded on later
                // calls.
                if(params.restrictLayer != null)
                    restrict = IOFeature.loadFeatures(params.restrictLayer);
                else
                    restrict = Collections.emptyList();
            } catch (IOException ex) {
                Logger.getLogger(Simulation.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return restrict;
    }

    public List<Feature> getAllRestrictFeatures() {
        ArrayList<Feature> lst = new ArrayList<Feature>(getRestrict());
        lst.addAll(getBuildings());
        // New buildings are included, so the list also covers buildings placed during the run.
        lst.addAll(newBuildings);
        return lst;
    }

    public List<Feature> getNewBuildings() {
        return newBuildings;
    }
}
