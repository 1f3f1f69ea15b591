/*
 * Splits trips from a start zone among walking, car and public transport with fixed rules. Three
 * single-mode path finders are built once from the start. For each destination, the walking path
 * length sets the walking share. The remainder goes to car (VP) and public transport (TC)
 * according to their cost difference. Shares are stored with path length and duration in minutes
 * in a destination-by-mode table.
 */
package org.beldelin.mobisim.soft;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.beldelin.common.collection.HashMap2D;
import org.beldelin.common.param.ReflectObject.Comment;
import org.beldelin.data.feature.Feature;
import org.beldelin.network.ModeFilter.UniqueModeFilter;
import org.beldelin.network.Network;
import org.beldelin.network.Network.Mode;
import org.beldelin.network.dijkstra.DefaultWeighter;
import org.beldelin.network.dijkstra.DijkstraNetworkPathFinder;
import org.beldelin.network.dijkstra.DijkstraNetworkPathFinder.NetworkPath;

/**
 * Simple ModalChoice model : the walk probability decreases linearly with the walking path length
 * between 'distMin' and 'distMax', the remaining probability is split between VP and TC
 * according to the difference of their travel costs.
 */
public class SimpleModalChoice implements ModalChoice {

    @Comment("Distance minimale en mètre en dessous de laquelle le mode est forcément à pied")
    double distMin = 300;
    
    @Comment("Distance maximale en mètre au dessus de laquelle le mode n'est plus la marche à pied")
    double distMax = 2000;
    
    @Comment("Probabilité de choisir le TC plutot que le VP quand le temps TC est égal au temps VP")
    double pTCVP = 0.6;
    
    @Comment("Différentiel de temps max entre VP et TC")
    double dtMax = 20;
    
    private double getProbaWalk(double dist) {
        if(dist <= distMin)
            return 1.0;
        if(dist >= distMax)
            return 0.0;
        // Example with the defaults: a 1150 m walk gives 1-(850/1700) = 0.5.
        return 1-(dist-distMin)/(distMax-distMin);
    }
    
    private double getProbaTCVP(double costVP, double costTC) {
        // A positive diff means TC is faster; costs are divided by 60000, so milliseconds become
        // minutes.
        double diff = (costVP-costTC) / (60.0*1000.0);
        
        // With the defaults, TC 10 min faster gives 0.6+10/40 = 0.85. p reaches 1 when TC is 16
        // min faster and 0 when it is 24 min slower.
        double p = pTCVP+diff/(2*dtMax);
        if(p > 1) p = 1;
        if(p < 0) p = 0;
        return p;
    }
    
    @Override
    public HashMap2D<Feature, Mode, ModeResult> getProbaMode(Feature start, String agent, String activity, 
            Map<Feature, Double> probaDest, NetworkProcess netProcess) {
        // Cells left unset stay null, e.g. TC when no transit is used, or MAP when the walking
        // share is 0.
        HashMap2D<Feature, Mode, ModeResult> probaMode = new HashMap2D(probaDest.keySet(), getModes(), null);

        // All three searches depart at 8*3600*1000 ms, 8 h after the time origin.
        DijkstraNetworkPathFinder mapPathfinder = netProcess.getPathFinder(start, 8*3600*1000, new DefaultWeighter(), 
                new UniqueModeFilter(Mode.MAP));
        DijkstraNetworkPathFinder vpPathfinder = netProcess.getPathFinder(start, 8*3600*1000, new DefaultWeighter(), 
                new UniqueModeFilter(Mode.VP));
        DijkstraNetworkPathFinder tcPathfinder = netProcess.getPathFinder(start, 8*3600*1000, new DefaultWeighter(), 
                new UniqueModeFilter(Mode.TC));
        for(Feature dest : probaDest.keySet()) {
            NetworkPath pathMAP = netProcess.getNetworkPath(mapPathfinder, dest);
            // A missing walking path aborts the whole computation instead of skipping the
            // destination.
            if(pathMAP == null)
                throw new RuntimeException("Impossible to calculate MAP path from "+start.getId()+" to "+dest.getId());
            
            double probaWalk = getProbaWalk(pathMAP.getLength());
            if(probaWalk < 1.0) {
                NetworkPath pathVP = netProcess.getNetworkPath(vpPathfinder, dest);
                NetworkPath pathTC = netProcess.getNetworkPath(tcPathfinder, dest);
                if(pathVP == null) 
                    throw new RuntimeException("Impossible to calculate VP path from "+start.getId()+" to "+dest.getId());
                double probaVP;
                // TC gets a share only if its path actually boards public transport; otherwise car
                // takes the whole non-walking share.
                if(pathTC != null && pathTC.getUsedModes().contains(Network.Mode.TC)) {
                    double p = getProbaTCVP(pathVP.getFinalCost(), pathTC.getFinalCost());
                    // Example: walking 0.5 and p 0.85 give TC 0.425 and VP 0.075, so the three
                    // shares sum to 1.
                    double probaTC = (1-probaWalk)*p;
                    probaVP = (1-probaWalk)*(1-p);
                    probaMode.setValue(dest, Mode.TC, 
                        new ModeResult(probaTC, pathTC.getLength(), pathTC.getDuration() / 60000, 0));
                } else
                    probaVP = 1-probaWalk;
                probaMode.setValue(dest, Mode.VP, 
                        new ModeResult(probaVP, pathVP.getLength(), pathVP.getDuration() / 60000, 0));
            } 

            if(probaWalk > 0)                    
                probaMode.setValue(dest, Mode.MAP, 
                    new ModeResult(probaWalk, pathMAP.getLength(), pathMAP.getDuration() / 60000, 0));
            
        }
        return probaMode;
    }

    @Override
    public Set<Mode> getModes() {
        // A new set is built on each call.
        return new HashSet(Arrays.asList(Mode.MAP, Mode.VP, Mode.TC));
    }
    
}
