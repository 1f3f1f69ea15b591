/*
 * Models a building that groups housing units and carries its housing type, room capacity,
 * evaluation score, simulation step, zone identifier and geometry, exposed as feature attributes
 * for export. Units are attached through ajouterLogement, which also sets each unit's back-link to
 * this building. Free capacity is derived from the room count given to setNbPieces minus the rooms
 * of attached units, so capacity must be set before units are added for the free count to be
 * meaningful. getAttribute answers by index in the same order as ATTR_NAMES.
 */
package org.beldelin.mobisim.resdev;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.locationtech.jts.geom.Geometry;
import org.beldelin.data.feature.AbstractSimpleFeature;
import org.beldelin.mobisim.resdev.Housing.HousingType;

@XStreamAlias("Batiment")
public final class Building extends AbstractSimpleFeature {

    public static final double FLOOR_HEIGHT = 3;
    public static final String HEIGHT_ATTR = "HAUTEUR";

    /**
     * Types de batiments
     */
    public enum TypeBatiment {

        MAISON,
        IMMEUBLE
    }
    private String identifiant;
    private HousingType typeLogement;
    /**
     * Total room capacity; it stays 0 unless setNbPieces is called, which is the case for the
     * single-house buildings made by the module.
     */
    private int nbPieces;
    /**
     * Raster value of the cell the building was placed on, set by the module when a cell is
     * assigned.
     */
    private double eval;
    private int step;
    private String zoneId;
    private List<Housing> logements;
    private Geometry geom;

    public Building(String id, String zoneId, int step, HousingType type) {
        this.identifiant = id;
        this.zoneId = zoneId;
        this.step = step;
        this.typeLogement = type;
        this.logements = new ArrayList<>();
    }

    @Override
    public String getId() {
        return identifiant;
    }

    /**
     * Ajouter un logement au batiment
     *
     * @param l Logement
     */
    public void ajouterLogement(Housing l) {
        // The back-link is set first so the unit reports isAffecte and takes its geometry from
        // this building.
        l.setBatiment(this);
        logements.add(l);
    }

    /**
     * Affiche les informations d'un batiment
     *
     * @return Informations sur le batiment
     */
    public String afficherInfosBatiments() {
        String res = "";
        // Lines end with \r\n, and each unit's own line is appended after a tab and its 1-based
        // position.
        res += identifiant + " : " + typeLogement + " contenant " + nbPieces + " pieces\r\n";
        if (logements.size() > 0) {
            for (int i = 0; i < logements.size(); i++) {
                res += "\tlogement n°" + (i + 1) + " : " + logements.get(i).afficherInfosLogement();
            }
        }
        res += "\r\n";
        return res;
    }

    public String getIdentifiant() {
        return identifiant;
    }

    public TypeBatiment getTypeBatiment() {
        // Only MAISON maps to MAISON; APPARTEMENT maps to IMMEUBLE.
        return typeLogement.equals(HousingType.MAISON) ? TypeBatiment.MAISON : TypeBatiment.IMMEUBLE;
    }

    public HousingType getTypeLogement() {
        return typeLogement;
    }

    public void setTypeLogement(HousingType typeLogement) {
        this.typeLogement = typeLogement;
    }

    public List<Housing> getLogements() {
        return logements;
    }

    public int getNbPieces() {
        return nbPieces;
    }

    public int getNbPiecesDisponibles() {
        int nbPiecesOcc = 0;
        for (Housing log : logements) {
            nbPiecesOcc += log.getNbPieces();
        }
        // Can go negative: a 30-room building holding units of 12, 10 and 11 rooms gives 30 - 33 =
        // -3, and a house with capacity 0 and one 5-room unit gives -5.
        return nbPieces - nbPiecesOcc;
    }

    public void setGeometry(Geometry geom) {
        this.geom = geom;
    }

    public boolean contientLogements() {
        return !logements.isEmpty();
    }

    public void setNbPieces(int nbPieces) {
        this.nbPieces = nbPieces;
    }

    public double getEval() {
        return eval;
    }

    public void setEval(double eval) {
        this.eval = eval;
    }

    public int getStep() {
        return step;
    }

    public String getZoneId() {
        return zoneId;
    }

    /**
     * The position of each name must match the index handled in getAttribute.
     */
    public static List<String> ATTR_NAMES = Arrays.asList("Type", "Nb_logements", "Nb_pieces", "Eval", "Step", "ZoneId");

    @Override
    public Object getAttribute(int ind) {
        switch (ind) {
            case 0: return getTypeBatiment();
            case 1: return getLogements().size();
            // Rooms in use, computed as capacity minus free rooms: for a house with capacity 0 and
            // a 5-room unit, 0 - (-5) = 5.
            case 2: return getNbPieces() - getNbPiecesDisponibles();
            case 3: return getEval();
            case 4: return getStep();
            case 5: return getZoneId();
            default: return null;
        }
    }

    @Override
    public List<String> getAttributeNames() {
        return ATTR_NAMES;
    }

    @Override
    public Geometry getGeometry() {
        return geom;
    }
}
