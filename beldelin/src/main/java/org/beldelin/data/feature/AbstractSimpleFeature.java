package org.beldelin.data.feature;

/**
 * Feature whose attributes are read by their index in {@link #getAttributeNames()}.
 */
public abstract class AbstractSimpleFeature implements Feature {

    /**
     * @param ind index of the attribute in getAttributeNames()
     * @return the attribute value
     */
    public abstract Object getAttribute(int ind);

    @Override
    public Object getAttribute(String name) {
        int ind = getAttributeNames().indexOf(name);
        return ind == -1 ? null : getAttribute(ind);
    }
}
