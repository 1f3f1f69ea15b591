/*
 * Holds its own copy of a feature list and answers spatial lookups through an STRtree over feature
 * envelopes, built once on first use. Envelope queries give candidates, which getFeaturesIn and
 * getFeatureAt then test against the exact geometry; getNearestFeatures sorts all features without
 * the index.
 */
package org.beldelin.data.feature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.index.strtree.STRtree;

/**
 * A layer of features with a spatial index, built on the first spatial query.
 */
public class DefaultFeatureCoverage<F extends Feature> implements FeatureCoverage<F> {

    private final List<F> features;
    /**
     * Null until the first spatial query, then built from the features present at that moment.
     */
    private STRtree index;

    public DefaultFeatureCoverage(Collection<F> features) {
        this.features = new ArrayList<>(features);
    }

    @Override
    public List<F> getFeatures() {
        return features;
    }

    /**
     * Synchronized so that threads making their first queries at the same time build a single
     * tree.
     */
    private synchronized STRtree getIndex() {
        if(index == null) {
            index = new STRtree();
            for(F f : features) {
                index.insert(f.getGeometry().getEnvelopeInternal(), f);
            }
            index.build();
        }
        return index;
    }

    /**
     * @return the features whose envelope intersects env
     */
    public List<F> getFeatures(Envelope env) {
        // Matches envelopes only, so it may return features whose geometry does not reach env.
        return getIndex().query(env);
    }

    /**
     * @return the features whose geometry intersects geom
     */
    public List<F> getFeaturesIn(Geometry geom) {
        List<F> res = new ArrayList<>();
        for(F f : getFeatures(geom.getEnvelopeInternal())) {
            if(f.getGeometry().intersects(geom)) {
                res.add(f);
            }
        }
        return res;
    }

    /**
     * @return all the features, the nearest to geom first
     */
    public List<F> getNearestFeatures(Geometry geom) {
        List<F> res = new ArrayList<>(features);
        // The distance is recomputed at each comparison; List.sort is stable, so equal distances
        // keep list order.
        res.sort(Comparator.comparingDouble(f -> f.getGeometry().distance(geom)));
        return res;
    }

    @Override
    public F getFeatureAt(Point p) {
        // When several features cover p, the first in index query order is returned.
        for(F f : getFeatures(p.getEnvelopeInternal())) {
            if(f.getGeometry().covers(p)) {
                return f;
            }
        }
        return null;
    }
}
