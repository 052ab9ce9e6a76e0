package com.jalnenix.egeng.script;

import com.jalnenix.egeng.vmlayer.MidletSuite;

/** SKELETON: replaced by the suites issue. */
final class SuiteManager {
    static MidletSuite[] listSuites(boolean refresh) { return null; }
    static String normalizeName(String name) { return name; }
    static boolean isInstalled(String name, String vendor) { return false; }
    static int findSuite(String name, String vendor, String a, String b) { return -1; }
    static void launch(String id, int instance) { }
    static void launchById(int id, int instance) { }
    static void exportSuite(String id, StringBuffer answer) { }
    static void install(String url, String a, String b, String c) { }
    static void installCommand(String url) { }
    static int countRuns(String name, String vendor, String a, String b) { return 0; }
    static String getProperty(String id, String key) { return ""; }
    static void resetSuites() { }
    // ==== REGION phone store: owned by the phone-store developer ====
    static void setPersistence(int gameId, String mode, String op) { }
    static void writeCache() { }
    static void deleteMessage(String key) { }
    static void markOld(String key) { }
    // ==== END REGION phone store ====
}
