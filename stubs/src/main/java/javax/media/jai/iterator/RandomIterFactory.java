/*
 * Stand-in for JAI's RandomIterFactory (JAI is not served by Maven Central): iterators over a
 * copy of the image's raster.
 */
package javax.media.jai.iterator;

import java.awt.Rectangle;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;

/**
 * Creates random iterators.
 */
public final class RandomIterFactory {

    private RandomIterFactory() {
    }

    /**
     * @param img the image to read
     * @param bounds the area to read, or null for the whole image
     * @return an iterator reading the samples of img
     */
    public static RandomIter create(RenderedImage img, Rectangle bounds) {
        Raster raster = bounds == null ? img.getData() : img.getData(bounds);
        return raster::getSampleDouble;
    }
}
