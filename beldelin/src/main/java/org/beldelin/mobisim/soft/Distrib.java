package org.beldelin.mobisim.soft;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import org.beldelin.data.feature.DefaultFeature;
import org.beldelin.data.feature.Feature;

/**
 * Represent a distribution law for choice the activity destination.
 * For now, this is a simple law : h(d) = M(j) if d <= maxDist
 * 
 * 
 */
public class Distrib implements Serializable {
    /** Frequency of trips for this destination */
    private double freq;
    /** The attribute for mass term */
    protected String massAttr;

    /** The max distance, 0 for no max dist */
    private double maxDist = 0;

    /**
     * Gets the weight (or probability) of destination j
     * h(d, j) = M(j) if d <= maxDist 
     * @param dist distance
     * @param mass the mass value
     * @return the distribution law weight
     */
    public double getWeight(double dist, Number mass) {
        // maxDist of 0 or less means no limit. A null mass gives weight 0, so getProbaDist leaves
        // that destination out.
        if(maxDist <= 0 || dist <= maxDist) {
            return mass != null ? mass.doubleValue() : 0;
        }
        return 0;
    }

    /**
     * Estimate parameters for this law.
     * This simple law has nothing to estimate.
     * 
     * @param pop origins
     * @param agent people type
     * @param fileDest destinations
     * @param distMatrix distance matrix
     */
    public void estimParameters(List<DefaultFeature> pop, String agent, File fileDest, DistanceMatrix distMatrix) {
    }

    /**
     * Always true for this law, so Activity.estimParameters never calls estimParameters on it.
     */
    public boolean isParamEstimated() {
        return true;
    }

    public double getFreq() {
        return freq;
    }

    /**
     * The mass attribute must hold a Number. Any other type throws ClassCastException.
     */
    public Number getMass(Feature f) {
        return (Number)f.getAttribute(massAttr);
    }

    
}
