package com.jalnenix.egeng.script;

/**
 * Boots MicroEmulator's headless device with the launcher in this JVM (system class loader, memory
 * record stores), then opens screens and runs commands the way scripts do.
 */
public final class EngineTestSupport {

    private static int screens;

    /** Starts the emulator and the MIDlet once; waits until the engine has shown its start screen or its error. */
    public static synchronized void start() throws Exception {
        if (ArrayOps.midlet == null) {
            System.setProperty("java.awt.headless", "true");
            java.io.File jad = java.io.File.createTempFile("launcher", ".jad");
            jad.deleteOnExit();
            java.io.FileOutputStream out = new java.io.FileOutputStream(jad);
            out.write("MIDlet-Name: Launcher\nMIDlet-Vendor: Jalnenix\nMIDlet-Version: 1.0.0\n".getBytes());
            out.close();
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", jad.getPath(), "com.jalnenix.midlets.Main"});
        }
        for (int i = 0; i < 200 && (ArrayOps.midlet == null
                || javax.microedition.lcdui.Display.getDisplay(ArrayOps.midlet).getCurrent() == null); i++) {
            Thread.sleep(50);
        }
        ArrayOps.cacheLimit = 1 << 20;
    }

    /** Opens a screen document (given as text) the way "mai open" does; returns its context. */
    public static ScriptContext open(String xml) {
        String name = "/test" + screens++ + ".xml";
        ScriptCommand.cacheBytes(name, ArrayOps.textBytes(xml));
        ScriptCommand.openScreen(name, null);
        return ArrayOps.currentContext();
    }

    /** Runs one command node, such as &lt;c t="pie" p1="set" url1="a" url2="b"/&gt;, in ctx. */
    public static Object run(ScriptContext ctx, String command) {
        return ScriptCommand.executeCommand(ArrayOps.parseStore(ArrayOps.textBytes(command), null), ctx);
    }

    /** Runs a command that must fail with an error of the given kind. */
    public static void expectKind(int kind, ScriptContext ctx, String command) {
        try {
            run(ctx, command);
            org.junit.Assert.fail(command);
        } catch (ScriptCommand e) {
            org.junit.Assert.assertEquals(e.getMessage(), kind, e.getKind());
        }
    }
}
