package com.sonyericsson.ams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.zip.ZipFile;

/**
 * Stand-in for the phone's suite installer: the JAD and JAR streams are written as files into the
 * application manager's folder; start() checks them and registers the suite as NAME-VENDOR.jad/.jar
 * (replacing a suite of the same name and vendor), cancel() drops them.
 */
public class Installer {

    private final File folder;
    private File jad;
    private File jar;
    private OutputStream jadOut;
    private OutputStream jarOut;

    Installer(File folder) {
        this.folder = folder;
    }

    public OutputStream addJad(String name) throws IOException {
        jad = new File(folder, name);
        return jadOut = new FileOutputStream(jad);
    }

    public OutputStream addJar(String name) throws IOException {
        jar = new File(folder, name);
        return jarOut = new FileOutputStream(jar);
    }

    public void start() throws InvalidDescriptorException, InvalidResourceException {
        if (jad == null || jar == null) {
            throw new IllegalStateException("JAD and JAR must be added first");
        }
        Hashtable props = Application.readJad(jad);
        String[] required = {"MIDlet-Name", "MIDlet-Vendor", "MIDlet-Version", "MIDlet-1"};
        for (int i = 0; i < required.length; i++) {
            if (props.get(required[i]) == null) {
                cancel();
                throw new InvalidDescriptorException("JAD without " + required[i]);
            }
        }
        String size = (String) props.get("MIDlet-Jar-Size");
        try {
            new ZipFile(jar).close();
            if (size != null && Long.parseLong(size) != jar.length()) {
                throw new IOException("JAR has " + jar.length() + " bytes, JAD says " + size);
            }
        } catch (Exception e) {
            cancel();
            throw new InvalidResourceException("Bad JAR: " + e.getMessage());
        }
        String name = (String) props.get("MIDlet-Name");
        String vendor = (String) props.get("MIDlet-Vendor");
        Application old = ApplicationManager.getApplicationManager().getApplication(name, vendor);
        if (old != null) {
            old.delete();
        }
        String base = (name + "-" + vendor).replaceAll("[^A-Za-z0-9._-]", "_");
        jar.renameTo(new File(folder, base + ".jar"));
        jad.renameTo(new File(folder, base + ".jad"));
    }

    public void cancel() {
        drop(jadOut, jad);
        drop(jarOut, jar);
    }

    private static void drop(OutputStream out, File file) {
        try {
            out.close();
        } catch (Exception e) {
            // Already closed, or never opened.
        }
        if (file != null) {
            file.delete();
        }
    }
}
