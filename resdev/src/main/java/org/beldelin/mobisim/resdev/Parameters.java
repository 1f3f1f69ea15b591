/*
 * Holds the public, mutable settings read by the simulation and its module, built with defaults or
 * filled from XML by XStream. With the defaults, each step creates 1000 units, 35% of them houses,
 * apartments draw their room count from 1 to 5 rooms with weights summing to 1.0, and each new
 * apartment building offers 30 rooms.
 */
package org.beldelin.mobisim.resdev;

import java.io.File;
import java.util.TreeMap;

import org.beldelin.common.param.ReflectObject;

public final class Parameters{

    @ReflectObject.Comment("Proportion de nouvelles maisons")
    public double propHouse = 0.35;

    @ReflectObject.Comment("Proportion de nouveaux appartements en fonction du nombre de pièces")
    public TreeMap<Integer, Double> propSizeAppart;

    @ReflectObject.Comment("Nombre de nouveaux logements par étape")
    public int nbHousing = 1000;

    @ReflectObject.Comment("Définition des taches dans lesquelles le module va créer de nouveaux batiments.\n" +
            "Ce paramètre exclu automatiquement les 2 paramètres précédents.\n" +
            "Ce fichier doit être au format shapefile avec 2 champs : building et house\n")
    public File zoneLayer = new File("zones.gpkg");

    /**
     * Passed with zoneLayer when the zones are loaded; null is the default.
     */
    public String idZone = null;

    @ReflectObject.Comment("Raster au format TIFF donnant pour chaque pixel une valeur d'intérêt à être construit.\n" +
            "Une valeur négative ou nulle rend la construction impossible.\n" +
            "Ce fichier provient habituellement de Mup-City.\n" +
            "Attention ce module ne vérifie pas si les zones sont réellement libres pour être construites")
    public File evalNewBuilds = new File("evalnewbuilds.tif");

    @ReflectObject.Comment("Nombre de pièces dans un nouvel immeuble")
    public int nbPieces = 30;

    /**
     * Zones are buffered by this distance when selecting eligible cells, and it also caps the
     * widening search around a zone; with 0 only cells touching a zone are used.
     */
    public double maxDistOutside = 0;

    public File buildLayer = new File("buildings.gpkg");

    /**
     * Optional; when null no restriction features are loaded.
     */
    public File restrictLayer;


    public Parameters() {
        propSizeAppart = new TreeMap<>();
        propSizeAppart.put(1, 0.1);
        propSizeAppart.put(2, 0.2);
        propSizeAppart.put(3, 0.25);
        propSizeAppart.put(4, 0.25);
        propSizeAppart.put(5, 0.2);
    }
}
