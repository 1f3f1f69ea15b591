package org.beldelin.mobisim.soft;

import java.io.File;
import java.util.List;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.univariate.BrentOptimizer;
import org.apache.commons.math3.optim.univariate.SearchInterval;
import org.apache.commons.math3.optim.univariate.UnivariateObjectiveFunction;
import org.apache.commons.math3.optim.univariate.UnivariatePointValuePair;
import org.beldelin.data.feature.DefaultFeature;
import org.beldelin.data.feature.Feature;

/**
 * Utilisé une loi exponentielle (comme un modèle gravitaire)
 * pour calculer les intensités de flux entre une zone de départ et d'arrivée.
 * 
 */
public class ExpDistrib extends Distrib {

    private double avgLogDist, stdLogDist;
    private double alpha = 0;
    
    /**
     * Calcul le poids d'une destination selon la distance et la masse de la destination.
     * Utilisé pour calculer le poids d'une destination de manière exponentiel
     * 
     * @param dist La distance de la cellule en mètre correspondant à la destination
     * @param mass La masse de la destination
     * @return le poids de la destination exponentiel
     */
    @Override
    public final double getWeight(double dist, Number mass) {
        // Distance is converted to kilometres, so exp(-alpha·ln(d/1000)) equals (d/1000)^-alpha, a
        // power-law decay. At 2000 m with alpha 2 the factor is 0.25, and below 1000 m it exceeds
        // 1.
        return super.getWeight(dist, mass) * Math.exp(-alpha * Math.log(dist/1000));
    }

    @Override
    public boolean isParamEstimated() {
        // Alpha starts at 0, so an instance that has not been estimated reports false. An estimate
        // of exactly 0 also reads as not estimated.
        return !Double.isNaN(alpha) && alpha != 0;
    }

    @Override
    public void estimParameters(final List<DefaultFeature> pop, final String attr, final File fileDest, final DistanceMatrix distMatrix) {
        BrentOptimizer optimizer = new BrentOptimizer(1e-3, 1e-12);
        // Alpha is searched in (1e-10, 10) starting from 1. The objective is the gap between the
        // predicted population-weighted mean log-distance and the observed avgLogDist.
        UnivariatePointValuePair res = optimizer.optimize(GoalType.MINIMIZE, new MaxEval(1000), new SearchInterval(1e-10, 10, 1),
                new UnivariateObjectiveFunction(new UnivariateFunction() {

            @Override
            public double value(double alpha) {
                double tot = 0, dist = 0;
                for (Feature start : pop) {

                    Number nb = (Number)start.getAttribute(attr);
                    // Zones with no population value or a zero population are skipped, so they
                    // weigh nothing in tot.
                    if(nb == null || nb.doubleValue() == 0)
                        continue;
                    double sum = 0, sumW = 0;
                    float[] dists = distMatrix.getMatrix(fileDest, start.getGeometry().getCentroid().getCoordinate());

                    int i = 0;
                    for(Feature dest : distMatrix.getDestinations(fileDest)) {
                        // The distance array is read in the same order as getDestinations, so both
                        // must list destinations identically.
                        double d = dists[i++];
                        Number val = getMass(dest);
                        if (val == null)
                            val = 0;
                        double w = val.doubleValue() * Math.exp(-alpha * Math.log(d/1000));
                        sumW += w;
                        sum += Math.log(d/1000) * w;
                    }
                    tot += nb.doubleValue();
                    // sum/sumW is this origin's mass-weighted mean log-distance in km, weighted
                    // here by its population.
                    dist += nb.doubleValue() * sum / sumW;
                }
                return Math.abs(dist/tot - avgLogDist);
            }
        }));

        System.out.println(fileDest.getName() + " - " + attr + " - AvgLogDist : " + avgLogDist + " - Erreur : " + res.getValue() + " - Alpha : " + res.getPoint());
        alpha = res.getPoint();
    }
}
