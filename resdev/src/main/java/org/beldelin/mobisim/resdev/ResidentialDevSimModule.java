/*
 * Places new housing on raster cells over successive steps. init turns every positive pixel of the
 * evaluation raster into a square cell carrying its value, keeping only cells that touch no
 * restriction or existing building and lie within the buffered zones, and builds one weighted zone
 * distribution per housing type from the zones' house and building attributes. executeStep creates
 * the step's units, draws a zone for each, groups them into buildings, and places buildings on the
 * best-valued cells in or near each zone, removing used cells from the coverage. freeBuildings
 * carries partly filled apartment buildings between steps, and init must run before executeStep.
 */
package org.beldelin.mobisim.resdev;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.jai.iterator.RandomIter;
import javax.media.jai.iterator.RandomIterFactory;

import org.geotools.api.referencing.operation.MathTransform2D;
import org.geotools.api.referencing.operation.TransformException;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.InvalidGridGeometryException;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.beldelin.common.ProgressBar;
import org.beldelin.common.RandomVar;
import org.beldelin.common.collection.HashMapList;
import org.beldelin.data.IOFeature;
import org.beldelin.data.IOImage;
import org.beldelin.data.feature.DefaultFeature;
import org.beldelin.data.feature.DefaultFeatureCoverage;
import org.beldelin.data.feature.Feature;
import org.beldelin.mobisim.resdev.Housing.HousingType;

public class ResidentialDevSimModule {

    public static final String HOUSE_DISTRIB_ATTR = "house";
    public static final String BUILDING_DISTRIB_ATTR = "building";

    private transient Logger logger;

    /**
     * Cells still available for building; it is rebuilt without the used cells after each zone is
     * handled.
     */
    private DefaultFeatureCoverage<DefaultFeature> coverage;
    /**
     * For each patch, this holds the last apartment building, which is refilled in later steps
     * while it has a cell and free rooms. It may hold null.
     */
    private HashMap<Feature, Building> freeBuildings;

    /**
     * Zone features as loaded, reshuffled in place at each step.
     */
    List<DefaultFeature> patches;

    /**
     * Keyed by housing type: MAISON uses the house weights, APPARTEMENT the building weights.
     */
    HashMap<HousingType, RandomVar<Feature>> patchDistribs;

    private Simulation sim;
    private Parameters params;

    public ResidentialDevSimModule(Simulation sim) {
        this.sim = sim;
        this.params = sim.getParameters();
    }

    public void init() throws IOException {
        List<DefaultFeature> patchFeatures = new ArrayList<>();

        patches = IOFeature.loadFeatures(params.zoneLayer, params.idZone);
        for(Feature patch : patches) {
            // The buffered copies are used only to decide which cells are eligible; placement
            // later uses the unbuffered zone geometry.
            patchFeatures.add(new DefaultFeature(patch.getId(), patch.getGeometry().buffer(params.maxDistOutside)));
        }

        DefaultFeatureCoverage<DefaultFeature> patchCov = new DefaultFeatureCoverage<>(patchFeatures);

        List<DefaultFeature> features = new ArrayList<>();

        try {
            // Restrictions cover the restriction layer, existing buildings and buildings added so
            // far, which are none at init time.
            DefaultFeatureCoverage<Feature> restrictCov = new DefaultFeatureCoverage<>(sim.getAllRestrictFeatures());

            GridCoverage2D grid = IOImage.loadTiffWithoutCRS(params.evalNewBuilds);
            MathTransform2D gridToCRS = grid.getGridGeometry().getGridToCRS2D();

            RenderedImage img = grid.getRenderedImage();
            RandomIter iter = RandomIterFactory.create(img, null);

            // Cell side in map units, taken from the width alone: an envelope 10000 wide over 1000
            // pixels gives 10, so each cell extends 5 on every side of its point.
            double scale = grid.getEnvelope2D().getWidth() / img.getWidth();
            List<String> attrNames = Arrays.asList("Value");
            GeometryFactory factory = new GeometryFactory();
            Envelope env = new Envelope();

            Point p = new Point();
            Point2D.Double pt = new Point2D.Double();
            p.y = 0;
            while(p.y < img.getHeight()) {
                p.x = 0;
                while(p.x < img.getWidth()) {
                    double val = iter.getSampleDouble(p.x, p.y, 0);
                    // Pixels with a value of zero or below never become cells.
                    if(val > 0) {
                        gridToCRS.transform(p, pt);
                        env.init(new Coordinate(pt.getX(), pt.getY()));
                        env.expandBy(scale/2);
                        Geometry geom = factory.toGeometry(env);
                        // A cell is kept only if no restriction feature lies in it and it touches
                        // some buffered zone; its id is the row-major pixel index, so pixel (3, 2)
                        // in a 100-wide image gets 203.
                        if(restrictCov.getFeaturesIn(geom).isEmpty() && !patchCov.getFeatures(env).isEmpty())
                            features.add(new DefaultFeature(p.x + p.y * img.getWidth(), geom, attrNames, Arrays.asList(val)));
                    }
                    p.x++;
                }
                p.y++;
            }

        } catch (IOException | InvalidGridGeometryException | TransformException ex) {
            // Any load or transform failure is logged and rethrown unchecked, so init fails rather
            // than continuing with a partial coverage.
            getLogger().log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex);
        }
        coverage = new DefaultFeatureCoverage<>(features);

        freeBuildings = new HashMap<>();

        RandomVar<Feature> housePatchDistrib = new RandomVar<>();
        RandomVar<Feature> buildingPatchDistrib = new RandomVar<>();

        for(Feature patch : patches) {
            // Each zone must carry numeric house and building attributes; they are its draw
            // weights for each housing type.
            housePatchDistrib.addElem(patch, ((Number)patch.getAttribute(HOUSE_DISTRIB_ATTR)).doubleValue());
            buildingPatchDistrib.addElem(patch, ((Number)patch.getAttribute(BUILDING_DISTRIB_ATTR)).doubleValue());
        }

        patchDistribs = new HashMap<>();
        patchDistribs.put(HousingType.MAISON, housePatchDistrib);
        patchDistribs.put(HousingType.APPARTEMENT, buildingPatchDistrib);
    }

    /**
     * Créé de nouveaux logements (appartements ou maisons) dans les zones
     * définies par les deux fichiers zones et intérêt associé
     *
     * @param monitor moniteur de progression
     */
    public void executeStep(ProgressBar monitor) {

        // Création des nouveaux logements
        List<Housing> newHousing = new ArrayList<>();
        int nbHousing = params.nbHousing;
        // The cast truncates: 999 * 0.35 = 349.65 gives 349 houses and 650 apartments.
        int nbHouse = (int)(nbHousing * params.propHouse);

        // One counter runs over houses and apartments, so unit ids of the form step-counter stay
        // unique within a step.
        int id = 1;
        for (int i = 0; i < nbHouse; i++) {
            // Maisons de 5 pièces
            Housing housing = new Housing(sim.getStep()+ "-" + id++, 5, HousingType.MAISON);
            newHousing.add(housing);
        }

        RandomVar<Integer> randSize = new RandomVar<>(params.propSizeAppart);

        for (int i = 0; i < nbHousing - nbHouse; i++) {
            Housing housing = new Housing(sim.getStep()+ "-" + id++, randSize.random(), HousingType.APPARTEMENT);
            newHousing.add(housing);
        }

        HashMapList<Feature, Housing> patchHousings = new HashMapList<>();
        for(Housing housing : newHousing) {
            RandomVar<Feature> patchDistrib = patchDistribs.get(housing.getTypeLogement());
            // Each unit draws its zone independently according to its type's weights.
            Feature patch = patchDistrib.random();
            patchHousings.putValue(patch, housing);
        }

        // On réalise l'affectation
        monitor.setMaximum(patches.size());
        // Zones are visited in a new random order each step; earlier zones get first pick of cells
        // they share with later ones, because the coverage shrinks after each zone.
        Collections.shuffle(patches);

        for (Feature patch : patches) {
            monitor.incProgress(1);
            if(!patchHousings.containsKey(patch) || patchHousings.get(patch).isEmpty())
                continue;

            List<Building> newHouses = getNewHouses(patchHousings.get(patch), patch);
            // This call also updates freeBuildings for the zone, so it runs once per zone per
            // step.
            List<Building> newBuildings = getNewBuildings(patchHousings.get(patch), patch);
            int nbCellHouses = newHouses.size();
            int nbCellBuildings = newBuildings.size();

            // When too few cells remain, both counts are scaled down proportionally: 10 cells for
            // 12 houses and 8 buildings give 10*12/20 = 6 and 10*8/20 = 4, and truncation can
            // lower the total further.
            if(coverage.getFeatures().size() < nbCellBuildings+nbCellHouses) {
                int nbCells = nbCellBuildings + nbCellHouses;
                getLogger().log(Level.WARNING, "Plus assez de cellules à construire : " + coverage.getFeatures().size() + ". Besoin : " + (nbCellBuildings+nbCellHouses));
                nbCellHouses = (int)((double)coverage.getFeatures().size() * nbCellHouses / nbCells);
                nbCellBuildings = (int)((double)coverage.getFeatures().size() * nbCellBuildings / nbCells);
            }

            getLogger().fine("Créé " + nbCellBuildings + " immeubles et " + nbCellHouses + " maisons pour les taches " + patch.getId());
            if(nbCellBuildings+nbCellHouses == 0)
                continue;

            Geometry geomPatch = patch.getGeometry();
            List<DefaultFeature> featuresIn = coverage.getFeaturesIn(geomPatch);
            // Search starts at 100 map units when the zone already has cells; otherwise at twice
            // the distance to the nearest cell, which exists because the coverage is not empty at
            // this point.
            double dist = 100;
            if(featuresIn.isEmpty()) {
                dist = 2 * coverage.getNearestFeatures(geomPatch).get(0).getGeometry().distance(geomPatch);
            }
            // The buffer doubles until enough cells are found or the distance passes
            // maxDistOutside: with 1000 it tries 100, 200, 400 and 800; with the default 0 no
            // widening happens.
            while(featuresIn.size() < nbCellBuildings+nbCellHouses && dist <= params.maxDistOutside) {
                Geometry geom = geomPatch.buffer(dist);
                dist *= 2;
                featuresIn = coverage.getFeaturesIn(geom);
            }

            if(featuresIn.size() < nbCellBuildings+nbCellHouses) {
                getLogger().warning("Plus assez de cellules à construire pour la zone " + patch.getId() + ". " +
                        (nbCellHouses+nbCellBuildings - featuresIn.size()) + " batis ne seront pas construits");
            }

            // On sélectionne les cellules où sont le plus à propos de construire
            Collections.sort(featuresIn, new Comparator<DefaultFeature>() {
                @Override
                public int compare(DefaultFeature o1, DefaultFeature o2) {
                    // Negating the comparison sorts cells by descending value.
                    return -Double.compare(((Number)o1.getAttribute("Value")).doubleValue(), ((Number)o2.getAttribute("Value")).doubleValue());
                }
            });
            // Only the best-valued cells are kept, then shuffled so apartment buildings and houses
            // are spread at random among them instead of buildings taking the very best.
            int nbBuild = Math.min(featuresIn.size(), nbCellBuildings+nbCellHouses);
            List<DefaultFeature> bestZones = new ArrayList<>(featuresIn.subList(0, nbBuild));
            Collections.shuffle(bestZones);

            // Apartment buildings take the first cells and are removed from the end of the list;
            // the count never exceeds the list size because nbCellBuildings is at most its length.
            for(DefaultFeature f : bestZones.subList(0, Math.min(nbCellBuildings, nbBuild))) {
                Building bat = newBuildings.remove(newBuildings.size()-1);
                bat.setGeometry(f.getGeometry());
                bat.setEval(((Number)f.getAttribute("Value")).doubleValue());
                sim.addBuilding(bat);
            }
            // Houses take the remaining cells, so when cells are short houses lose out first: 5
            // cells and 3 buildings leave 2 houses. Buildings and houses that get no cell are not
            // added to the simulation.
            if(nbCellBuildings < nbBuild) {
                for(DefaultFeature f : bestZones.subList(nbCellBuildings, nbBuild)) {
                    Building bat = newHouses.remove(newHouses.size()-1);
                    bat.setGeometry(f.getGeometry());
                    bat.setEval(((Number)f.getAttribute("Value")).doubleValue());
                    sim.addBuilding(bat);
                }
            }

            // The coverage is rebuilt without the used cells so later zones and later steps cannot
            // reuse them.
            HashSet reste = new HashSet(coverage.getFeatures());
            reste.removeAll(bestZones);
            coverage = new DefaultFeatureCoverage<>(reste);

        }
    }

     /**
      * Apartments go first into the patch's leftover building if it got a cell, then into new
      * ones. Only newly created buildings are returned, so a reused building gets no new cell.
      */
     private List<Building> getNewBuildings(Collection<Housing> housings, Feature patch) {
        List<Building> batis = new ArrayList<>();
        List<Housing> apparts = new ArrayList<>();

        int id = 1;
        for (Housing housing : housings) {
            if (housing.getTypeLogement() == HousingType.APPARTEMENT) {
                apparts.add(housing);
            }
        }

        Building bati = freeBuildings.get(patch);

        Collections.shuffle(apparts);
        while(!apparts.isEmpty()) {
            // A new building is started when there is none, when the previous one never got a
            // cell, or when it has no free rooms.
            if(bati == null || bati.getGeometry() == null || bati.getNbPiecesDisponibles() <= 0) {
                // Building ids combine step, zone and a counter, such as "2-7-B1" for step 2 and
                // zone 7.
                bati = new Building(sim.getStep()+ "-" + patch.getId() + "-B" + id++, patch.getId().toString(), sim.getStep(), HousingType.APPARTEMENT);
                bati.setNbPieces(params.nbPieces);
                batis.add(bati);
            }
            // A unit is added while any room is free, so the last one can overflow capacity: 2
            // free rooms and a 5-room unit leave -3.
            while(!apparts.isEmpty() && bati.getNbPiecesDisponibles() > 0) {
                Housing housing = apparts.remove(apparts.size()-1);
                bati.ajouterLogement(housing);
            }
        }
        // The last building is kept for this zone even if full, since the check above replaces a
        // full building next time.
        freeBuildings.put(patch, bati);

        return batis;
    }

    private List<Building> getNewHouses(Collection<Housing> housings, Feature patch) {
        List<Building> batis = new ArrayList<>();

        int id = 1;
        for (Housing housing : housings) {
            if (housing.getTypeLogement() == HousingType.MAISON) {
                // Each house gets its own building, with an id such as "2-7-H1".
                Building bati = new Building(sim.getStep()+ "-" + patch.getId() + "-H" + id++, patch.getId().toString(), sim.getStep(), HousingType.MAISON);
                bati.ajouterLogement(housing);
                batis.add(bati);
            }
        }
        return batis;
    }

    /**
     * Created lazily on first use and set to log every level.
     */
    public synchronized Logger getLogger() {
        if(logger == null) {
            logger = Logger.getLogger(getClass().getName());
            logger.setLevel(Level.ALL);
        }
        return logger;
    }

}
