package org.beldelin.network.data;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A transit stop: the departures toward each next stop with their arrival times, in
 * milliseconds since midnight.
 */
public class Stop {

    private final Map<Stop, TreeMap<Long, Long>> departures = new HashMap<>();

    /**
     * Adds a departure toward next; of two departures at the same time, the first arrival is kept.
     */
    public void addDeparture(long departure, Stop next, long arrival) {
        departures.computeIfAbsent(next, s -> new TreeMap<>()).merge(departure, arrival, Math::min);
    }

    /**
     * @return the next departure toward next at or after time, null if none
     */
    public Long getNextTotalTime(long time, Stop next) {
        TreeMap<Long, Long> deps = departures.get(next);
        return deps == null ? null : deps.ceilingKey(time);
    }

    /**
     * @return the arrival at next of the departure at time departure
     */
    public long getArrivalTime(long departure, Stop next) {
        return departures.get(next).get(departure);
    }

    /**
     * @return the latest departure toward next arriving at or before time, null if none
     */
    public Long getLastDepartureTime(long time, Stop next) {
        TreeMap<Long, Long> deps = departures.get(next);
        if(deps != null) {
            for(Map.Entry<Long, Long> dep : deps.headMap(time, true).descendingMap().entrySet()) {
                if(dep.getValue() <= time) {
                    return dep.getKey();
                }
            }
        }
        return null;
    }
}
