package org.beldelin.mobisim.soft;

import java.util.Map;
import java.util.Set;

import org.beldelin.common.collection.HashMap2D;
import org.beldelin.data.feature.Feature;
import org.beldelin.network.Network;

/**
 * Défini les modes de déplacements et ses probabilitées
 * définis pour un agent dans une cellule origine et
 * les cellules destination associées. Le calcul des modes de déplacements
 * se réalise à partir du réseau des déplacements obtenu.
 * 
 */
public interface ModalChoice {

    /**
     * Défini pour un Agent associé à une origine, les modes de déplacement vers
     * les destinations associées à chaque cellule destination. Les probabilitées
     * sont calculées via le réseau.
     * 
     * @param start La cellule d'origine associée à l'agent
     * @param agent Catégorie de l'agent
     * @param act L'activité que l'agent réalise
     * @param probaDest Regroupement des destinations de l'Agent et leurs Probabilités
     * @param netProcess Le process réseau utilisé pour calculer les chemins
     * 
     * @return Table de hash contenant les cellules destination et leurs modes 
     *         de déplacement
     */
    public HashMap2D<Feature, Network.Mode, ModalChoice.ModeResult> getProbaMode(
            Feature start, String agent, String act, Map<Feature, Double> probaDest,
            NetworkProcess netProcess);

    /**
     * Liste des modes de déplacement possibles.
     * 
     * @return Liste des types de mode de déplacements possibles
     */
    public abstract Set<Network.Mode> getModes();

    /**
     * Regroupement les détails par cellule destination les probabilitées,
     * la longueur des chemins, la durée du parcours et même les
     * coûts associés au trajet.
     */
    static class ModeResult {
        /** La probabilité d'utiliser ce type de déplacement
         */
        double proba;

        /** La longueur du chemin */
        double length;

        /** La durée du trajet vers la destination pour ce mode
         */
        double duration;

        /** 
         * Le coût du trajet
         */
        double cost;

        /**
         * Initialise une instance de la classe {@link ModeResult} en 
         * précisant la probabilité, la longueur, la durée du trajet
         * et le coût du trajet
         * 
         * @param proba la probabilité du mode
         * @param length la longueur du chemin
         * @param duration la durée du trajet
         * @param cost le coût du trajet
         */
        public ModeResult(double proba, double length, double duration, double cost) {
            // proba is a mutable field because callers rescale it after construction, as
            // LogitModalChoice does when it divides by the per-destination sum.
            this.proba = proba;
            this.length = length;
            // LogitModalChoice passes the duration in minutes and the network path length
            // unconverted.
            this.duration = duration;
            // LogitModalChoice always passes 0 for the cost.
            this.cost = cost;
        }
        
    }
    

    
}
