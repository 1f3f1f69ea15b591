package org.beldelin.data.feature;

import java.util.List;

import org.locationtech.jts.geom.Point;

/**
 * A layer of features.
 */
public interface FeatureCoverage<F extends Feature> {

    List<F> getFeatures();

    /**
     * @param p a point
     * @return the feature that contains the point, or null if none does
     */
    F getFeatureAt(Point p);
}
