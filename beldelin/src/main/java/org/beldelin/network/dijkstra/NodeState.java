package org.beldelin.network.dijkstra;

/**
 * Wraps a time and a cost (weight) cumulated on every node.
 * 
 * Used when a weight depends on the time (traffic for example.)
 */
public final class NodeState {
    /** Represents a state without any movement (rest at the beginning) */
    public static final NodeState NULL_STATE = new NodeState();
    
    /**
     * Mutable: the finders reuse one state as a scratch buffer, so a stored state must be a clone.
     */
    private double cost;
    private long time;
    /**
     * Bit flags read with isSet and set with setParam.
     */
    private int params;
    
    /**
     * Creates a NodeState.
     * 
     * @param time time in milliseconds
     * @param cost cumulative cost
     */
    public NodeState(long time, double cost) {
        this(time, cost, 0);
    }
    
    /**
     * Creates a NodeState.
     * 
     * @param time time in milliseconds
     * @param cost cumulative cost
     * @param params an integer for parameters purpose 
     */
    public NodeState(long time, double cost, int params) {
        this.time = time;
        this.cost = cost;
        this.params = params;
    }
    
    /**
     * Creates a NULL_STATE for the constant.
     */
    private NodeState() {
        // The time Long.MAX_VALUE is the null marker. The constant is shared, so setState must not
        // be called on it.
        this.time = Long.MAX_VALUE;
        this.cost = 0;
    }
    
    /**
     * Does this instance represent a NULL_STATE ?
     * @return true if the time is the NULL_STATE marker
     */
    public boolean isNull() {
        // Only the time is tested, so any state with time Long.MAX_VALUE counts as null, whatever
        // its cost.
        return time == Long.MAX_VALUE;
    }
    
    @Override
    public NodeState clone() {
        // A full copy of all three fields, needed before keeping a state the weighter will
        // overwrite.
        return new NodeState(time, cost, params);
    }
    
    public NodeState newState(long time, double cost) {
        // Keeps the current flags: params 5 with newState(t, c) gives a state with params 5.
        return new NodeState(time, cost, params);
    }
    
    public boolean isSet(int n) {
        // Bit n of params; for params 5 (binary 101), isSet(0) is true and isSet(1) is false. Java
        // masks the shift count, so n = 32 tests bit 0.
        return (params & (1 << n)) != 0;
    }
    
    public void setParam(int n) {
        // Flags can only be added; setState is the only way to clear them.
        params |= (1 << n);
    }
    
    public int getParams() {
        return params;
    }
    
    /**
     * Getter. 
     * 
     * @return the time state in milliseconds
     */
    public long getTime() {
        return time;
    }
    
    /**
     * Getter. 
     * 
     * @return the cumulative cost
     */
    public double getCost() {
        return cost;
    }
    
    /**
     * NULL_STATE is a constant representing that no movement has yet been made
     * 
     * @return the NULL_STATE instance
     */
    public static NodeState getNullState() {
        return NULL_STATE;
    }
    
    /**
     * Setter 
     * 
     * @param time the time state in milliseconds
     * @param cost the cumulative cost
     * @param params an integer for parameters purpose
     */
    public void setState(long time, double cost, int params) {
        this.time = time;
        this.cost = cost;
        this.params = params;
    }

}
