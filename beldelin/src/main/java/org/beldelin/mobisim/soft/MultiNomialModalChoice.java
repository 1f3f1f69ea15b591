/*
 * Computes, for one start zone, the probability of each transport mode towards every candidate
 * destination with a multinomial logit whose per-mode utilities are linear in named variables. One
 * path finder per mode is built once from the start. Then, for each destination, distance,
 * travel-time and stop-distance variables are written into a shared map and each mode's utility is
 * exponentiated. Walking (MAP) is the reference alternative with weight 1. Results come back in a
 * destination-by-mode table whose cells also hold path length and duration.
 */
package org.beldelin.mobisim.soft;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.beldelin.common.collection.HashMap2D;
import org.beldelin.data.feature.Feature;
import org.beldelin.network.ModeFilter;
import org.beldelin.network.Network;
import org.beldelin.network.Network.Mode;
import org.beldelin.network.dijkstra.DefaultWeighter;
import org.beldelin.network.dijkstra.DijkstraNetworkPathFinder;
import org.beldelin.network.dijkstra.DijkstraNetworkPathFinder.NetworkPath;

public class MultiNomialModalChoice extends RegressionModalChoice {

    @Override
    public HashMap2D<Feature, Network.Mode, ModeResult> getProbaMode(Feature start, String agent, String activity, Map<Feature, Double> probaDest, NetworkProcess netProcess) {

        // Every cell starts as null, and a mode with no path to a destination keeps its null cell.
        HashMap2D<Feature, Network.Mode, ModeResult> probaMode = new HashMap2D<>(probaDest.keySet(), getModes(), null);
        // calcul des pathfinders pour chaque mode
        HashMap<Network.Mode, DijkstraNetworkPathFinder> pathfinders = new HashMap<>();

        for(Mode m : getModes())
            pathfinders.put(m, netProcess.getPathFinder(start, 8*3600*1000, new DefaultWeighter(), new ModeFilter.UniqueModeFilter(m)));

        // définition des variables de la régression
        Map<String, Double> vars = new HashMap<>();
        vars.put("POP_"+agent, 1.0);
        vars.put("MOTIF_"+activity, 1.0);
        // The null key acts as the intercept: a Couple whose var is null adds its coefficient
        // times 1.
        vars.put(null, 1.0);

        // Smallest distance from the start's public-transport locations to the network, or
        // Double.MAX_VALUE when the start has none. It is computed once and reused for every
        // destination.
        double dist2tc = netProcess.getNetwork().getLocations(start,
                new ModeFilter.UniqueModeFilter(Network.Mode.TC)).stream().map( loc -> loc.getDist2Network() )
                .min(Double::compare).orElse(Double.MAX_VALUE);

        // calcul pour chaque destination
        for(Feature dest : probaDest.keySet()) {
            double dist = start.getGeometry().getCentroid().distance(dest.getGeometry().getCentroid());
            // Clamping to MIN_DIST keeps LDIST finite when two centroids coincide.
            if(dist < DistanceMatrix.MIN_DIST)
                dist = DistanceMatrix.MIN_DIST;
            vars.put("DIST", dist / 1000.0);
            vars.put("LDIST", Math.log(dist / 1000.0));

            for(Mode m : getModes()) {
                Double cost = netProcess.getCost(pathfinders.get(m), dest);
                if(cost != null) {
                    // Dividing by 60000 turns a cost in milliseconds into minutes.
                    vars.put("DURATION_"+m, cost/(60.0*1000.0));
                    if(m == Network.Mode.TC) {
                        // DIST_STOP adds the access distance to the network at both the start and
                        // the destination.
                        vars.put("DIST_STOP", dist2tc + netProcess.getNetwork().getLocations(dest,
                                new ModeFilter.UniqueModeFilter(Network.Mode.TC)).stream().map( loc -> loc.getDist2Network() )
                                .min(Double::compare).orElse(Double.MAX_VALUE));
                    }
                } else if(m != Network.Mode.TC) {
                    System.out.println("WARNING - No path for mode "+m+", activity "+activity+" from "+start.getId()+" to "+dest.getId());
                }
            }
            // DLOG compares a mode's duration with walking; for example, TC at 30 min and MAP at
            // 59 min give log(30/60) ≈ -0.69.
            for(Mode m : formula.keySet()) {
                if(vars.containsKey("DURATION_"+m))
                    vars.put("DLOG_"+m, Math.log(vars.get("DURATION_"+m) / (vars.get("DURATION_"+Network.Mode.MAP)+1)));
            }

            double sum = 0;
            for(Mode m : formula.keySet()) {
                NetworkPath path = netProcess.getNetworkPath(pathfinders.get(m), dest);
                // A mode without a path gets no cell and stays out of the sum.
                if(path == null)
                    continue;
                double p = 0;
                for(Couple couple : formula.get(m)) {
                    Double val = vars.get(couple.var);
                    if(val != null)
                        p += val * couple.coef;
                }
                // The utility becomes exp(U). Because MAP is fixed at exp(0)=1, dividing by 1+sum
                // below gives each mode exp(U)/(1+Σexp(U)).
                p = Math.exp(p);
                probaMode.setValue(dest, m, new ModeResult(p, path.getLength(), vars.get("DURATION_"+m), 0));
                sum += p;
            }
            NetworkPath path = netProcess.getNetworkPath(pathfinders.get(Network.Mode.MAP), dest);
            probaMode.setValue(dest, Network.Mode.MAP, new ModeResult(1.0, path.getLength(), vars.get("DURATION_"+Network.Mode.MAP), 0));
            // Example: weights VP 2 and TC 1 give sum 3, so MAP gets 1/4, VP 2/4 and TC 1/4.
            for(ModeResult res : probaMode.getLine(dest).values()) {
                if(res != null)
                    res.proba /= (1+sum);
            }
        }
        return probaMode;
    }

    @Override
    public Set<Mode> getModes() {
        // MAP is added as the reference alternative even when the formula lists no coefficients
        // for it.
        HashSet<Mode> modes = new HashSet(formula.keySet());
        modes.add(Network.Mode.MAP);
        return modes;
    }

}
