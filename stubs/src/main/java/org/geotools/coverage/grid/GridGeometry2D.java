/*
 * Stand-in for GeoTools' GridGeometry2D (GeoTools is not served by Maven Central): only the
 * pixel-centre transform.
 */
package org.geotools.coverage.grid;

import java.awt.geom.AffineTransform;

import org.geotools.api.referencing.operation.MathTransform2D;

/**
 * The placement of a grid in world coordinates.
 */
public class GridGeometry2D {

    private final AffineTransform gridToWorld;

    /**
     * @param gridToWorld maps grid corners to world coordinates
     */
    public GridGeometry2D(AffineTransform gridToWorld) {
        this.gridToWorld = new AffineTransform(gridToWorld);
    }

    /**
     * @return a transform from pixel index (i, j) to the centre of that pixel in world coordinates
     */
    public MathTransform2D getGridToCRS2D() {
        AffineTransform centre = new AffineTransform(gridToWorld);
        centre.translate(0.5, 0.5);
        return (src, dst) -> centre.transform(src, dst);
    }
}
