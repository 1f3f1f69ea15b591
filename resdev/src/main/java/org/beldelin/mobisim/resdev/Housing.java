/*
 * Models a housing unit with a type, a room count and a link to the building that holds it,
 * exported as a feature. The link is set only when a building adds the unit, and until then
 * isAffecte is false. Attribute index 2 and the geometry both read through that building, so they
 * require it to be set, and the geometry also requires the building to have been placed on a cell.
 */
package org.beldelin.mobisim.resdev;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Arrays;
import java.util.List;

import org.locationtech.jts.geom.Geometry;
import org.beldelin.data.feature.AbstractSimpleFeature;

/**
 * Classe représentant un logement
 */
@XStreamAlias("Housing")
public final class Housing extends AbstractSimpleFeature {

    /**
     * Types de logements
     */
    @XStreamAlias("HousingType")
    public enum HousingType {

        /* Maison */
        MAISON,
        /* Appartement */
        APPARTEMENT
    }
    private String identifiant;
    private HousingType typeLogement;
    private int nbPieces;
    private Building batiment;

    /**
     * Constructeur d'un logement
     *
     * @param id Identifiant du logement
     * @param nbPieces Nombre de pieces du logement
     * @param type Type du logement
     */
    public Housing(String id, int nbPieces, HousingType type) {
        // The given id gets a fixed prefix, so "3-12" becomes "LOG3-12".
        this.identifiant = "LOG" + id;
        this.typeLogement = type;
        this.nbPieces = nbPieces;
    }

    public void setBatiment(Building bat) {
        this.batiment = bat;
    }

    /**
     * Affiche les informations sur un logement
     *
     * @return Description textuelle du logement
     */
    public String afficherInfosLogement() {
        String res = "";
        res += identifiant + " : " + typeLogement + " de " + nbPieces + " pièces\r\n";
        return res;
    }

    @Override
    public String getId() {
        return identifiant;
    }

    public Building getBatiment() {
        return batiment;
    }

    public boolean isAppartement() {
        return typeLogement == HousingType.APPARTEMENT;
    }

    public HousingType getTypeLogement() {
        return typeLogement;
    }

    public void setTypeLogement(HousingType typeLogement) {
        this.typeLogement = typeLogement;
    }

    public int getNbPieces() {
        return nbPieces;
    }

    public void setNbPieces(int nbPieces) {
        this.nbPieces = nbPieces;
    }

    public boolean isAffecte() {
        // A unit counts as assigned as soon as any building has linked it, whether or not that
        // building got a cell.
        return batiment != null;
    }

    @Override
    public String toString() {
        return "Logement{id=" + identifiant + '}';
    }

    /**
     * Name order matches the indexes of getAttribute.
     */
    public static List<String> ATTR_NAMES = Arrays.asList("Type", "Nb_pieces", "IdBatiment");

    @Override
    public Object getAttribute(int ind) {
        switch (ind) {
            case 0: return getTypeLogement();
            case 1: return getNbPieces();
            // Requires a linked building; the value is that building's identifier.
            case 2: return batiment.getId();
            default: return null;
        }
    }

    @Override
    public List<String> getAttributeNames() {
        return ATTR_NAMES;
    }

    @Override
    public Geometry getGeometry() {
        // The unit is located at the centroid of its building's cell, so every unit in one
        // apartment building shares the same point.
        return getBatiment().getGeometry().getCentroid();
    }
}
