package com.jalnenix.egeng.script;

import com.jalnenix.egeng.vmlayer.MidletSuite;
import com.jalnenix.egeng.vmlayer.MidletSuiteException;
import com.jalnenix.egeng.vmlayer.MidletSuiteManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The msm commands on the installed MIDlet suites. A suite is named by its number N in the
 * MidletSuite.N.* properties (which leave the launcher out) or by its EGE-GameID.
 */
final class SuiteManager
{
    /** Launches made through the launcher since it started, by "name#vendor". */
    private static Hashtable runs = new Hashtable();

    /**
     * The installed suites as the application manager lists them now; refresh is always
     * true at the one caller, so the list is always read again.
     */
    static MidletSuite[] listSuites(boolean refresh)
    {
        return MidletSuiteManager.getMidletSuiteList();
    }

    /**
     * A suite name as the properties keep it: trimmed, "" for none.
     */
    static String normalizeName(String name)
    {
        return name == null ? "" : name.trim();
    }

    static boolean isInstalled(String name, String vendor)
    {
        return findSuite(name, vendor, null, null) != -1;
    }

    /**
     * The number of the suite of this name and vendor, -1 if none. With key, the suite must
     * also have that descriptor property; with value too, of that value.
     */
    static int findSuite(String name, String vendor, String key, String value)
    {
        for (int i = 0; i < suiteCount(); i++)
        {
            MidletSuite suite = suiteAt(Integer.toString(i));
            String found = key == null ? "" : suite.getAppProperty(key);
            if (normalizeName(name).equals(normalizeName(suite.getAppProperty(MidletSuite.NAME)))
                && vendor.equals(suite.getAppProperty(MidletSuite.VENDOR)) && found != null
                && (value == null || value.equals(found)))
                return i;
        }
        return -1;
    }

    /**
     * Starts MIDlet number instance (from 1) of suite number id and counts the run.
     */
    static void launch(String id, int instance)
    {
        MidletSuite suite = suiteAt(id);
        try
        {
            suite.launchMidlet(instance);
        }
        catch (Exception e)
        {
            throw new ScriptCommand(0, "Cannot launch suite " + id, e);
        }
        String key = runKey(suite.getAppProperty(MidletSuite.NAME), suite.getAppProperty(
            MidletSuite.VENDOR));
        runs.put(key, new Integer(countOf(key) + 1));
    }

    /**
     * Starts MIDlet number instance of the suite whose EGE-GameID is id.
     */
    static void launchById(int id, int instance)
    {
        for (int i = 0; i < suiteCount(); i++)
        {
            if (Integer.toString(id).equals(ScriptCommand.resolveProperty("MidletSuite." + i + ".pid")))
            {
                launch(Integer.toString(i), instance);
                return;
            }
        }
        throw new ScriptCommand(3, "No suite with ID " + id);
    }

    /**
     * Deletes suite number id if it is erasable and numbers the following ones down. The
     * answer gets "" on success, else the reason.
     */
    static void deleteSuite(String id, StringBuffer answer)
    {
        try
        {
            MidletSuite suite = suiteAt(id);
            if (!suite.isErasable())
                throw new MidletSuiteException("Suite " + id + " cannot be deleted");
            suite.uninstall();
            ScriptCommand.removeSuite(Integer.parseInt(id));
        }
        catch (Exception e)
        {
            answer.append(e.getMessage());
        }
    }

    /**
     * Installs the suite whose JAD is at url: the JAR comes from jarUrl if given, else from
     * the JAD's MIDlet-Jar-URL (relative to url); progress names the property that counts
     * the JAR bytes read (as for other downloads). Without answer a failure is an error;
     * with it, the property answer gets "" on success, else the reason.
     */
    static void install(String url, String jarUrl, String progress, String answer)
    {
        String reason = "";
        try
        {
            MidletSuite suite = MidletSuiteManager.createMidletSuite(ScriptCommand.loadBytes(url,
                true, null));
            if (MidletSuiteManager.getFreeStorageSpace() < suite.getStorageSize())
                throw new MidletSuiteException("No room for " + suite.getStorageSize() + " bytes");
            if (jarUrl == null)
            {
                jarUrl = suite.getAppProperty(MidletSuite.JAR_URL);
                if (jarUrl.indexOf("://") == -1)
                    jarUrl = url.substring(0, url.lastIndexOf('/') + 1) + jarUrl;
            }
            suite.startDownload();
            try
            {
                fetchJar(suite, jarUrl, progress);
            }
            catch (Exception e)
            {
                suite.install(false);
                throw e;
            }
            suite.install(true);
            ScriptCommand.refreshSuites();
        }
        catch (Exception e)
        {
            if (answer == null)
                throw new ScriptCommand(0, "Cannot install " + url, e);
            reason = e.getMessage();
        }
        if (answer != null)
            ScriptCommand.putProperty(answer, reason);
    }

    /**
     * Lets the phone install the suite at url.
     */
    static void installCommand(String url)
    {
        try
        {
            ArrayOps.midlet.platformRequest(url);
        }
        catch (IOException e)
        {
            throw new ScriptCommand(2, e);
        }
    }

    /**
     * How often the launcher started a MIDlet of the suite that findSuite finds.
     */
    static int countRuns(String name, String vendor, String key, String value)
    {
        return findSuite(name, vendor, key, value) == -1 ? 0 : countOf(runKey(name, vendor));
    }

    /**
     * The descriptor property key of suite number id, "" if it has none.
     */
    static String getProperty(String id, String key)
    {
        String value = suiteAt(id).getAppProperty(key);
        return value == null ? "" : value;
    }

    /**
     * Lists the suites again, after their properties could not be renumbered.
     */
    static void resetSuites()
    {
        ScriptCommand.refreshSuites();
    }

    private static void fetchJar(MidletSuite suite, String jarUrl, String progress)
        throws IOException
    {
        InputStream in = ScriptCommand.openDataStream(jarUrl, progress);
        try
        {
            byte[] block = new byte[MidletSuiteManager.getHttpBlockSize()];
            for (int n; (n = in.read(block)) != -1;)
                suite.write(block, 0, n);
        }
        finally
        {
            in.close();
        }
    }

    private static int suiteCount()
    {
        return Integer.parseInt((String) ScriptCommand.resolveProperty("MidletSuite.size"));
    }

    private static MidletSuite suiteAt(String id)
    {
        Object suite = ScriptCommand.resolveProperty("MidletSuite." + id + ".key");
        if (suite instanceof MidletSuite)
            return (MidletSuite) suite;
        throw new ScriptCommand(3, "No suite " + id);
    }

    private static String runKey(String name, String vendor)
    {
        return normalizeName(name) + '#' + vendor;
    }

    private static int countOf(String key)
    {
        Integer count = (Integer) runs.get(key);
        return count == null ? 0 : count.intValue();
    }

    /**
     * Records the payment mode of a game in the phone store and lists the suites again, so
     * that their pmode shows it.
     */
    static void setPersistence(int gameId, String mode, String op) throws StoreException
    {
        PhoneStore.setPidName(gameId, mode);
        ScriptCommand.refreshSuites();
    }

    /**
     * Writes the phone store out by closing it; its next use reads it back.
     */
    static void writeCache() throws StoreException
    {
        PhoneStore.close();
    }

    /**
     * Deletes the message that key ("#Message.N.key") names and lists the messages again.
     */
    static void deleteMessage(String key) throws StoreException
    {
        PhoneStore.deleteMessage(messageKey(key));
        ScriptCommand.refreshMessages();
    }

    /**
     * Marks the message that key ("#Message.N.key") names as no longer new.
     */
    static void markOld(String key) throws StoreException
    {
        PhoneStore.markOld(messageKey(key));
    }

    private static Integer messageKey(String key)
    {
        return (Integer) ScriptCommand.resolveProperty(key.substring(1));
    }
}
