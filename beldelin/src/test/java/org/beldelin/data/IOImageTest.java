/*
 * Tests IOImage.loadTiffWithoutCRS on a float grid. writeTiff stores a 3 x 2 single-band float
 * image with the JDK TIFF writer, adding the GeoTIFF pixel scale and tiepoint fields. The test
 * then checks three things on the loaded coverage: a sample value, the grid-to-world transform,
 * and the envelope width.
 */
package org.beldelin.data;

import static org.junit.Assert.assertEquals;

import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.io.File;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.GeoTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;
import javax.media.jai.iterator.RandomIterFactory;

import org.geotools.api.referencing.operation.MathTransform2D;
import org.geotools.coverage.grid.GridCoverage2D;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IOImageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void testLoadFloatTiff() throws Exception {
        ComponentColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY),
                false, false, Transparency.OPAQUE, DataBuffer.TYPE_FLOAT);
        // 3 columns by 2 rows, all zero except column 2, row 1, band 0, which is set to 2.5 so
        // that reading it back checks orientation.
        BufferedImage img = new BufferedImage(cm, cm.createCompatibleWritableRaster(3, 2), false, null);
        img.getRaster().setSample(2, 1, 0, 2.5);
        File f = tmp.newFile("grid.tif");
        // pixels of 10 x 5, pixel corner (1,1) at (1010,1995): top-left corner at (1000,2000)
        writeTiff(img, f, new double[] {10, 5, 0}, new double[] {1, 1, 0, 1010, 1995, 0});

        GridCoverage2D grid = IOImage.loadTiffWithoutCRS(f);
        assertEquals(2.5, RandomIterFactory.create(grid.getRenderedImage(), null).getSampleDouble(2, 1, 0), 0);
        MathTransform2D t = grid.getGridGeometry().getGridToCRS2D();
        // The transform maps a pixel index to its pixel centre, with y going down. (0,0) gives
        // (1000 + 0.5 x 10, 2000 - 0.5 x 5) = (1005, 1997.5). (2,1) gives (1000 + 2.5 x 10, 2000 -
        // 1.5 x 5) = (1025, 1992.5).
        assertEquals(new Point2D.Double(1005, 1997.5), t.transform(new Point(0, 0), null));
        assertEquals(new Point2D.Double(1025, 1992.5), t.transform(new Point(2, 1), new Point2D.Double()));
        // 3 pixels of width 10 make a width of 30.
        assertEquals(30, grid.getEnvelope2D().getWidth(), 0);
    }

    /**
     * Writes img as a TIFF with the GeoTIFF tags ModelPixelScale and ModelTiepoint.
     */
    public static void writeTiff(RenderedImage img, File f, double[] scale, double[] tiepoint) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        // The directory starts from the writer's default image metadata for this image type, and
        // the two GeoTIFF fields are added to it.
        TIFFDirectory dir = TIFFDirectory.createFromMetadata(
                writer.getDefaultImageMetadata(new ImageTypeSpecifier(img), writer.getDefaultWriteParam()));
        GeoTIFFTagSet tags = GeoTIFFTagSet.getInstance();
        TIFFTag scaleTag = tags.getTag(GeoTIFFTagSet.TAG_MODEL_PIXEL_SCALE);
        TIFFTag tieTag = tags.getTag(GeoTIFFTagSet.TAG_MODEL_TIE_POINT);
        // Each field holds the whole array as TIFF doubles, with its length as the count; the
        // scale array is (sx, sy, sz), and the tiepoint array is (i, j, k, x, y, z).
        dir.addTIFFField(new TIFFField(scaleTag, TIFFTag.TIFF_DOUBLE, scale.length, scale));
        dir.addTIFFField(new TIFFField(tieTag, TIFFTag.TIFF_DOUBLE, tiepoint.length, tiepoint));
        try (ImageOutputStream out = ImageIO.createImageOutputStream(f)) {
            writer.setOutput(out);
            writer.write(new IIOImage(img, null, dir.getAsMetadata()));
        }
        // Releases the writer once the output stream has been closed by the try block.
        writer.dispose();
    }
}
