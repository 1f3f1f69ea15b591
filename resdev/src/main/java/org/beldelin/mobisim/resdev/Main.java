/*
 * Command-line entry point. With the single argument genparam it writes a default Parameters
 * object as XML to param.xml and stops. Otherwise it reads a Parameters object from the XML file
 * given as the second argument, optionally replaces the three input layers with the last three
 * arguments, runs the simulation for the given number of steps and saves the new buildings as a
 * GeoPackage.
 */
package org.beldelin.mobisim.resdev;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.beldelin.common.Config;
import org.beldelin.common.ConsoleProgress;
import org.beldelin.common.Util;
import org.beldelin.data.IOFeature;

public class Main {

    public static void main(String[] argsArray) throws IOException {

        if (argsArray.length == 1 && argsArray[0].equals("genparam")) {
            try (FileWriter w = new FileWriter(new File("param.xml"))) {
                Util.getXStream().toXML(new Parameters(), w);
            }
            return;
        }

        // Only 3 or 6 arguments are accepted; any other count prints usage and exits.
        if (argsArray.length != 3 && argsArray.length != 6) {
            System.out.println("MobiSim Residential Development\n"
                    + "Usage\n"
                    + "java -jar resdev.jar name param_file.xml nbStep [buildings.gpkg zones.gpkg evalnewbuilds.tif]\n");
            return;
        }

        System.setProperty("java.awt.headless", "true");
        Config.setProgressBar(new ConsoleProgress());

        String name = argsArray[0];
        File fileParam = new File(argsArray[1]);
        Parameters params;

        try (FileReader r = new FileReader(fileParam)) {
            params = (Parameters) Util.getXStream().fromXML(r);
        }
        // A non-numeric step count makes parseInt throw NumberFormatException.
        int nbStep = Integer.parseInt(argsArray[2]);

        // Here there are exactly 6 arguments, taken in order as buildings layer, zones layer and
        // evaluation raster.
        if (argsArray.length > 3) {
            params.buildLayer = new File(argsArray[3]);
            params.zoneLayer = new File(argsArray[4]);
            params.evalNewBuilds = new File(argsArray[5]);
        }

        Simulation sim = new Simulation(params);
        sim.run(nbStep);

        // The output sits next to the parameter file: name "run1" with parameter file data/p.xml
        // gives data/run1.gpkg; the absolute form gives a parent even for a bare relative file
        // name.
        IOFeature.saveFeatures(sim.getNewBuildings(), new File(fileParam.getAbsoluteFile().getParentFile(), name+".gpkg"));
    }

}
