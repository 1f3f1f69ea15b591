package org.beldelin.network.dijkstra;

import org.geotools.graph.structure.Edge;
import org.beldelin.network.NetworkLocation;
import org.beldelin.network.data.EdgeProperties;
import org.beldelin.network.data.Stop;

/**
 * Weighter whose cost is the elapsed time in milliseconds: the time of the edge on a weighted
 * edge (its share for a location inside the edge), the wait for the next departure plus the ride
 * on a timetable edge. No departure left gives the null state.
 */
public class DefaultWeighter implements NetworkWeighter, NetworkReverseWeighter {

    @Override
    public void getNextState(NodeState state, Edge from, NodeState nextState) {
        EdgeProperties ep = (EdgeProperties) from.getObject();
        if(state.isNull()) {
            setNull(nextState);
        } else if(ep.getNodeA().getParam() instanceof Stop) {
            Stop a = (Stop) ep.getNodeA().getParam(), b = (Stop) ep.getNodeB().getParam();
            Long dep = a.getNextTotalTime(state.getTime(), b);
            if(dep == null) {
                setNull(nextState);
            } else {
                long arr = a.getArrivalTime(dep, b);
                nextState.setState(arr, state.getCost() + arr - state.getTime(), state.getParams());
            }
        } else {
            nextState.setState(state.getTime() + Math.round(ep.getTime()), state.getCost() + ep.getTime(), state.getParams());
        }
    }

    @Override
    public NodeState getFirstState(NetworkLocation loc, long time) {
        // the search starts at node B of an edge location
        double t = getTimeToNodeB(loc);
        return new NodeState(time + Math.round(t), t);
    }

    @Override
    public NodeState getEndState(NodeState state, NetworkLocation loc) {
        // an edge location is reached from node A
        double t = getTimeFromNodeA(loc);
        return state.newState(state.getTime() + Math.round(t), state.getCost() + t);
    }

    @Override
    public void getReverseNextState(NodeState state, Edge from, NodeState nextState) {
        EdgeProperties ep = (EdgeProperties) from.getObject();
        if(state.isNull()) {
            setNull(nextState);
        } else if(ep.getNodeA().getParam() instanceof Stop) {
            Stop a = (Stop) ep.getNodeA().getParam(), b = (Stop) ep.getNodeB().getParam();
            Long dep = a.getLastDepartureTime(state.getTime(), b);
            if(dep == null) {
                setNull(nextState);
            } else {
                nextState.setState(dep, state.getCost() + state.getTime() - dep, state.getParams());
            }
        } else {
            nextState.setState(state.getTime() - Math.round(ep.getTime()), state.getCost() + ep.getTime(), state.getParams());
        }
    }

    @Override
    public NodeState getReverseFirstState(NetworkLocation destLoc, long destTime) {
        // the backward search starts at node A of an edge location
        double t = getTimeFromNodeA(destLoc);
        return new NodeState(destTime - Math.round(t), t);
    }

    @Override
    public NodeState getReverseEndState(NodeState state, NetworkLocation loc) {
        // a start on an edge leaves through node B
        double t = getTimeToNodeB(loc);
        return state.newState(state.getTime() - Math.round(t), state.getCost() + t);
    }

    private static void setNull(NodeState state) {
        state.setState(Long.MAX_VALUE, Double.POSITIVE_INFINITY, 0);
    }

    /**
     * @return the time from node A of the location's edge to the location, 0 on a node
     */
    private static double getTimeFromNodeA(NetworkLocation loc) {
        if(!(loc.getGraphElem() instanceof Edge)) {
            return 0;
        }
        EdgeProperties ep = (EdgeProperties) loc.getGraphElem().getObject();
        double length = ep.getGeometry().getLength();
        return length > 0 ? ep.getTime() * loc.getLengthFromNodeA() / length : 0;
    }

    /**
     * @return the time from the location to node B of its edge, 0 on a node
     */
    private static double getTimeToNodeB(NetworkLocation loc) {
        if(!(loc.getGraphElem() instanceof Edge)) {
            return 0;
        }
        return ((EdgeProperties) loc.getGraphElem().getObject()).getTime() - getTimeFromNodeA(loc);
    }
}
