/*
 * Base for modal-choice models driven by regression coefficients: formula maps each mode to its
 * (variable name, coefficient) pairs, and its keys are the modes offered.
 */
package org.beldelin.mobisim.soft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.beldelin.network.Network;

public abstract class RegressionModalChoice implements ModalChoice {

    protected HashMap<Network.Mode, ArrayList<Couple>> formula;
    
    public static class Couple {
        public String var;
        public double coef;
    }
    
    @Override
    public Set<Network.Mode> getModes() { return formula.keySet(); }
    
}
