package org.beldelin.data;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageInputStream;

import org.geotools.coverage.grid.GridCoverage2D;

/**
 * Reads georeferenced images.
 */
public final class IOImage {

    /** GeoTIFF tag ModelPixelScale: sx, sy, sz. */
    private static final int TAG_PIXEL_SCALE = 33550;
    /** GeoTIFF tag ModelTiepoint: i, j, k, x, y, z. */
    private static final int TAG_TIEPOINT = 33922;

    private IOImage() {
    }

    /**
     * Loads a GeoTIFF placed by its pixel scale and first tie point; its CRS is ignored.
     * @param f the TIFF file
     * @return the image with its grid-to-world transform
     * @throws IOException if the file cannot be read or lacks the scale or tie point tags
     */
    public static GridCoverage2D loadTiffWithoutCRS(File f) throws IOException {
        if(!f.isFile()) {
            throw new FileNotFoundException(f.getPath());
        }
        ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(f)) {
            reader.setInput(in);
            BufferedImage img = reader.read(0);
            TIFFDirectory dir = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
            TIFFField scale = dir.getTIFFField(TAG_PIXEL_SCALE);
            TIFFField tie = dir.getTIFFField(TAG_TIEPOINT);
            if(scale == null || tie == null) {
                throw new IOException("No GeoTIFF pixel scale or tie point in " + f);
            }
            double sx = scale.getAsDouble(0);
            double sy = scale.getAsDouble(1);
            double i = tie.getAsDouble(0);
            double j = tie.getAsDouble(1);
            double x = tie.getAsDouble(3);
            double y = tie.getAsDouble(4);
            // world_x = x + (col - i) * sx, world_y = y - (row - j) * sy
            return new GridCoverage2D(img, new AffineTransform(sx, 0, 0, -sy, x - i * sx, y + j * sy));
        } finally {
            reader.dispose();
        }
    }
}
