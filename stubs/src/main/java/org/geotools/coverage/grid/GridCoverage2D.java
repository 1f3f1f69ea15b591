/*
 * Stand-in for GeoTools' GridCoverage2D (GeoTools is not served by Maven Central): an image
 * with an affine grid-to-world transform and no CRS.
 */
package org.geotools.coverage.grid;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.RenderedImage;

/**
 * An image placed in world coordinates.
 */
public class GridCoverage2D {

    private final RenderedImage image;
    private final AffineTransform gridToWorld;

    /**
     * @param image the pixels
     * @param gridToWorld maps grid corners to world coordinates: (0,0) is the top-left corner of
     *        the first pixel, (width,height) the bottom-right corner of the last one
     */
    public GridCoverage2D(RenderedImage image, AffineTransform gridToWorld) {
        this.image = image;
        this.gridToWorld = new AffineTransform(gridToWorld);
    }

    public RenderedImage getRenderedImage() {
        return image;
    }

    public GridGeometry2D getGridGeometry() {
        return new GridGeometry2D(gridToWorld);
    }

    /**
     * @return the world bounds of the whole image
     */
    public Rectangle2D getEnvelope2D() {
        Rectangle2D grid = new Rectangle2D.Double(image.getMinX(), image.getMinY(),
                image.getWidth(), image.getHeight());
        return gridToWorld.createTransformedShape(grid).getBounds2D();
    }
}
