package com.jalnenix.egeng.script;

import javax.microedition.midlet.MIDlet;

/**
 * Starts and stops the engine.
 */
public final class Engine {

    private Engine() {
    }

    /** Sets up the platform, settings, canvas, stores, suite and message properties. */
    public static void init(MIDlet midlet) {
        ArrayOps.midlet = midlet;
        ArrayOps.platform = System.getProperty("microedition.platform");
        ScriptCommand.initCalendar();
        ScriptCommand.disableOptionalApis();
        ArrayOps.screen = new ScreenCanvas();
        // The stores open first, so that settings stored by a batch are found before the jar's.
        ScriptCommand.init();
        try {
            ArrayOps.loadProperties(ScriptCommand.loadBytes("/midc.properties.txt", false, null));
        } catch (RuntimeException e) {
            // Without a settings file the defaults hold.
        }
        ArrayOps.engine = new EngineSettings(true);
        ArrayOps.engine.softKeys = new EngineSettings("true".equals(ScriptCommand.settings.get("soft-keys")));
        ScriptCommand.init();
        ScriptCommand.refreshSuites();
        ScriptCommand.refreshMessages();
    }

    /** Opens the start screen (setting "start", default /start.xml). */
    public static void start(MIDlet midlet) {
        try {
            String start = (String) ScriptCommand.settings.get("start");
            ScriptCommand.openScreen(start == null ? "/start.xml" : start, null);
        } catch (RuntimeException e) {
            ArrayOps.reportError(e instanceof ScriptCommand ? (ScriptCommand) e : new ScriptCommand(0, e));
        }
    }

    /** Stops the scheduler and closes the stores. */
    public static void shutdown() {
        Scheduler.stop();
        ScriptCommand.closeStores();
    }
}
