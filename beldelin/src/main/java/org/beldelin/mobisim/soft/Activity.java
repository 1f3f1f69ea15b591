package org.beldelin.mobisim.soft;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.locationtech.jts.geom.Geometry;
import org.beldelin.common.parallel.ParallelFExecutor;
import org.beldelin.common.parallel.SimpleParallelTask;
import org.beldelin.data.feature.DefaultFeature;
import org.beldelin.data.feature.Feature;

/**
 * Represent an activity type which corresponds to a destination distribution law for each people type.
 * 
 */
public class Activity implements Serializable {
    private String     name;
    private File fileDest;
    private Map<String, Distrib> distribTypes;

    /** 
     * @return true if a distribution law exists for this people type
     */
    public boolean isAgentExists(String type) {
        return distribTypes.containsKey(type);
    }

    /**
     * @return the name of this activity
     */
    public String getName() {
        return name;
    }

    /**
     * @return the distribution law for each people type
     */
    public Map<String, Distrib> getDistrib() {
        return distribTypes;
    }

    /**
     * @return the shapefile of destinations
     */
    public File getFileDest() {
        return fileDest;
    }

    /**
     * Estimate all parametersfor each distribution law for each people type
     * @param pop corresponding origins
     * @param distMatrix distance matrix
     */
    public void estimParameters(final List<DefaultFeature> pop, final DistanceMatrix distMatrix) {
        // Each people type is estimated as a separate parallel item. The keys are copied into a
        // list first, so the task works on a fixed set of types.
        SimpleParallelTask<String> taskAlpha = new SimpleParallelTask<String>(new ArrayList<>(distribTypes.keySet())) {

            @Override
            protected void executeOne(String typePop) {
                Distrib distrib = distribTypes.get(typePop);

                // A law that is already estimated is skipped, so calling this again does not
                // estimate it a second time.
                if (distrib.isParamEstimated()) {
                    System.out.println("Parameters already set for " + typePop);
                    return;
                }

                distrib.estimParameters(pop, typePop, fileDest, distMatrix);
            }

        };
        (new ParallelFExecutor(taskAlpha)).executeAndWait();
    }

     /**
     * get the destination distribution for this type of people
     * 
     * ProbaDist(destId) = W(d) / sum(W(d))
     * 
     * @param start start point
     * @param typePop people type
     * @param distMatrix distance matrix from passed start point
     * @return destination distribution for this type of people
     */
   public Map<Feature, Double> getProbaDist(Geometry start, String typePop, DistanceMatrix distMatrix) {
        // typePop must have a law in distribTypes. Callers check isAgentExists first.
        Distrib distrib = distribTypes.get(typePop);
        Map<Feature, Double> probas = new HashMap<>();

        double sum = 0.0;
        // Distances are measured from the centroid of start. dists is indexed in the same order as
        // getDestinations(fileDest), so i matches dest.
        float[] dists = distMatrix.getMatrix(fileDest, start.getCentroid().getCoordinate());
        int i = 0;
        for(Feature dest : distMatrix.getDestinations(fileDest)) {
            double d = dists[i++];
            double p = distrib.getWeight(d, distrib.getMass(dest));

            // Only destinations with a positive weight enter the map. If every weight is 0, the
            // map is returned empty and no division happens.
            if(p > 0) {
                probas.put(dest, p);
                sum += p;
            }
        }

        // Normalises weights to probabilities. For example, weights 2 and 6 (sum 8) become 0.25
        // and 0.75. Replacing values of existing keys does not change the key set being iterated.
        for(Feature dest : probas.keySet()) {
            probas.put(dest, probas.get(dest) / sum);
        }

        return probas;
    }

}
