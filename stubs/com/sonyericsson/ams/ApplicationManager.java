package com.sonyericsson.ams;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

/**
 * Stand-in for the phone's application manager (com.sonyericsson.ams). The installed MIDlet suites are
 * JAD + JAR pairs of the same base name (game.jad, game.jar) in one folder: the one named by the system
 * property "ams.folder", by default the folder "ams" under the working directory. The emulator runs one
 * suite only, so starting a MIDlet of another suite is recorded on standard output, not run.
 */
public class ApplicationManager {

    static File folder() {
        // MicroEmulator's MIDlet class loader rewrites System.getProperty(key) only, not (key, default).
        String name = System.getProperty("ams.folder");
        File folder = new File(name == null ? "ams" : name);
        folder.mkdirs();
        return folder;
    }

    public static ApplicationManager getApplicationManager() {
        return new ApplicationManager();
    }

    /** The suites in the folder, by file name; the stand-in keeps MIDlet suites only, whatever the kind. */
    public Application[] getApplications(int kind) {
        Vector apps = new Vector();
        File[] files = folder().listFiles();
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            if (name.endsWith(".jad") && Application.jarOf(files[i]).exists()) {
                try {
                    apps.addElement(new Application(files[i]));
                } catch (InvalidDescriptorException e) {
                    // An unreadable descriptor is no installed suite.
                }
            }
        }
        Application[] ret = new Application[apps.size()];
        apps.copyInto(ret);
        return ret;
    }

    /** The suite of this name and vendor, or null. */
    public Application getApplication(String name, String vendor) {
        Application[] apps = getApplications(0);
        for (int i = 0; i < apps.length; i++) {
            if (name.equals(apps[i].getSuiteName()) && vendor.equals(apps[i].getVendor())) {
                return apps[i];
            }
        }
        return null;
    }

    /** An installer writing into the folder; the stand-in has no dialogs, so silent changes nothing. */
    public Installer getInstaller(boolean silent) {
        return new Installer(folder());
    }

    public void deleteApplication(String name, String vendor) throws NoSuchApplicationException {
        find(name, vendor).delete();
    }

    /** Records the start of a MIDlet of an installed suite. */
    public void launch(String name, String vendor, String className) throws NoSuchApplicationException {
        Application.EntryPoint[] points = find(name, vendor).getEntryPoints();
        for (int i = 0; i < points.length; i++) {
            if (points[i].className.equals(className)) {
                System.out.println("AMS: start " + className + " of " + name + " (" + vendor + ")");
                return;
            }
        }
        throw new NoSuchApplicationException("No MIDlet " + className + " in " + name);
    }

    private Application find(String name, String vendor) throws NoSuchApplicationException {
        Application app = getApplication(name, vendor);
        if (app == null) {
            throw new NoSuchApplicationException("No suite " + name + " (" + vendor + ")");
        }
        return app;
    }
}
