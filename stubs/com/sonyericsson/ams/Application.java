package com.sonyericsson.ams;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for an installed suite of the phone's application manager: a JAD file and the JAR of the same
 * base name in the manager's folder. Its properties are the JAD's ("key: value" lines). A suite whose JAD
 * says "AMS-Deletable: false" is a fixed one (as the phone's own games are) and reports itself not deletable.
 */
public class Application {

    /** A MIDlet of the suite, from its JAD's MIDlet-n entry "name, icon, class". */
    public static class EntryPoint {
        public String className;
    }

    private final File jad;
    private final File jar;
    private final Hashtable props;

    Application(File jad) throws InvalidDescriptorException {
        this.jad = jad;
        this.jar = jarOf(jad);
        this.props = readJad(jad);
    }

    static File jarOf(File jad) {
        String name = jad.getName();
        return new File(jad.getParentFile(), name.substring(0, name.length() - 4) + ".jar");
    }

    static Hashtable readJad(File jad) throws InvalidDescriptorException {
        Hashtable props = new Hashtable();
        try {
            for (String line : Files.readAllLines(jad.toPath())) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    props.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
        } catch (IOException e) {
            throw new InvalidDescriptorException("Cannot read " + jad + ": " + e.getMessage());
        }
        return props;
    }

    public boolean isDeletable() {
        return !"false".equals(getProperty("AMS-Deletable"));
    }

    public String getSuiteName() {
        return getProperty("MIDlet-Name");
    }

    public String getVendor() {
        return getProperty("MIDlet-Vendor");
    }

    public String getProperty(String key) {
        return (String) props.get(key);
    }

    /** The entry of the stored JAR (a leading '/' is dropped), or null if it has none. */
    public InputStream getResourceAsStream(String name) {
        try (ZipFile zip = new ZipFile(jar)) {
            ZipEntry entry = zip.getEntry(name.startsWith("/") ? name.substring(1) : name);
            if (entry == null) {
                return null;
            }
            byte[] data = new byte[(int) entry.getSize()];
            new DataInputStream(zip.getInputStream(entry)).readFully(data);
            return new ByteArrayInputStream(data);
        } catch (IOException e) {
            return null;
        }
    }

    public EntryPoint[] getEntryPoints() throws NoSuchApplicationException {
        if (!jad.exists()) {
            throw new NoSuchApplicationException(getSuiteName() + " is no longer installed");
        }
        Vector points = new Vector();
        for (String desc; (desc = getProperty("MIDlet-" + (points.size() + 1))) != null; ) {
            EntryPoint point = new EntryPoint();
            point.className = desc.substring(desc.lastIndexOf(',') + 1).trim();
            points.addElement(point);
        }
        EntryPoint[] ret = new EntryPoint[points.size()];
        points.copyInto(ret);
        return ret;
    }

    /** Bytes the suite takes in the folder: JAD and JAR. */
    public int getSize() {
        return (int) (jad.length() + jar.length());
    }

    void delete() {
        jad.delete();
        jar.delete();
    }
}
