package org.beldelin.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Discrete random variable: each element is drawn with the probability weight / total weight.
 */
public class RandomVar<T> {

    private static final Random RANDOM = new Random();

    private final List<T> elems = new ArrayList<>();
    private final List<Double> cumulWeights = new ArrayList<>();
    private double total = 0;

    public RandomVar() {
    }

    public RandomVar(Map<T, Double> weights) {
        for(Map.Entry<T, Double> e : weights.entrySet()) {
            addElem(e.getKey(), e.getValue());
        }
    }

    public void addElem(T elem, double weight) {
        total += weight;
        elems.add(elem);
        cumulWeights.add(total);
    }

    /**
     * @return an element drawn at random, or null if the total weight is not positive
     */
    public T random() {
        if(total <= 0) {
            return null;
        }
        double r = RANDOM.nextDouble() * total;
        for(int i = 0; i < elems.size(); i++) {
            if(r < cumulWeights.get(i)) {
                return elems.get(i);
            }
        }
        return elems.get(elems.size() - 1);
    }
}
