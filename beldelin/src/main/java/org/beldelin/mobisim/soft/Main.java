package org.beldelin.mobisim.soft;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.beldelin.common.ConsoleProgress;
import org.beldelin.common.Util;
import org.beldelin.common.parallel.ParallelFExecutor;
import org.beldelin.data.feature.DefaultFeature;
import org.beldelin.network.GraphNetworkFactory;
import org.beldelin.network.ModeFilter;
import org.beldelin.network.Network;
import org.beldelin.network.TimeTableNetwork;
import org.beldelin.network.WeightNetwork;
import org.beldelin.network.dijkstra.DefaultWeighter;
import org.beldelin.network.dijkstra.DijkstraNetworkPathFinder;
import org.beldelin.parallel.ExecutorService;
import org.beldelin.parallel.ParallelExecutor;

/**
 * Point d'entrée : distribue les agents sur les zones à partir d'un fichier
 * de paramètres .xml passé en argument.
 *
 * optional arguments:
 * <ul>
 * <li>-mpi (first argument) : launch with MPI
 * <li>-proc NB : define the number of processor
 * <li>-duration FILE : origins/destinations CSV with header and with
 * xo, yo, xd and yd headers
 * <li>-cont : don't reestimate distribution parameters
 * <li>-flow : calculate flow between zones</ul>
 *
 *
 */
public class Main {

    /** Sérialiseur XML des paramètres
     */
    public static XStream xstream;

    /**
     * Initialise la lecture XML des paramètres puis lance la distribution,
     * en mode MPI si le premier argument est -mpi.
     *
     * @param argsArray Tableaux contenant les arguments du lancement (avec [0], le
     * fichier xml)
     *
     * @throws Exception si une erreur s'est produite.
     */
    public static void main(String[] argsArray) throws Exception {

        // Initialise le XStream (lecture de document xml)
        xstream = Util.getXStream();
        // Aliases let the parameter XML use short element names. They must be registered before
        // run calls fromXML.
        xstream.alias("Parameters", Parameters.class);
        xstream.alias("Activity", Activity.class);
        xstream.alias("Distrib", Distrib.class);
        xstream.alias("ExpDistrib", ExpDistrib.class);
        xstream.alias("LogNormDistrib", LogNormDistrib.class);
        xstream.alias("SimpleModalChoice", SimpleModalChoice.class);
        xstream.alias("LogitModalChoice", LogitModalChoice.class);
        xstream.alias("MultiNomialModalChoice", MultiNomialModalChoice.class);
        xstream.alias("Couple", RegressionModalChoice.Couple.class);
        xstream.alias("NetworkParam", GraphNetworkFactory.NetworkParam.class);
        xstream.alias("WeightNetwork", WeightNetwork.class);
        xstream.alias("TimeTableNetwork", TimeTableNetwork.class);
        xstream.alias("Mode", Network.Mode.class);

        // Lancement MPI si le premier argument est -mpi, sinon lancement standard
        if (argsArray.length > 0 && argsArray[0].equals("-mpi")) {
            // "-mpi" is stripped so the launcher passes run the same arguments as a standard
            // start, with the XML file first.
            new MpiLauncher(Arrays.copyOfRange(argsArray, 1, argsArray.length)).run();
        } else {
            run(argsArray);
        }

    }

    /**
     * Possède 2 façons de procéder :
     *
     * <ul>
     * <li>Lancement des procédures de distribution avec paramètres
     * (lancement standard)</li>
     * <li>Lancement de l'écriture des différentes origines/destinations dans
     * un fichier csv</li>
     * </ul>
     * 
     * @param argsArray tableau en string en passant le chemin des données d'entrées
     * @throws IOException impossible de lire les paramètres xml
     */
    public static void run(String[] argsArray) throws IOException {
        // The first argument must be the parameter XML file; options follow it.
        File xmlFile = new File(argsArray[0]);

        // Récupère les paramètres du fichier xml
        Parameters params = (Parameters) xstream.fromXML(xmlFile);
        // The file name without ".xml" names the result directory.
        String name = xmlFile.getName().replace(".xml", "");

        boolean cont = false;
        boolean flow = false;

        ArrayList<String> args = new ArrayList<>(Arrays.asList(argsArray));
        args.remove(0);
        // Options are consumed left to right, and unknown ones are ignored. "-duration" and
        // "-proc" also consume the next argument.
        while (!args.isEmpty()) {
            String arg = args.remove(0);
            switch (arg) {
                case "-duration":
                    // Calcul la durée de chaque mode de déplacement entre les origines
                    // et les destinations du fichier csv défini en 
                    // agument après la balise "-duration"
                    calcDuration(params, new File(args.remove(0)));
                    // "-duration" ends the run here, so later options, estimation and distribution
                    // are not performed.
                    return;
                case "-proc":
                    // Détermine le nombre de coeur 
                    int proc = Integer.parseInt(args.remove(0));
                    // Both executor types get the same processor count.
                    ParallelExecutor.setNbProc(proc);
                    ParallelFExecutor.setNbProc(proc);
                    break;
                case "-cont":
                    cont = true;
                    break;
                case "-flow":
                    flow = true;
                    break;
            }
        }

        File resultDir = new File(name);
        // An existing directory is reused.
        resultDir.mkdir();

        // With "-cont" the parameters in the given XML are used unchanged.
        if (!cont) {
            // Estime les paramètres de la distribution si ce n'est pas le cas
            // d'une continuité (reprise) de la distribution
            System.out.println("Estimates distribution parameters...");
            EstimParamTask taskAlpha = new EstimParamTask(xmlFile);
            ExecutorService.execute(taskAlpha);
            params.setActivities(taskAlpha.getResult());
            // Enregistre les nouveaux paramètres estimées
            xmlFile = new File(resultDir, "param_estim.xml");
            try (FileWriter w = new FileWriter(xmlFile)) {
                xstream.toXML(params, w);
            }
        }

        // Affichage de la progression dans la console
        ConsoleProgress progress = new ConsoleProgress("Distribute...", 100);
        // Fais une distribution de la population en fonction des zones
        // et des paramètres de la distribution (estimées ou donner)
        DistributeTask task = new DistributeTask(xmlFile, resultDir, flow, cont, progress);
        ExecutorService.execute(task);
    }

    /**
     * Enregistre dans le fichier dep_duration.csv les lignes du fichier d'entrée
     * en ajoutant les colonnes vp_dur, tc_dur et map_dur (durée en minutes)
     * pour chaque déplacement entre l'origine et la destination.
     *
     * @param params les paramètres récupérer dans un fichier (.xml)
     * @param depFile le fichier csv des déplacements en entrée
     * @throws IOException si une erreur s'est produite en lisant ou en
     * enregistrant les données
     */
    private static void calcDuration(Parameters params, File depFile) throws IOException {
        GeometryFactory fact = new GeometryFactory();
        try (
                CSVWriter w = new CSVWriter(new FileWriter("dep_duration.csv"))) {
            try (CSVReader r = new CSVReader(new FileReader(depFile))) {
                // The first row is the header. Coordinates are located by the column names xo, yo,
                // xd and yd, and the first column serves as the id.
                String[] h = r.readNext();
                ArrayList<String> header = new ArrayList<>(Arrays.asList(h));
                // The new columns are appended at the end, so indexOf on the extended header still
                // gives the input column positions.
                header.addAll(Arrays.asList(new String[]{"vp_dur", "tc_dur", "map_dur"}));
                w.writeNext(header.toArray(new String[0]));
                String[] l;
                while ((l = r.readNext()) != null) {
                    DefaultFeature origin = new DefaultFeature(l[0] + "o",
                            fact.createPoint(new Coordinate(Double.parseDouble(l[header.indexOf("xo")]), Double.parseDouble(l[header.indexOf("yo")]))));
                    DefaultFeature destination = new DefaultFeature(l[0] + "d",
                            fact.createPoint(new Coordinate(Double.parseDouble(l[header.indexOf("xd")]), Double.parseDouble(l[header.indexOf("yd")]))));
                    // Each mode is routed separately with an 8-hour limit, given in milliseconds.
                    DijkstraNetworkPathFinder.NetworkPath vpPath = params.getNetworkProcess().getNetworkPath(origin, destination, 8 * 3600 * 1000, new DefaultWeighter(), new ModeFilter.UniqueModeFilter(Network.Mode.VP));
                    DijkstraNetworkPathFinder.NetworkPath tcPath = params.getNetworkProcess().getNetworkPath(origin, destination, 8 * 3600 * 1000, new DefaultWeighter(), new ModeFilter.UniqueModeFilter(Network.Mode.TC));
                    DijkstraNetworkPathFinder.NetworkPath mapPath = params.getNetworkProcess().getNetworkPath(origin, destination, 8 * 3600 * 1000, new DefaultWeighter(), new ModeFilter.UniqueModeFilter(Network.Mode.MAP));

                    ArrayList<String> l2 = new ArrayList<>(Arrays.asList(l));
                    // Durations are in milliseconds and divided by 60000 to give minutes. A
                    // missing path leaves an empty cell.
                    l2.addAll(Arrays.asList(new String[]{vpPath != null ? vpPath.getDuration() / 60000 + "" : "",
                        tcPath != null ? tcPath.getDuration() / 60000 + "" : "",
                        mapPath != null ? mapPath.getDuration() / 60000 + "" : ""}));
                    w.writeNext(l2.toArray(new String[0]));
                }
            }
        }
    }
}
