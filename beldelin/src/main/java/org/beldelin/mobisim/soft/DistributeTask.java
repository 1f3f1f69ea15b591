/*
 * Computes, for each population zone, the expected travel generated by each activity and
 * population type, and writes the results to CSV and GeoPackage files. The constructor writes the
 * CSV header, or checks that the file exists in continue mode. init reloads Parameters from the
 * XML file and builds the transient state, and getSplitRange splits the work by zone index.
 * execute handles each zone as follows: Activity.getProbaDist gives destination probabilities, the
 * modal choice gives per-mode results, and these are summed into CSV rows plus one attribute map
 * per zone, all in the same list. gather appends the rows to the file and turns each map into
 * features per activity; finish saves those features and, if enabled, the flow matrix.
 */
package org.beldelin.mobisim.soft;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.locationtech.jts.geom.Geometry;
import org.beldelin.common.ProgressBar;
import org.beldelin.common.collection.HashMap2D;
import org.beldelin.data.IOFeature;
import org.beldelin.data.feature.DefaultFeature;
import org.beldelin.data.feature.DefaultFeatureCoverage;
import org.beldelin.data.feature.Feature;
import org.beldelin.network.Network;
import org.beldelin.parallel.AbstractParallelTask;
import org.beldelin.parallel.ExecutorService;
import org.beldelin.parallel.SimpleParallelTask;

/**
 * Main task to calculate the distribution. This task has a execute step to run in parallel mode.
 * 
 * The method {@link #execute(int, int) } calculate for each census zone indexed by i in range [start, end]
 * For each activity a and each sociodemographic type t
 * <pre>
 *     2 * pop<sub>i</sub><sup>t</sup> * freq<sup>t</sup> * Σ<sub>j</sub>(dist<sub>ij</sub> * ProbaDist<sub>ij</sub><sup>t</sup>)
 * </pre>
 * And for each mode the length and duration weighted by ProbaMode<sub>ij</sub><sup>t</sup>.
 * Optionally, the flows between zones are stored in a flow matrix.
 * 
 * 
 */
public class DistributeTask extends AbstractParallelTask<List<String[]>, List<String[]>> implements Serializable {

    private File xmlFile, resultDir;
    private boolean cont, flow;

    /**
     * Transient state is not serialized with the task; init rebuilds it from xmlFile, so init must
     * run before execute.
     */
    private transient Parameters params;
    private transient List<DefaultFeature> popZones;
    private transient List<Network.Mode> modes;
    private transient List<String> popTypes;

    private transient File fResult;
    private transient FlowMatrix flowMatrix;

    private transient Map<String, List<DefaultFeature>> resFeatures;

    public DistributeTask(File xmlFile, File resultDir, boolean flow, boolean cont, ProgressBar progress) { 
        super(progress);

        this.xmlFile = xmlFile;
        this.resultDir = resultDir;
        this.cont = cont;
        this.flow = flow;

        // Set here for the existence check and header, and set again in init because the field is
        // transient.
        fResult = new File(resultDir, "result_detail.csv");

        // Continue mode needs an earlier run's file to find the zones already done.
        if(cont && !fResult.exists()) {
            throw new IllegalStateException("No result file for continue");
        }

        try {
            // A new run truncates the file and writes a header whose 11 columns match the rows
            // built in execute.
            if(!cont) {
                try (CSVWriter w = new CSVWriter(new FileWriter(fResult))) {
                    w.writeNext(new String [] {"IdZone", "Activity", "Pop", "NbPop", "Freq", "AvgDist", "AvgLogDist", "Mode", "PMode", "Length", "Duration"});
                }
            }
        } catch (IOException ex) {
            // An IO failure is only logged, and the task is still built.
            Logger.getLogger(DistributeTask.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    @Override
    public void init() {
        fResult = new File(resultDir, "result_detail.csv");
        params = (Parameters)Main.xstream.fromXML(xmlFile);
        popZones = params.getPopZones();

        // Reads column 0 of every data row (the first readNext skips the header) and drops those
        // zones. Only zones that wrote at least one row are listed, so a zone with no row is
        // computed again.
        if(cont) {
            HashSet<String> ids = new HashSet<>();
            try (CSVReader r = new CSVReader(new FileReader(fResult))) {
                String [] line = r.readNext();
                while((line = r.readNext()) != null) {
                    ids.add(line[0]);
                }
            } catch (IOException ex) {
                Logger.getLogger(DistributeTask.class.getName()).log(Level.SEVERE, null, ex);
            }
            Iterator<DefaultFeature> it = popZones.iterator();
            while(it.hasNext()) {
                if(ids.contains(it.next().getId().toString()))
                    it.remove();
            }
        }
        // Filtering happens first, so getSplitRange sees only the remaining zones.
        super.init();

        modes = new ArrayList<>(params.getNetworkProcess().getNetwork().getModes());
        
        // Population types come from the first zone's attribute names, so popZones must not be
        // empty. A name is kept if at least one activity has a law for it, and the break adds each
        // name once.
        List<String> attrNames = popZones.get(0).getAttributeNames();
        popTypes = new ArrayList<>();
        for (String attr : attrNames) {
           for (Activity activity : params.getActivities()) {
               if (activity.isAgentExists(attr)) {
                   popTypes.add(attr);
                   break;
               }
           }
          
        }

        // One feature list per activity name, filled by gather and written by finish.
        resFeatures = new HashMap<>();
        for(Activity activity : params.getActivities()) {
            resFeatures.put(activity.getName(), new ArrayList<DefaultFeature>());
        }
        
        // The flow matrix covers only the zones left after continue-mode filtering.
        if(flow) {
            flowMatrix = new FlowMatrix(new DefaultFeatureCoverage<>(popZones));
        }
    }

    @Override
    public int getSplitRange() {
        return popZones.size();
    }

    @Override
    public List<String[]> execute(int start, int end) {

        // Each zone in [start, end) is processed on its own; only flowMatrix and the progress
        // counter are shared.
        SimpleParallelTask<DefaultFeature, List<String[]>> task = new SimpleParallelTask<DefaultFeature, List<String[]>>(popZones.subList(start, end)) {

            @Override
            protected List<String[]> executeOne(DefaultFeature popZone) {
                List<String[]> listRes = new ArrayList<>();
                // Insertion order fixes the attribute order of the output features; "id" and
                // "geom" are removed again in gather.
                HashMap<String, Object> res = new LinkedHashMap<>();
                res.put("id", popZone.getId());
                res.put("geom", popZone.getGeometry());
                
                for(Activity activity : params.getActivities()) {
                    // These totals add up over all population types for the activity; the per-type
                    // arrays below restart at zero for each type.
                    double dist = 0;
                    double[] length = new double[modes.size()];
                    double[] duration = new double[modes.size()];
                    for(String popType : popTypes) {
                        Number pop = (Number)popZone.getAttribute(popType);
                        double avgDist = 0, avgLogDist = 0;
                        double[] mode = new double[modes.size()], 
                                 length2 = new double[modes.size()],
                                 duration2 = new double[modes.size()];

                        // zones without population for this type still get zero attributes
                        if(pop != null && pop.doubleValue() > 0 && activity.isAgentExists(popType)) {
                            double nb = pop.doubleValue();
                            double freq = activity.getDistrib().get(popType).getFreq();

                            Map<Feature, Double> probaDist = activity.getProbaDist(popZone.getGeometry(), popType, params.getDistanceMatrix());

                            // continue also skips the attribute entries below, so this type's
                            // attributes are missing from the zone's features.
                            if(probaDist.isEmpty()) {
                                System.out.println("WARNING - No destination for " + popType + " - " + activity.getName() + " - " + activity.getDistrib().get(popType).massAttr);
                                continue;
                            }

                            // Maps each destination and mode to a result holding the mode
                            // probability, length and duration.
                            HashMap2D<Feature, Network.Mode, ModalChoice.ModeResult> probaMode = params.getModalChoice(popType).getProbaMode(popZone, popType, activity.getName(), probaDist, params.getNetworkProcess());

                            for(Feature dest : probaDist.keySet()) {
                                double pDest = probaDist.get(dest);
                                if(pDest == 0)
                                    continue;

                                // The distance is recomputed for each destination and has the same
                                // lower bound as the matrix (MIN_DIST or MIN_DUR).
                                double d = params.getDistanceMatrix().getDistance(popZone.getGeometry().getCentroid().getCoordinate(), dest);
                                avgDist += d * pDest;
                                // For example, d = 2000 gives log(2) ≈ 0.693 times pDest.
                                avgLogDist += Math.log(d/1000) * pDest;
                                // Example: nb = 100, d = 500, pDest = 0.2, freq = 1.5 gives
                                // 2*100*500*0.2*1.5 = 30000 added.
                                dist +=  2 * nb * d * pDest * freq;

                                Map<Network.Mode, ModalChoice.ModeResult> modRes = probaMode.getLine(dest);
                                for(int i = 0; i < modes.size(); i++) {
                                    ModalChoice.ModeResult mRes = modRes.get(modes.get(i));
                                    if(mRes == null)
                                        continue;

                                    // Worker threads share the flow matrix, so they lock the outer
                                    // task. The flow is nb*proba*pDest*freq, without the factor 2
                                    // used in the totals.
                                    if(flowMatrix != null) {
                                        synchronized (DistributeTask.this) {
                                            flowMatrix.addFlow(popZone, dest, activity, modes.get(i), nb * mRes.proba * pDest * freq);
                                        }
                                    }
                                    // mode[i] is the share of the mode for this type. length2 and
                                    // duration2 are weighted by both the mode and destination
                                    // probabilities but not divided by the share.
                                    mode[i] += mRes.proba * pDest;
                                    length2[i] += mRes.length * mRes.proba * pDest;
                                    duration2[i] += mRes.duration * mRes.proba * pDest;

                                    length[i] += 2 * nb * mRes.length * mRes.proba * pDest * freq;
                                    duration[i] += 2 * nb * mRes.duration * mRes.proba * pDest * freq;
                                }

                            }
                            // One CSV row per mode, even when the mode's share is 0.
                            for(int i = 0; i < modes.size(); i++) {
                                listRes.add(new String [] {popZone.getId().toString(), activity.getName(), popType, ""+nb, ""+freq, ""+avgDist, ""+avgLogDist, modes.get(i).toString(), ""+mode[i], ""+length2[i], ""+duration2[i]});
                            }
                        }
                        // gather sends each key to the activity named by the text before the first
                        // "-", so activity names must not contain "-".
                        String attr = activity.getName() + "-" + popType;
                        res.put(attr, avgDist);
                        for(int i = 0; i < modes.size(); i++) {
                            res.put(attr + "-" + modes.get(i) + "_part", mode[i]);
                            res.put(attr + "-" + modes.get(i) + "_length", length2[i]);
                            res.put(attr + "-" + modes.get(i) + "_duration", duration2[i]);
                        }
                    }
                    // Activity totals, summed over all types whatever their individual outcome.
                    res.put(activity.getName(), dist);
                    for(int i = 0; i< modes.size(); i++) {
                        res.put(activity.getName() + "-" + modes.get(i) + "_length", length[i]);
                        res.put(activity.getName() + "-" + modes.get(i) + "_duration", duration[i]);
                    }
                }

                // Progress counts one step per zone.
                DistributeTask.this.incProgress(1);

                // the zone attributes map travels with the csv lines and is separated in gather
                ((List) listRes).add(res);
                return listRes;
            }

            @Override
            public void gather(List<List<String[]>> results) {
                // Concatenates the per-zone lists, so maps and string arrays stay interleaved in
                // one list.
                if(result == null)
                    result = new ArrayList<>();
                for(List<String[]> res : results)
                    ((List) result).addAll(res);
            }

        };
        ExecutorService.execute(task);

        // The mixed list of rows and maps is what the outer gather receives.
        return task.getResult();
    }

    @Override
    public void gather(List<String[]> results) {
        // Opens in append mode to keep the header and any rows from an earlier run; each gather
        // call adds to the end.
        try (CSVWriter w = new CSVWriter(new FileWriter(fResult, true))) {
            // Elements are either CSV rows (String[]) or zone attribute maps, told apart by type.
            for(Object line : results) {
                if(line instanceof Map) {
                    Map<String, Object> map = (Map)line;
                    // Each activity gets its own feature for the zone, with the same id and
                    // geometry and no attributes yet.
                    Map<String, DefaultFeature> features = new HashMap<>();
                    for(Activity act : params.getActivities()) {
                        features.put(act.getName(), new DefaultFeature(map.get("id"), (Geometry)map.get("geom"), new ArrayList(), new ArrayList()));
                    }
                    // With id and geom removed, every key left is an attribute name prefixed by
                    // its activity.
                    map.remove("id");
                    map.remove("geom");
                    for(String attr : map.keySet()) {
                        features.get(attr.split("-")[0]).addAttribute(attr, map.get(attr));
                    }
                    // Every activity list gets this zone's feature, so all output files have the
                    // same zones.
                    for(String act : resFeatures.keySet()) {
                        resFeatures.get(act).add(features.get(act));
                    }
                } else {
                    w.writeNext((String [])line);
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(DistributeTask.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void finish() {
        super.finish();
        
        try {
            // Writes one zones-<activity>.gpkg per activity; an IO error stops the rest of the
            // writing and is only logged.
            for(String act : resFeatures.keySet()) {
                IOFeature.saveFeatures(resFeatures.get(act), new File(resultDir, "zones-" + act + ".gpkg"));
            }
            
            // flowMatrix is non-null only when flow output was requested in the constructor.
            if(flowMatrix != null) {
                List<DefaultFeature> lines = flowMatrix.getFlows(params.getActivities(), params.getNetworkProcess().getNetwork().getModes());
                IOFeature.saveFeatures(lines, new File(resultDir, "flows.gpkg"));
            }
        } catch (IOException ex) {
            Logger.getLogger(DistributeTask.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public List<String[]> getResult() {
        // All output goes to files in resultDir, so callers get null.
        return null;
    }


}
