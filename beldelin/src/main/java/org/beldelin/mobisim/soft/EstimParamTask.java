/*
 * Estimates the destination law parameters of every activity, splitting the activity list across
 * workers. init reloads Parameters from the XML file; execute estimates each activity in its range
 * over all population zones; gather collects the finished activities for getResult.
 */
package org.beldelin.mobisim.soft;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.beldelin.data.feature.DefaultFeature;
import org.beldelin.parallel.AbstractParallelTask;

/**
 * Task to estimate law parameters. This is a parallelized task with the method
 * {@link #execute(int, int) }.
 * <p>
 * For each activity :
 * {@link Activity#estimParameters(java.util.List, org.beldelin.mobisim.soft.DistanceMatrix)}
 *
 *
 */
public class EstimParamTask extends AbstractParallelTask<List<Activity>, List<Activity>> implements Serializable {

    private File xmlFile;

    /**
     * Transient fields are rebuilt by init from xmlFile.
     */
    private transient Parameters params;
    private transient List<Activity> activities;
    private transient List<DefaultFeature> popZones;
    private transient List<Activity> result = new ArrayList<>();

    public EstimParamTask(File xmlFile) {
        this.xmlFile = xmlFile;
    }

    @Override
    public void init() {
        params = (Parameters) Main.xstream.fromXML(xmlFile);
        activities = params.getActivities();
        popZones = params.getPopZones();
        super.init();
    }

    @Override
    public int getSplitRange() {
        // The work is split by activity index.
        return activities.size();
    }

    @Override
    public List<Activity> execute(int start, int end) {
        for (Activity act : activities.subList(start, end)) {
            // Each activity estimates its per-type laws in parallel, skipping laws already
            // estimated.
            act.estimParameters(popZones, params.getDistanceMatrix());
            incProgress(1);
        }

        // A new list, so the result does not depend on later changes to the activities list.
        return new ArrayList<>(activities.subList(start, end));
    }

    @Override
    public void gather(List<Activity> results) {
        // Adds each worker's activities to the result in the order gather is called.
        result.addAll(results);
    }

    @Override
    public List<Activity> getResult() {
        return result;
    }
}
