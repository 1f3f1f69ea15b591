/*
 * Stand-in for GeoTools' MathTransform2D (GeoTools is not served by Maven Central): only the
 * point transform that the grid readers call.
 */
package org.geotools.api.referencing.operation;

import java.awt.geom.Point2D;

/**
 * A transform of 2D coordinates.
 */
public interface MathTransform2D {

    /**
     * @param src the point to transform
     * @param dst the point receiving the result, or null to create one
     * @return dst, or a new point if dst is null
     */
    Point2D transform(Point2D src, Point2D dst) throws TransformException;
}
