package com.jalnenix.egeng.vmlayer;

import com.jalnenix.egeng.script.ArrayOps;
import com.jalnenix.egeng.script.PropertyFile;
import com.sonyericsson.ams.Application;
import com.sonyericsson.ams.ApplicationManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class MidletSuiteManager {

    //~ Static fields ----------------------------------------
    private static String fileRoot = ArrayOps.defaultFileRoot();
    private static ApplicationManager applicationManager;

    //~ Constructors ----------------------------------------

    /**
     * Private constructor.
     */
    private MidletSuiteManager() {
    }
    //~ Methods ----------------------------------------

    /**
     * Constructs a new MIDlet suite from a JAD file.
     *
     * @param jad the jad file as a byte array.
     * @return a new MIDlet suite instance.
     * @exception MidletSuiteException
     */
    public static MidletSuite createMidletSuite(byte[] jad)
            throws MidletSuiteException {
        try {
            PropertyFile file;
            // Entries are keys and values split at ':'; read failures are rethrown as
            // MidletSuiteException.
            file = new PropertyFile(new ByteArrayInputStream(jad), ':');
            return new MidletSuite(file);
        } catch (IOException e) {
            throw new MidletSuiteException(e.getMessage());
        }

    }

    /**
     * @return The list of MIDlets
     */
    public static MidletSuite[] getMidletSuiteList() {
        // The manager is fetched on first use and reused afterwards.
        if (applicationManager == null) {
            applicationManager = ApplicationManager.getApplicationManager();
        }
        Application[] apps = applicationManager.getApplications(1);
        // A null list from the platform gives null, not an empty array.
        if (apps != null) {
            MidletSuite[] ret = new MidletSuite[apps.length];
            for (int i = 0; i < apps.length; i++) {
                ret[i] = new MidletSuite(apps[i]);
            }
            return ret;
        }
        return null;
    }

    /**
     * @return Number of bytes available in the application storage
     * area.
     */
    public static int getFreeStorageSpace() {

        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open("file:///" + fileRoot);

            int end = 0;
            long value = fc.availableSize();

            // Clamped to int: 3,000,000,000 free bytes report as 2147483647.
            if (value > Integer.MAX_VALUE) {
                end = Integer.MAX_VALUE;
            } else {
                end = (int) value;
            }

            // A value of -1 reports as 0, as does any IOException.
            if (end == -1) {
                end = 0;
            }

            return end;
        } catch (IOException e) {
            return 0;
        } finally {
            ArrayOps.closeConnection(fc);
        }
    }

    /**
     * Gets the number of bytes to be downloaded in one HTTP block
     * when installing a Midlet suite.
     */
    public static int getHttpBlockSize() {
        return 1024;
    }

    /**
     * Used by MidletSuite.install to replace the descriptor with the installed application.
     */
    static com.sonyericsson.ams.Application findApplication(String name, String vendor) {
        if (applicationManager == null) {
            applicationManager = ApplicationManager.getApplicationManager();
        }
        return applicationManager.getApplication(name, vendor);
    }
}
