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
 * Utilisé une loi log-normal pour calculer les intensités de flux entre une
 * zone de départ et d'arrivée.
 *
 */
public class LogNormDistrib extends Distrib {

    private double avgEstim = 0;
    private double avgLogDist, stdLogDist;

    /**
     * Calcul le poids d'une destination selon la distance et la masse de la destination.
     * Utilisé pour calculer le poids d'une destination de manière log-normal
     * 
     * @param dist La distance de la cellule en mètre correspondant à la destination
     * @param mass La masse de la destination
     * @return le poids de la destination log-normal 
     */
    @Override
    public final double getWeight(double dist, Number mass) {
        // Gaussian kernel on ln(km). The factor is 1 when ln(d/1000) equals avgEstim, and
        // exp(-0.5) ≈ 0.61 one stdLogDist away. stdLogDist sets the width and is not estimated
        // here.
        return super.getWeight(dist, mass) * Math.exp(-0.5 * Math.pow((Math.log(dist / 1000) - avgEstim) / stdLogDist, 2));
    }

    @Override
    public boolean isParamEstimated() {
        // avgEstim starts at 0, so an estimate of exactly 0 also reads as not estimated.
        return !Double.isNaN(avgEstim) && avgEstim != 0;
    }

    @Override
    public void estimParameters(final List<DefaultFeature> pop, final String attr, final File fileDest, final DistanceMatrix distMatrix) {
        BrentOptimizer optimizer = new BrentOptimizer(1e-2, 1e-12);
        // The mean log-km is searched in [-20, 20], starting from the observed avgLogDist, with a
        // coarser relative tolerance than the exponential fit.
        UnivariatePointValuePair res = optimizer.optimize(GoalType.MINIMIZE, new MaxEval(1000), new SearchInterval(-20, 20, avgLogDist),
                new UnivariateObjectiveFunction(new UnivariateFunction() {

                    @Override
                    public double value(double avg) {
                        double tot = 0, dist = 0;
                        for (Feature start : pop) {
                            // The population attribute must be present and numeric on every
                            // feature; there is no null check here.
                            double nb = ((Number) start.getAttribute(attr)).doubleValue();

                            if (nb == 0) {
                                continue;
                            }

                            double sum = 0, sumW = 0;
                            float[] dists = distMatrix.getMatrix(fileDest, start.getGeometry().getCentroid().getCoordinate());

                            int i = 0;
                            for (Feature dest : distMatrix.getDestinations(fileDest)) {
                                double d = dists[i++];
                                Number val = getMass(dest);
                                if (val == null) {
                                    val = 0;
                                }
                                double w = val.doubleValue() * Math.exp(-0.5 * Math.pow((Math.log(d / 1000) - avg) / stdLogDist, 2));
                                sumW += w;
                                sum += Math.log(d / 1000) * w;
                            }
                            tot += nb;
                            dist += nb * sum / sumW;
                        }
                        // The result is zero when the population-weighted predicted mean
                        // log-distance matches avgLogDist.
                        return Math.abs(dist / tot - avgLogDist);
                    }
                }));

        System.out.println(fileDest.getName() + " - " + attr + " - AvgLogDist : " + avgLogDist + " - Erreur : " + res.getValue() + " - Estim : " + res.getPoint());
        avgEstim = res.getPoint();
    }

}
