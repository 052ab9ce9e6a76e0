/*
 * Tests the msm commands on suites written as jad and jar pairs into a temporary folder named by
 * the ams.folder system property, with a second folder served over HTTP for installs. boot writes
 * alpha (icon, EGE-GameID 7, a second midlet), beta (not deletable) and a suite with the running
 * midlet's own name and vendor, then rescans with refreshSuites. All tests share one context and
 * folder, and a later test adds suites, so indices are always looked up with find. msm commands
 * write their result into r, which run returns; failures arrive as ScriptCommand exceptions
 * carrying a kind.
 */
package com.jalnenix.egeng.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** The msm commands on games made in a temporary folder of the application manager stand-in. */
public class SuiteManagerTest {

    /**
     * Shared by all tests; deleteErasableOnlyAndInstallCommand adds and deletes suites in ams.
     */
    private static File ams;
    private static File www;
    private static ScriptContext ctx;

    @BeforeClass
    public static void boot() throws Exception {
        EngineTestSupport.start();
        ams = Files.createTempDirectory("ams").toFile();
        www = Files.createTempDirectory("www").toFile();
        // Must be set before refreshSuites scans the folder.
        System.setProperty("ams.folder", ams.getPath());
        game(ams, "alpha", "Alpha", "Acme", "MIDlet-Icon: /i.png\nEGE-GameID: 7\nMIDlet-2: Two, , a.Two");
        game(ams, "beta", "Beta", "Bits", "AMS-Deletable: false");
        String name = ArrayOps.midlet.getAppProperty("MIDlet-Name");
        // Matches the running midlet, so it is expected to be left out of the suite list.
        game(ams, "self", name, ArrayOps.midlet.getAppProperty("MIDlet-Vendor"), "");
        ScriptCommand.refreshSuites();
        ctx = EngineTestSupport.open("<screen><s n='T'><c t='pie' p1='set' url1='r' url2='T'/></s>"
            + "<s n='F'><c t='pie' p1='set' url1='r' url2='F'/></s></screen>");
    }

    /** Writes base.jad and base.jar (with the icon /i.png) into dir. */
    private static void game(File dir, String base, String name, String vendor, String more) throws Exception {
        File jar = new File(dir, base + ".jar");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new ZipEntry("i.png"));
        // A 4 by 4 PNG stored as i.png, matching the MIDlet-Icon path /i.png.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", out);
        out.close();
        // Written after the jar is closed, so MIDlet-Jar-Size is the jar's final length.
        Files.write(new File(dir, base + ".jad").toPath(), ("MIDlet-Name: " + name + "\nMIDlet-Vendor: " + vendor
            + "\nMIDlet-Version: 1.0\nMIDlet-1: " + name + ", , a.Main\nMIDlet-Jar-URL: " + base
            + ".jar\nMIDlet-Jar-Size: " + jar.length() + "\n" + more + "\n").getBytes("UTF-8"));
    }

    /**
     * Returns r, where the command leaves its result.
     */
    private static String run(String args) {
        EngineTestSupport.run(ctx, "<c t='msm' " + args + "/>");
        return ctx.getText("r");
    }

    private static String find(String name, String vendor) {
        return run("p1='find' url1='r' url2='" + name + "' url3='" + vendor + "'");
    }

    private static Object prop(String suite, String key) {
        return ScriptCommand.resolveProperty("MidletSuite." + suite + "." + key);
    }

    /**
     * Fails unless the command throws a ScriptCommand of the given kind.
     */
    private static void expectKind(int kind, String args) {
        try {
            run(args);
            fail(args);
        } catch (ScriptCommand e) {
            assertEquals(e.getMessage(), kind, e.getKind());
        }
    }

    @Test
    public void listsSuitesWithSizeAndIconButNotTheLauncher() {
        assertEquals("-1", find(ArrayOps.midlet.getAppProperty("MIDlet-Name"),
            ArrayOps.midlet.getAppProperty("MIDlet-Vendor")));
        String a = find("Alpha", "Acme");
        assertEquals("Alpha", prop(a, "mname"));
        // A suite's bytes count both its jad and jar.
        long bytes = new File(ams, "alpha.jad").length() + new File(ams, "alpha.jar").length();
        assertEquals("" + bytes, prop(a, "bytes"));
        assertNotNull(ResourceLoader.getIcon((String) prop(a, "icon")));
        // Beta has no MIDlet-Icon, so the default icon is expected.
        assertEquals("/img/deficon.png", prop(find("Beta", "Bits"), "icon"));
        assertNotNull(ResourceLoader.getIcon("/img/deficon.png"));
    }

    @Test
    public void findPropertyRunsAndIsInstalled() {
        assertEquals("-1", find("Alpha", "Bits"));
        String a = find("Alpha", "Acme");
        // The name is matched after trimming; url4 and url5 further require property EGE-GameID to
        // equal 7.
        assertEquals(a, run("p1='find' url1='r' url2=' Alpha ' url3='Acme' url4='EGE-GameID' url5='7'"));
        assertEquals("-1", run("p1='find' url1='r' url2='Alpha' url3='Acme' url4='EGE-GameID' url5='8'"));
        // Beta has no EGE-GameID, so a property filter without a value still finds nothing.
        assertEquals("-1", run("p1='find' url1='r' url2='Beta' url3='Bits' url4='EGE-GameID'"));
        assertEquals("7", run("p1='property' url1='r' url2='" + a + "' url3='EGE-GameID'"));
        // A missing property gives "" rather than -1.
        assertEquals("", run("p1='property' url1='r' url2='" + find("Beta", "Bits") + "' url3='EGE-GameID'"));
        EngineTestSupport.run(ctx, "<c t='if' p1='isInstalled' url1='Beta' url2='Bits' p2='T' p3='F'/>");
        assertEquals("T", ctx.getText("r"));
        EngineTestSupport.run(ctx, "<c t='if' p1='isInstalled' url1='Beta' url2='Acme' p2='T' p3='F'/>");
        assertEquals("F", ctx.getText("r"));
        // A launch is expected to raise the run count by one; an unknown suite counts 0.
        int runs = Integer.parseInt(run("p1='runs' url1='r' url2='Alpha' url3='Acme'"));
        run("p1='launch' url1='" + a + "'");
        assertEquals("" + (runs + 1), run("p1='runs' url1='r' url2='Alpha' url3='Acme'"));
        assertEquals("0", run("p1='runs' url1='r' url2='Nobody' url3='Acme'"));
    }

    @Test
    public void launchAndLaunchIdStartThroughGameStarter() {
        PrintStream out = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Captures standard output to read the launch messages; the original stream is restored in
        // the finally block.
        System.setOut(new PrintStream(b, true));
        try {
            // Game ID 7 is alpha, and midlet 2 is its MIDlet-2 entry, a.Two.
            run("p1='launchID' url1='7' url2='2'");
            run("p1='launch' url1='" + find("Beta", "Bits") + "'");
        } finally {
            System.setOut(out);
        }
        assertTrue(b.toString(), b.toString().contains("AMS: start a.Two of Alpha (Acme)"));
        assertTrue(b.toString(), b.toString().contains("AMS: start a.Main of Beta (Bits)"));
        // Index 99 matches no suite and ID 8 no game, both kind 3; alpha has no third midlet, kind
        // 0.
        expectKind(3, "p1='launch' url1='99'");
        expectKind(3, "p1='launchID' url1='8'");
        expectKind(0, "p1='launch' url1='" + find("Alpha", "Acme") + "' url2='3'");
    }

    @Test
    public void installFromServerAndCancelWithoutJar() throws Exception {
        game(www, "gamma", "Gamma", "Acme", "MIDlet-Icon: /i.png");
        // A copy of gamma's jad named Nojar whose jar URL points at a file the server does not
        // have.
        Files.write(new File(www, "nojar.jad").toPath(), new String(Files.readAllBytes(new File(www, "gamma.jad")
            .toPath()), "UTF-8").replace("gamma.jar", "none.jar").replace("Gamma", "Nojar").getBytes("UTF-8"));
        com.sun.net.httpserver.HttpServer server = contentserver.ContentServer.start(0, www);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            // Expected to install gamma with its icon and leave the jar's byte count in got.
            run("p1='install' url1='" + url + "gamma.jad' url3='*got'");
            String g = find("Gamma", "Acme");
            assertNotNull(ResourceLoader.getIcon((String) prop(g, "icon")));
            assertEquals("" + new File(www, "gamma.jar").length(), ScriptCommand.resolveProperty("got"));
            int files = ams.list().length;
            // Without url2 the missing jar fails with kind 0; with url2 and url4 it instead puts a
            // 404 answer into answer. Either way no file is added and Nojar is not listed.
            expectKind(0, "p1='install' url1='" + url + "nojar.jad'");
            run("p1='install' url1='" + url + "nojar.jad' url2='" + url + "none.jar' url4='answer'");
            assertTrue(ScriptCommand.resolveProperty("answer").toString().contains("404"));
            assertEquals(files, ams.list().length);
            assertEquals("-1", find("Nojar", "Acme"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void deleteErasableOnlyAndInstallCommand() throws Exception {
        // Two-digit file names 00 to 11 for suites D0 to D11; the test then expects D1 at index 1.
        for (int i = 0; i < 12; i++) {
            game(ams, (i < 10 ? "0" : "") + i, "D" + i, "Dex", "");
        }
        ScriptCommand.refreshSuites();
        int size = Integer.parseInt((String) ScriptCommand.resolveProperty("MidletSuite.size"));
        assertEquals("1", find("D1", "Dex"));
        // A successful delete leaves r empty and removes the suite's jad.
        run("p1='delete' url1='1' url2='r'");
        assertEquals("", ctx.getText("r"));
        assertEquals("" + (size - 1), ScriptCommand.resolveProperty("MidletSuite.size"));
        // Suites 10 and 11 are numbered down, not dropped with 1.
        assertEquals("-1 10", find("D1", "Dex") + " " + find("D11", "Dex"));
        assertFalse(new File(ams, "01.jad").exists());
        String b = find("Beta", "Bits");
        // Beta's AMS-Deletable: false keeps it, and the message is returned in r.
        assertEquals("Suite " + b + " cannot be deleted", run("p1='delete' url1='" + b + "' url2='r'"));
        assertTrue(new File(ams, "beta.jar").exists());
        // Expected only to complete without throwing.
        run("p1='install_command' url1='http://127.0.0.1/x.jad'");
    }
}
