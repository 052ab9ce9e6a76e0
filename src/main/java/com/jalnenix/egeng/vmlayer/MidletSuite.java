package com.jalnenix.egeng.vmlayer;

import com.jalnenix.egeng.script.PropertyFile;
import com.sonyericsson.ams.Application;
import com.sonyericsson.ams.ApplicationManager;
import com.sonyericsson.ams.Installer;
import com.sonyericsson.ams.InvalidDescriptorException;
import com.sonyericsson.ams.InvalidResourceException;
import com.sonyericsson.ams.NoSuchApplicationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.content.ContentHandlerException;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

/**
 * A suite is either a parsed descriptor awaiting installation (descriptor set, application null)
 * or an installed application (application set). A successful install whose lookup returns without
 * throwing switches it from the first form to the second.
 */
public class MidletSuite {

    //~ Static fields/initializers ------------------------------
    public static final int OTA_SUCCESS = 900;
    public static final int OTA_USER_CANCEL = 902;
    public static final String NAME = "MIDlet-Name";
    public static final String VERSION = "MIDlet-Version";
    public static final String VENDOR = "MIDlet-Vendor";
    public static final String JAR_URL = "MIDlet-Jar-URL";
    public static final String JAR_SIZE = "MIDlet-Jar-Size";
    public static final String DESCRIPTION = "MIDlet-Description";
    public static final String ICON = "MIDlet-Icon";
    public static final String INFO_URL = "MIDlet-Info-URL";
    public static final String DATA_SIZE = "MIDlet-Data-Size";
    public static final String INSTALL_NOTIFY = "MIDlet-Install-Notify";
    public static final String DELETE_CONFIRM = "MIDlet-Delete-Confirm";
    public static final String DELETE_NOTIFY = "MIDlet-Delete-Notify";
    public static final String CATEGORY = "EGE-Category";
    public static final String GAME_ID = "EGE-GameID";
    private static String contentType = "application/jalnenix-game-launcher";
    private static String launcherId = "jalnenix.midlet.launcher";
    private static String mainClassName = "com.jalnenix.midlets.Main";
    private static String starterClassName = "com.jalnenix.egeng.vmlayer.GameStarter";

    //~ Instance fields ----------------------------------------
    private Installer installer;
    private Application application;
    private PropertyFile descriptor;
    private OutputStream jadStream;
    private OutputStream jarStream;

    //~ Constructors ----------------------------------------

    /**
     * Constructs a MIDlet-suite from a parsed jad-file.
     * @param jad the parsed jad-file.
     */
    MidletSuite(PropertyFile jad) {
        descriptor = jad;
    }

    /**
     * Package private constructor.
     */
    MidletSuite(Application app) {
        application = app;
    }

    /**
     * Retrieves a boolean value indicating whether or not this midlet suite is
     * erasable (i.e. whether or not it can be deleted from the device).
     *
     * @return true if the midlet suite is erasable.
     */
    public boolean isErasable() {
        // Only an installed application can report itself deletable.
        if (application != null) {
            return application.isDeletable();
        } else {
            return false;
        }

    }

    /**
     * Initiate a download of the JAR.
     * Opens the installer with its JAD and JAR streams and writes the
     * descriptor to the JAD stream; installation is finished by install().
     *
     * @exception IOException if the download cannot be started.
     * @see #install
     */
    public void startDownload() {
        try {
            // Security and encoding failures return silently, possibly leaving installer or
            // streams unset; write() then reports which are missing.
            installer = ApplicationManager.getApplicationManager().getInstaller(true);
            jadStream = installer.addJad("jad-" + System.currentTimeMillis());
            jarStream = installer.addJar("jar-" + System.currentTimeMillis());

            jadStream.write(descriptor.toString().getBytes("UTF-8"));
            jadStream.flush();
        } catch (SecurityException e) {
            return;
        } catch (UnsupportedEncodingException e) {
            return;
        } catch (IOException e) {
            // IOException is rethrown undeclared through sneakyThrow; any other failure is turned
            // into an IOException first.
            throw sneakyThrow(e);
        } catch (Exception e) {
            throw sneakyThrow(new IOException(e.getMessage()));
        }
    }

    /**
     * This method should be called in order to make bytes associated with this
     * MIDlet suite known to the system. The download is started first if it
     * has not been started yet.
     *
     * @param buffer a byte buffer containing data that should be written to
     * the MIDlet suite.
     * @param offset the offset at which the data begins.
     * @param length the number of bytes to be written.
     * @throws IOException if the download streams are not available.
     */
    public void write(byte buffer[], int offset, int length) throws IOException {
        // A download starts when none of the three is set, as on first use or after install() has
        // cleared them.
        if (jadStream == null && jarStream == null && installer == null) {
            startDownload();
        }

        // Reached when startDownload returned early or set only some of the fields.
        if (jadStream == null || jarStream == null || installer == null) {
            throw new IOException(" jad os: " + jadStream + " jar os: " + jarStream + " installer: " + installer);
        }

        // The JAD was already written by startDownload, so every write() goes to the JAR stream
        // only.
        jarStream.write(buffer, offset, length);
    }

    /**
     * Retrieves an application property from the application descriptor.
     *
     * @param key the property key.
     * @return the value of the property, or null if there is no
     * such property in the descriptor.
     */
    public String getAppProperty(String key) {

        // Installed suites answer name and vendor from the platform; uninstalled ones read the
        // parsed descriptor.
        if (application != null) {
            if (NAME.equals(key)) {
                return application.getSuiteName();
            } else if (VENDOR.equals(key)) {
                return application.getVendor();
            } else {
                return application.getProperty(key);
            }
        } else {
            return descriptor.getProperty(key);
        }
    }

    /**
     * Gets a resource in the installed MIDlet suite.
     * @param name of resource to be retrieved.
     * @return the resource stream, or null if there is none.
     */
    public InputStream getResourceAsStream(String name) {
        try {
            if (application != null) {
                return application.getResourceAsStream(name);
            } else {
                return null;
            }
        } catch (Exception e) {
            // Any platform failure reads as a missing resource.
            return null;
        }
    }

    /**
     * Launch a Midlet from the suite
     * @param n the 1-based index of the entry point.
     */
    public void launchMidlet(int n) {
        try {

            // An index outside 1..entry count, or a suite with no application, fails here and is
            // rethrown as MidletSuiteException.
            String className = application.getEntryPoints()[n - 1].className;
            String vendor = application.getVendor();
            String suiteName = application.getSuiteName();

            Invocation invocation = new Invocation(null);

            invocation.setURL(null);
            invocation.setType(contentType);
            invocation.setID(launcherId);
            // Arguments go in the order suite name, vendor, entry class name.
            invocation.setArgs(new String[]{
                suiteName,
                vendor,
                className
            });

            Registry registry = Registry.getRegistry(mainClassName);

            try {
                // getServer throws ContentHandlerException when no handler exists for the starter
                // class; it is then registered, and registration failures are ignored before
                // invoking.
                Registry.getServer(starterClassName);
            } catch (ContentHandlerException e) {
                try {
                    registry.register(starterClassName, new String[]{contentType}, null, null, null, launcherId, null);
                } catch (ClassNotFoundException e1) {
                } catch (ContentHandlerException e1) {
                }
            }

            registry.invoke(invocation);

        } catch (NoSuchApplicationException e) {
            throw sneakyThrow(new MidletSuiteException(e.getMessage()));
        } catch (Exception e) {
            throw sneakyThrow(new MidletSuiteException(e.getMessage()));
        }
    }

    /**
     * Installs the midlet suite, or cancels the download.
     *
     * @param value true to install, false to cancel.
     * @return OTA_SUCCESS after installing, OTA_USER_CANCEL after cancelling.
     */
    public int install(boolean value) {
        // Eventually, make sure both streams are closed.
        int ret = OTA_USER_CANCEL;
        // Close failures are ignored so installation is still attempted.
        if (value) {
            try {
                jadStream.close();
            } catch (Exception e) {
            }
            try {
                jarStream.close();
            } catch (Exception e) {
            }
            try {
                // A null installer ends as MidletSuiteException through the last catch.
                installer.start();
                ret = OTA_SUCCESS;

                try {
                    // application is still null here, so name and vendor come from the descriptor.
                    // The descriptor is dropped only when the lookup returns without throwing.
                    application = MidletSuiteManager.findApplication(getAppProperty(NAME), getAppProperty(VENDOR));
                    descriptor = null;
                } catch (Exception e) {
                }

            } catch (InvalidDescriptorException e) {
                throw sneakyThrow(new MidletSuiteException(e.getMessage()));
            } catch (InvalidResourceException e) {
                throw sneakyThrow(new MidletSuiteException(e.getMessage()));
            } catch (IllegalStateException e) {
                throw sneakyThrow(new MidletSuiteException(e.getMessage()));
            } catch (Exception e) {
                throw sneakyThrow(new MidletSuiteException(e.getClass() + " " + e.getMessage()));
            } finally {
                // Cleared whether start() succeeded or not, so the next write() begins a fresh
                // download.
                installer = null;
                jadStream = null;
                jarStream = null;

            }
        } else {
            // Cancelling needs a started download; with a null installer this throws
            // NullPointerException.
            installer.cancel();

            ret = OTA_USER_CANCEL;

            installer = null;
            jadStream = null;
            jarStream = null;
        }
        return ret;
    }

    /**
     * Removes a Midlet suite from the device.
     *
     * @exception MidletSuiteException if the midlet suite cannot be deleted.
     * @see #isErasable
     */
    public void uninstall() {
        try {
            ApplicationManager manager = ApplicationManager.getApplicationManager();
            // Any failure, including a suite that has no application, surfaces as
            // MidletSuiteException.
            manager.deleteApplication(application.getSuiteName(), application.getVendor());
            return;
        } catch (Exception e) {
            throw sneakyThrow(new MidletSuiteException(e.getMessage()));
        }
    }

    /**
     * Gets the size of this installation's application storage.
     */
    public int getStorageSize() {
        try {
            if (application != null) {
                return application.getSize();
            } else {

                // Before installation the size is JAR size plus optional data size: 120000 and
                // 8000 give 128000. A missing or non-numeric JAR size yields 0.
                String tmp = getAppProperty(DATA_SIZE);
                int size = Integer.parseInt(getAppProperty(JAR_SIZE));

                if (tmp != null) {
                    size += Integer.parseInt(tmp);
                }
                return size;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets checked exceptions pass undeclared; the return type lets callers
        // write throw sneakyThrow(...) so the branch ends.
        throw (T) thrown;
    }
}
