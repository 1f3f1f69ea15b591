/*
 * Runs the residential-development command line and module from start to end and checks the
 * buildings they write. writeParam lays out two zones, one existing building, a 10×10 evaluation
 * raster and an XML parameter file in the temporary folder. The simulation tests call Main.main
 * with a run name, the parameter file and a step count, and checkBuildings checks each output cell
 * for size, overlap, zone, identifier, type and raster value. testBuildingWithoutCell drives
 * ResidentialDevSimModule directly, forcing each step's patch choice.
 */
package org.beldelin.mobisim.resdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.beldelin.common.ConsoleProgress;
import org.beldelin.common.RandomVar;
import org.beldelin.common.Util;
import org.beldelin.data.IOFeature;
import org.beldelin.data.IOImageTest;
import org.beldelin.data.feature.DefaultFeature;
import org.beldelin.data.feature.Feature;
import org.beldelin.mobisim.resdev.Housing.HousingType;

public class MainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final GeometryFactory FACT = new GeometryFactory();

    /** Existing building: the 12 cells of 10 m touching it can't be built */
    private static final Geometry BUILDING = FACT.toGeometry(new Envelope(20, 30, 40, 60));

    @Test
    public void testGenParam() throws Exception {
        // genparam writes param.xml in the working directory, not the temporary folder; it is
        // deleted first so the read below cannot see an older file.
        File f = new File("param.xml");
        f.delete();
        Main.main(new String[] {"genparam"});
        // Read back with the same XStream setup that writes it.
        Parameters p = (Parameters) Util.getXStream().fromXML(f);
        assertEquals(1000, p.nbHousing);
        assertEquals(0.25, p.propSizeAppart.get(3), 0);
        assertEquals(new File("zones.gpkg"), p.zoneLayer);
    }

    @Test
    public void testSimulation() throws Exception {
        File param = writeParam(true);
        // The output name follows the first argument; checkBuildings finds it in the temporary
        // root, next to param.xml.
        Main.main(new String[] {"test", param.getPath(), "2"});
        checkBuildings(new File(tmp.getRoot(), "test.gpkg"));
    }

    @Test
    public void testOtherLayers() throws Exception {
        // Here the parameter file has no layer paths, so arguments four to six supply buildings,
        // zones and raster.
        File param = writeParam(false);
        File d = tmp.getRoot();
        Main.main(new String[] {"other", param.getPath(), "2", d + "/buildings.gpkg", d + "/zones.gpkg", d + "/eval.tif"});
        checkBuildings(new File(d, "other.gpkg"));
    }

    @Test
    public void testUsage() throws Exception {
        File param = new File(tmp.getRoot(), "param.xml");
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Standard output is captured to read the usage text.
        System.setOut(new PrintStream(buf));
        try {
            // Two and four arguments are both wrong counts, and each must print the usage.
            Main.main(new String[] {"test", param.getPath()});
            Main.main(new String[] {"test", param.getPath(), "2", "b.gpkg"});
        } finally {
            // Restored in finally so a failing call does not leave later tests writing into the
            // buffer.
            System.setOut(out);
        }
        assertTrue(buf.toString().contains("Usage\njava -jar resdev.jar name param_file.xml nbStep"));
        // Neither call may create anything, and param.xml itself was never written.
        assertEquals(0, tmp.getRoot().list().length);
    }

    /**
     * Step 1 puts 3 houses and an apartment building in patch 1, which has 3 cells: 2 houses get
     * one, the building none. Step 2 sends the houses to patch 2, which has no cell, and the
     * apartment to patch 1, where a new building takes the last cell.
     */
    @Test
    public void testBuildingWithoutCell() throws Exception {
        // Only the zones and buildings layers are kept from writeParam; its raster is replaced
        // just below.
        writeParam(false);
        File d = tmp.getRoot();
        // Three pixels, all set to 1.
        BufferedImage img = new BufferedImage(3, 1, BufferedImage.TYPE_BYTE_GRAY);
        for(int x = 0; x < 3; x++) {
            img.getRaster().setSample(x, 0, 0, 1);
        }
        IOImageTest.writeTiff(img, new File(d, "eval.tif"), new double[] {10, 10, 0}, new double[] {0, 0, 0, 0, 100, 0});
        Parameters params = new Parameters();
        // 4 housings at 0.75 houses give 3 houses and 1 apartment.
        params.nbHousing = 4;
        params.propHouse = 0.75;
        params.zoneLayer = new File(d, "zones.gpkg");
        params.buildLayer = new File(d, "buildings.gpkg");
        params.evalNewBuilds = new File(d, "eval.tif");
        Simulation sim = new Simulation(params);
        // Runs the simulation with 0 before the module is built from it.
        sim.run(0);
        ResidentialDevSimModule module = new ResidentialDevSimModule(sim);
        module.init();
        // Each pair is (house patch, apartment patch) for one step: both patch 1 first, then patch
        // 2 for houses and patch 1 for apartments.
        for(Feature[] patches : new Feature[][] {{module.patches.get(0), module.patches.get(0)}, {module.patches.get(1), module.patches.get(0)}}) {
            // A single entry of weight 1.0 makes the draw always return that patch.
            module.patchDistribs.put(HousingType.MAISON, new RandomVar<>(Map.of(patches[0], 1.0)));
            module.patchDistribs.put(HousingType.APPARTEMENT, new RandomVar<>(Map.of(patches[1], 1.0)));
            module.executeStep(new ConsoleProgress());
        }
        // Two houses from step 1 plus the apartment building from step 2.
        assertEquals(3, sim.getNewBuildings().size());
        Building bat = (Building) sim.getNewBuildings().get(2);
        assertEquals(HousingType.APPARTEMENT, bat.getTypeLogement());
        assertEquals(1, bat.getLogements().size());
    }

    /**
     * Patch 1 (x < 50) takes the houses, patch 2 (x > 50) the apartment buildings; the 10x10 cells
     * of 10 m are all candidates. 60 housings a step: 21 houses and 39 apartments.
     */
    private File writeParam(boolean withLayers) throws Exception {
        // Zone 1 has house weight 1 and building weight 0, zone 2 the reverse, so each housing
        // type lands in only one zone.
        File d = tmp.getRoot();
        IOFeature.saveFeatures(Arrays.asList(
                new DefaultFeature(1, FACT.toGeometry(new Envelope(0, 50, 0, 100)), Arrays.asList("house", "building"), Arrays.asList(1.0, 0.0)),
                new DefaultFeature(2, FACT.toGeometry(new Envelope(50, 100, 0, 100)), Arrays.asList("house", "building"), Arrays.asList(0.0, 1.0))),
                new File(d, "zones.gpkg"));
        IOFeature.saveFeatures(Arrays.asList(new DefaultFeature(1, BUILDING)), new File(d, "buildings.gpkg"));
        BufferedImage img = new BufferedImage(10, 10, BufferedImage.TYPE_BYTE_GRAY);
        for(int x = 0; x < 10; x++) {
            for(int y = 0; y < 10; y++) {
                // Values run from 1 at pixel (0, 0) to 19 at (9, 9).
                img.getRaster().setSample(x, y, 0, 1 + x + y);
            }
        }
        IOImageTest.writeTiff(img, new File(d, "eval.tif"), new double[] {10, 10, 0}, new double[] {0, 0, 0, 0, 100, 0});

        Parameters params = new Parameters();
        params.nbHousing = 60;
        // Without layers the paths stay unset and must come from the command line.
        if(withLayers) {
            params.zoneLayer = new File(d, "zones.gpkg");
            params.buildLayer = new File(d, "buildings.gpkg");
            params.evalNewBuilds = new File(d, "eval.tif");
        }
        File f = new File(d, "param.xml");
        try (FileWriter w = new FileWriter(f)) {
            Util.getXStream().toXML(params, w);
        }
        return f;
    }

    private void checkBuildings(File f) throws Exception {
        List<DefaultFeature> zones = IOFeature.loadFeatures(new File(tmp.getRoot(), "zones.gpkg"));
        Map<String, Integer> houses = new HashMap<>();
        int nbAppart = 0;
        HashSet<Geometry> cells = new HashSet<>();
        // Buildings are loaded with their id attribute so the identifier prefix can be checked.
        for(DefaultFeature b : IOFeature.loadFeatures(f, "id")) {
            Geometry cell = b.getGeometry();
            // 100 m² is one 10 m cell.
            assertEquals(100, cell.getArea(), 1e-9);
            // norm() puts each geometry in a standard form so the same cell with a different
            // vertex order still counts as a duplicate; add returns false when two buildings share
            // a cell.
            assertTrue(cells.add(cell.norm()));
            assertFalse(cell.intersects(BUILDING));
            String zone = (String) b.getAttribute("ZoneId");
            // ZoneId is 1-based, matching zone ids 1 and 2 in the order saved.
            assertTrue(zones.get(Integer.parseInt(zone) - 1).getGeometry().intersects(cell));
            String step = b.getAttribute("Step").toString();
            // Identifiers start with "step-zone-", for example "2-1-".
            assertTrue(b.getId().toString().startsWith(step + "-" + zone + "-"));
            if(b.getAttribute("Type").equals("MAISON")) {
                assertEquals("1", zone);
                assertEquals(5, ((Number) b.getAttribute("Nb_pieces")).intValue());
                houses.merge(step, 1, Integer::sum);
            } else {
                assertEquals("2", zone);
                nbAppart += ((Number) b.getAttribute("Nb_logements")).intValue();
            }
            // pixel (x, y) holds 1 + x + y
            assertEquals(10 + (cell.getCentroid().getX() - cell.getCentroid().getY()) / 10,
                    ((Number) b.getAttribute("Eval")).doubleValue(), 1e-9);
        }
        // Two steps of 21 houses each; 78 apartment housings are 39 per step.
        assertEquals(Map.of("1", 21, "2", 21), houses);
        assertEquals(78, nbAppart);
    }
}
