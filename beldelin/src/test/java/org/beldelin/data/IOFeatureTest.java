/*
 * Round-trip tests of IOFeature. Features with JTS geometries are saved to a GeoPackage in a
 * temporary folder, loaded back, and compared by id, geometry and attributes. One test covers
 * polygons with attributes of several types. The other covers line strings with numeric ids, and
 * saving again over an existing file.
 */
package org.beldelin.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.GeometryFactory;
import org.beldelin.data.feature.DefaultFeature;

public class IOFeatureTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final GeometryFactory factory = new GeometryFactory();

    @Test
    public void testPolygons() throws Exception {
        List<DefaultFeature> in = new ArrayList<>();
        for(int i = 0; i < 3; i++) {
            // Envelope (i, i+1, 0, 2.5) gives three adjacent 1 x 2.5 rectangles; the enum value in
            // mode is expected back as its name string.
            in.add(new DefaultFeature("z" + i, factory.toGeometry(new Envelope(i, i + 1, 0, 2.5)),
                    Arrays.asList("n", "x", "mode"), Arrays.asList(i, i + 0.25, RoundingMode.values()[i])));
        }
        File f = new File(tmp.getRoot(), "zones.gpkg");
        IOFeature.saveFeatures(in, f);
        // Loading with the field name "id" turns that field back into the feature ids, so "z0" to
        // "z2" are compared.
        List<DefaultFeature> out = IOFeature.loadFeatures(f, "id");
        assertEquals(3, out.size());
        for(int i = 0; i < 3; i++) {
            DefaultFeature b = out.get(i);
            assertEquals("z" + i, b.getId());
            assertTrue(in.get(i).getGeometry().equalsExact(b.getGeometry()));
            assertEquals(i, ((Number) b.getAttribute("n")).intValue());
            assertEquals(i + 0.25, (Double) b.getAttribute("x"), 0);
            assertEquals(RoundingMode.values()[i].name(), b.getAttribute("mode"));
        }
    }

    @Test
    public void testLinesWithFidAndOverwrite() throws Exception {
        List<DefaultFeature> in = new ArrayList<>();
        for(int i = 1; i <= 2; i++) {
            in.add(new DefaultFeature(10 * i, factory.createLineString(
                    new Coordinate[] {new Coordinate(i, 0), new Coordinate(5, 7.5)})));
        }
        File f = new File(tmp.getRoot(), "flows.gpkg");
        IOFeature.saveFeatures(in, f);
        List<DefaultFeature> out = IOFeature.loadFeatures(f);
        for(int i = 1; i <= 2; i++) {
            // Loaded without an id field, the features get ids 1 and 2 in file order, and the
            // original ids 10 and 20 come back as the attribute "id".
            assertEquals(i, ((Number) out.get(i - 1).getId()).intValue());
            assertEquals(10 * i, ((Number) out.get(i - 1).getAttribute("id")).intValue());
            assertTrue(in.get(i - 1).getGeometry().equalsExact(out.get(i - 1).getGeometry()));
        }
        // Saving a single feature to the same file replaces its content: one feature whose only
        // attribute is "id", with value 20.
        IOFeature.saveFeatures(in.subList(1, 2), f);
        out = IOFeature.loadFeatures(f);
        assertEquals(1, out.size());
        assertEquals(Arrays.asList("id"), out.get(0).getAttributeNames());
        assertEquals(20, ((Number) out.get(0).getAttribute("id")).intValue());
    }
}
