package org.beldelin.mobisim.soft;

import java.util.HashMap;
import java.util.Map;

import org.beldelin.common.collection.HashMap2D;
import org.beldelin.data.feature.Feature;
import org.beldelin.network.ModeFilter;
import org.beldelin.network.Network;
import org.beldelin.network.dijkstra.DefaultWeighter;
import org.beldelin.network.dijkstra.DijkstraNetworkPathFinder;

/**
 * Définit des modes de déplacements spécifiques à selon l'activité choisie
 * par l'agent pour se déplacer à une destination.
 * 
 */
public class LogitModalChoice extends RegressionModalChoice {

    /**
     * Calcul la probabilité d'utiliser un mode de transport selon une 
     * destination en fonction d'une activité choisie par l'agent. Le mode
     * de déplacement sera défini par les paramètres et coefficients définis
     * dans {@link #formula} selon un modèle Logit.
     * 
     * @param start l'entité de départ de l'agent à partir du coverage de départ 
     * @param agent la catégorie de l'agent choisit
     * @param act l'activité effectuée par l'agent
     * @param probaDest la probabilité d'une destination associer à l'entité
     * @param netProcess le process réseau
     * @return la probabilité d'utiliser un mode selon une destination en fonction 
     * de l'activité 
     */
    @Override
    public HashMap2D<Feature, Network.Mode, ModalChoice.ModeResult> getProbaMode(Feature start, String agent, String act, Map<Feature, Double> probaDest, NetworkProcess netProcess) {
        // Rows are the destinations and columns the modes from getModes, defaulting to null. A
        // mode with no path for a destination keeps null.
        HashMap2D<Feature, Network.Mode, ModalChoice.ModeResult> probaMode = new HashMap2D<>(probaDest.keySet(), getModes(), null);

        // Calcul des plus courts chemins depuis le départ pour chaque mode
        HashMap<Network.Mode, DijkstraNetworkPathFinder> pathfinders 
                = new HashMap<>();
        for (Network.Mode m : formula.keySet()) {
            // One path finder per mode is built once per start and reused for every destination. 8
            // * 3600 * 1000 is 8 hours in milliseconds.
            pathfinders.put(m, netProcess.getPathFinder(start, 8 * 3600 * 1000, new DefaultWeighter(), 
                    new ModeFilter.UniqueModeFilter(m)));
        }

        // Calcul des probabilités de modes par destination
        Map<String, Double> vars = new HashMap<>();
        vars.put(agent, 1.0); // Add categorie 
        vars.put(act, 1.0); // Add activité
        // The null key carries the intercept, so a Couple whose var is null adds its coefficient
        // times 1. Agent and activity names act as dummy variables set to 1.
        vars.put(null, 1.0); // Add intercept
        // Parcourt des destinations 
        for (Feature dest : probaDest.keySet()) {

            double dist = start.getGeometry().getCentroid().distance(dest.getGeometry().getCentroid());
            // Distance is floored at MIN_DIST so that LDIST stays finite when start and
            // destination share a centroid.
            if(dist < DistanceMatrix.MIN_DIST)
                dist = DistanceMatrix.MIN_DIST;
            // Distance euclidienne
            vars.put("DIST", dist/1000);
            vars.put("LDIST", Math.log(dist/1000));
            
            // Calcul toutes les probas et ajoute les résultats à la résultat
            double sum = 0;
            for (Network.Mode m : formula.keySet()) {

                DijkstraNetworkPathFinder.NetworkPath path = netProcess.getNetworkPath(pathfinders.get(m), dest);
                // A transit path with no edges counts as not reached.
                if (m == Network.Mode.TC && path != null && path.getEdges().isEmpty()) { // path ended not reached
                    path = null;
                }
                if (path == null) // no path found
                {
                    continue;
                } else { // un chemin existe pour ce mode
                    // Durée du trajet en minutes
                    vars.put("DURATION", path.getDuration() / 60000.0);

                    // Calcul de la probabilité en Logistique
                    double p = 0;
                    for (Couple couple : formula.get(m)) {
                        Double val = vars.get(couple.var);
                        if (val != null) {
                            p += val * couple.coef;
                        }
                    }
                    // Logistic transform: a linear score of 0 gives 0.5.
                    p = 1 / (1 + Math.exp(-p));
                    
                    // Ajout au résultat
                    probaMode.setValue(dest, m, new ModalChoice.ModeResult(p, path.getLength(), path.getDuration() / 60000, 0));
                    sum += p;
                }
            }

            // Normalise les probabilités par destination
            for (ModalChoice.ModeResult res : probaMode.getLine(dest).values()) {
                // Divides by the sum over modes with a path, so the probabilities add to 1 per
                // destination. For example, 0.6 and 0.2 become 0.75 and 0.25.
                res.proba = res.proba / sum;
            }
        }

        return probaMode;
    }

}
