package org.beldelin.mobisim.soft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.beldelin.common.collection.HashMap2D;
import org.beldelin.data.feature.DefaultFeature;
import org.beldelin.data.feature.Feature;
import org.beldelin.data.feature.FeatureCoverage;
import org.beldelin.network.Network;

/**
 * Calcule les flux pour une couche de zones à partir des chemins utilisés
 * par les agents pour se déplacer à partir du réseau.
 * 
 */
public class FlowMatrix {
    /** La couche de zone  */
    private FeatureCoverage zones;
    /** Les flux entre chaque zone origine et chaque zone destination */
    private HashMap2D<Feature, Feature, Flow> flows;

    /** 
     * Initialise une nouvelle instance de la classe {@link FlowMatrix} en utilisant
     * la couche de zones avec HashMap2D<> Feature, Feature, Flow où Flow correspond 
     * à un couple d'activité et de mode.
     * 
     * @param zones la couche de zones contenant les origines et les destinations  
     */
    public FlowMatrix(FeatureCoverage zones) {
        this.zones = zones;
        // Both dimensions cover every zone, so any origin/destination zone pair can be stored.
        this.flows = new HashMap2D<>(zones.getFeatures(), zones.getFeatures());
    }

    /**
     * Ajoute un flux entre la zone contenant l'origine et la zone
     * contenant la destination.
     * 
     * @param orig la zone de départ où porte le flux
     * @param dest la zone d'arriver où porte le flux
     * @param act l'activité de départ associé au déplacement
     * @param mode le mode de déplacement emprunté pour parvenir à la
     * destination de la zone 
     * @param nb le nombre de déplacements à ajouter
     */
    public void addFlow(Feature orig, Feature dest, Activity act, Network.Mode mode, double nb) {
        // Features are mapped to the zone containing their centroid, so flows are summed per zone
        // pair rather than per feature.
        Feature o = zones.getFeatureAt(orig.getGeometry().getCentroid());
        Feature d = zones.getFeatureAt(dest.getGeometry().getCentroid());
        Flow flow = flows.getValue(o, d);
        // A Flow is created on the first addition for a pair. Pairs that never receive a flow stay
        // null, and getFlows skips them.
        if(flow == null) {
            // The activity dimension of the new Flow is seeded only with the activity of this
            // first addition.
            flow = new Flow(act);
            flows.setValue(o, d, flow);
        }
        flow.add(act, mode, nb);
    }

    /**
     * Récupère les lignes de flux entre chaque couple de zones selon les
     * activités et les modes demandés. 
     * 
     * @param activities les activités 
     * @param modes les modes 
     * @return la liste des lignes de flux entre zones origine et destination
     */
    public List<DefaultFeature> getFlows(Collection<Activity> activities, Collection<Network.Mode> modes) {
        List<DefaultFeature> lines = new ArrayList<>();
        for(Feature o : flows.getKeys1()) {
            for(Feature d : flows.getKeys2()) {
                Flow flow = flows.getValue(o, d);
                if(flow == null)
                    continue;
                // Each flow becomes a straight line from origin centroid to destination centroid,
                // with id "originId-destId".
                DefaultFeature line = new DefaultFeature( o.getId() + "-" + d.getId(),
                        o.getGeometry().getFactory().createLineString(new Coordinate[]{
                                o.getGeometry().getCentroid().getCoordinate(),
                                d.getGeometry().getCentroid().getCoordinate()
                        }), new ArrayList(), new ArrayList());
                // Each requested activity and mode becomes one attribute, named after the activity
                // or mode, holding the summed count.
                for(Activity act : activities) {
                    double nb = flow.getFlow(act);
                    line.addAttribute(act.getName(), nb);
                }
                for(Network.Mode mode : modes) {
                    double nb = flow.getFlow(mode);
                    line.addAttribute(mode.toString(), nb);
                }
               lines.add(line);
            }
        }
        return lines;
    }

    /**
     * Flux d'une zone à une autre, détaillé par activité et par
     * mode de déplacement.
     */
    public static class Flow {

        /** Groupement du nombre de flux via la hashMap2D<Activité,Mode> */
        private HashMap2D<Activity, Network.Mode, Double> flow;

        /** 
         * Initialise une nouvelle instance de la classe {@link Flow} 
         * 
         * @param act l'activité de départ
         */
        public Flow(Activity act) {
            // The mode dimension holds every Network.Mode with a default of 0.0, so add can read
            // any seeded cell without getting null.
            this.flow = new HashMap2D<>(Collections.singletonList(act), Arrays.asList(Network.Mode.values()), 0.0);
        }

        /**
         * Ajoute un nombre de flux connaissant l'activité de départ et
         * le mode de déplacement utilisé.
         * 
         * @param act l'activité de départ utilisée par l'agent
         * @param mode le mode de déplacement emprunté par l'agent
         * @param nb le nombre de déplacements fais par l'agent
         */
        public void add(Activity act, Network.Mode mode, double nb) {
            // Counts accumulate: adding 2 and then 3 for the same activity and mode gives 5.
            flow.setValue(act, mode, nb + flow.getValue(act, mode));
        }

        /**
         * Récupère le nombre total de déplacements pour l'activité,
         * tous modes confondus.
         * @param act l'activité choisie de l'agent
         * @return le nombre de déplacements pour cette activité
         */
        public double getFlow(Activity act) {
            // Sums over all modes for the activity. The 0.0 identity makes an all-zero line give
            // 0.
            return flow.getLine(act).values().stream().reduce(0.0, (a, b) -> a+b);
        }

        /**
         * Récupère le nombre de déplacement selon le mode de transport
         * utilisé.
         * 
         * @param mode le mode de transport
         * @return le nombre de déplacement par ce mode
         */
        public double getFlow(Network.Mode mode) {
            double sum = 0;
            // Sums the mode's count over every activity key held by this flow.
            for(Activity act : flow.getKeys1())
                sum += flow.getValue(act, mode);
            return sum;
        }
    }
}
