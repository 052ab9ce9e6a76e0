/*
 * Tests the file cache, the persistent stores and the network commands against a local HTTP server
 * that serves files from a temporary folder. boot starts that server on a free port, adds the /x
 * context for redirect, error, slow and cookie cases, and points the engine's base setting at it.
 * Each test writes the files it needs with put and opens a screen whose scripts T and F set r.
 * Wherever a test changes the memory cache limit or restarts the stores, it sets the limit back to
 * 1 MiB.
 */
package com.jalnenix.egeng.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalnenix.egeng.vmlayer.MidletSuiteManager;
import com.sun.net.httpserver.HttpServer;
import contentserver.ContentServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/** Record stores, the file cache and the network, against the content server stand-in. */
public class RecordStoreTest {

    /**
     * The folder the server serves; files written here are fetched by the paths the commands name.
     */
    private static File dir;
    /**
     * One line per request to /x: method, path, then the Screen, X-A and Cookie headers, which
     * read null when absent. The server's handler writes it and the tests read it.
     */
    private static final StringBuffer heard = new StringBuffer();

    @BeforeClass
    public static void boot() throws Exception {
        EngineTestSupport.start();
        dir = Files.createTempDirectory("www").toFile();
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        HttpServer server = ContentServer.start(0, dir);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // /x/rN redirects N times, /x/e fails, /x/s is slow; every answer sets the session cookie
        server.createContext("/x", e -> {
            String p = e.getRequestURI().getPath();
            heard.append(e.getRequestMethod() + " " + p + " " + e.getRequestHeaders().getFirst("Screen") + " "
                + e.getRequestHeaders().getFirst("X-A") + " " + e.getRequestHeaders().getFirst("Cookie") + "\n");
            e.getResponseHeaders().add("Set-Cookie", "JSESSIONID=j7; Path=/");
            byte[] b = ("<data><v n='m'>" + e.getRequestMethod() + "</v></data>").getBytes();
            // The digit after /x/r counts the redirects left: /x/r2 goes to /x/r1, then to /x/r0,
            // which answers 200 with the method in m.
            if (p.startsWith("/x/r") && p.charAt(4) > '0') {
                e.getResponseHeaders().add("Location", base + "/x/r" + (char) (p.charAt(4) - 1));
                e.sendResponseHeaders(302, -1);
            } else if (p.equals("/x/e")) {
                e.sendResponseHeaders(500, -1);
            } else {
                if (p.equals("/x/s")) {
                    try {
                        // Three seconds, longer than the 1 s timeout one test sets.
                        Thread.sleep(3000);
                    } catch (InterruptedException x) {
                    }
                }
                e.sendResponseHeaders(200, b.length);
                e.getResponseBody().write(b);
            }
            e.close();
        });
        // Relative paths are fetched from base with no extra path before them.
        ScriptCommand.settings.put("base", base);
        ScriptCommand.settings.put("contentgetpath", "");
    }

    private static void put(String name, byte[] data) throws Exception {
        Files.write(new File(dir, name).toPath(), data);
    }

    private static String text(byte[] data) throws Exception {
        return data == null ? null : new String(data, "UTF-8");
    }

    private static ScriptContext open(String body) {
        return EngineTestSupport.open("<screen><s n='T'><c t='pie' p1='set' url1='r' url2='T'/></s>"
            + "<s n='F'><c t='pie' p1='set' url1='r' url2='F'/></s>" + body + "</screen>");
    }

    private static void run(ScriptContext ctx, String command) {
        EngineTestSupport.run(ctx, command);
    }

    /**
     * Reads a record from the persistent store as text, or null when there is none.
     */
    private static String stored(String name) throws Exception {
        return text(ScriptCommand.readFromStore(name));
    }

    /** Runs "if" commands ("isInRMS /name"...), giving T or F for each. */
    private static String ifs(ScriptContext c, String... tests) {
        String r = "";
        for (String t : tests) {
            // "isInRMS /m.xml" becomes p1='isInRMS' url1='/m.xml'; p2 and p3 name the scripts that
            // write T or F to r.
            run(c, "<c t='if' p1='" + t.replace(" ", "' url1='") + "' p2='T' p3='F'/>");
            r += c.getText("r");
        }
        return r;
    }

    /** A batch file: count, then name, length and bytes of each record. */
    private static byte[] batch(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // writeBytes keeps only the low byte of each char, so the length written matches the bytes
        // only for one-byte text, which every text here is.
        out.writeInt(namesAndTexts.length / 2);
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            out.writeUTF(namesAndTexts[i]);
            out.writeInt(namesAndTexts[i + 1].length());
            out.writeBytes(namesAndTexts[i + 1]);
        }
        return bytes.toByteArray();
    }

    @Test
    public void cacheCommandsKeepFilesInBothStoresOverARestart() throws Exception {
        put("s.xml", "srv".getBytes());
        put("b.bin", batch("/b/1", "one", "/midc.properties.txt", "k=v", "/b/2", "two", "/b/3", "three"));
        ArrayOps.bankFolderSize = 5;
        ScriptContext c = open("<v n='x'>1</v>");
        // ca and ca2 copy the served file into their stores under new names; store then saves the
        // screen's output, here x as wrapped by wrapone.
        run(c, "<c t='ca' p1='copy' url1='/s.xml' url2='/j'/>");
        run(c, "<c t='ca2' p1='copy' url1='/s.xml' url2='/s'/>");
        run(c, "<c t='pie' p1='wrapone' url1='x'/>");
        run(c, "<c t='ca' p1='store' url1='/o'/>");
        // The batch holds four records, and the one named /midc.properties.txt also loads its k=v
        // line into the settings.
        run(c, "<c t='ca' p1='batch' url1='/b.bin'/>");
        assertEquals("v", ScriptCommand.settings.get("k"));
        // Closing and reopening the stores acts as a restart; the cache limit is set again after
        // init.
        ScriptCommand.closeStores();
        ScriptCommand.init();
        ArrayOps.cacheLimit = 1 << 20;
        assertEquals("srv srv <data><v n=\"x\">1</v></data> one two three k=v", stored("/j") + " " + stored("/s") + " "
            + text(ScriptCommand.loadBytes("/o", false, null)) + " " + text(ScriptCommand.loadBytes("/b/1", false, null))
            + " " + stored("/b/2") + " " + stored("/b/3") + " " + stored("/midc.properties.txt"));
        run(c, "<c t='ca' p1='del' url1='/j'/>");
        // delBeg removes every record whose name starts with /b/, and ca2 clear empties the store
        // /s was copied into, while /o still begins with <data>.
        run(c, "<c t='ca' p1='delBeg' url1='/b/'/>");
        run(c, "<c t='ca2' p1='clear'/>");
        assertEquals("null null null null 0", stored("/j") + " " + stored("/b/1") + " " + stored("/b/3") + " " + stored("/s")
            + " " + stored("/o").indexOf("<data>"));
        // An unknown ca sub-command fails with kind 3.
        EngineTestSupport.expectKind(3, c, "<c t='ca' p1='nope'/>");
    }

    @Test
    public void ifIsInRmsAndIsOfflineLookInMemoryAndStores() throws Exception {
        put("m.xml", "<data/>".getBytes());
        ScriptContext c = open("");
        // pie load keeps /m.xml in memory only, and ca store writes /st to a record store, so
        // /m.xml is offline but not in RMS, /st is both and /none is neither.
        run(c, "<c t='pie' p1='load' url1='/m.xml'/>");
        run(c, "<c t='ca' p1='store' url1='/st'/>");
        assertEquals("FTTTFF", ifs(c, "isInRMS /m.xml", "isOffline /m.xml", "isInRMS /st", "isOffline /st",
            "isInRMS /none", "isOffline /none"));
        // with no room left the memory cache drops its oldest entries, but keeps the newest
        ArrayOps.cacheLimit = 0;
        // With the limit at 0, caching /e2 drops /e1 but still keeps /e2.
        ScriptCommand.cacheBytes("/e1", new byte[1]);
        ScriptCommand.cacheBytes("/e2", new byte[1]);
        ArrayOps.cacheLimit = 1 << 20;
        assertEquals("FT", ifs(c, "isOffline /e1", "isOffline /e2"));
        // a file cached again takes no more room, so the entries beside it stay
        for (int i = 0; i < 20; i++) {
            // Twenty copies of 100000 bytes would make 2,000,000, more than the 1,048,576 limit,
            // so /e2 stays only because each copy replaces the previous one instead of adding to
            // it.
            ScriptCommand.cacheBytes("/big", new byte[100000]);
        }
        assertEquals("TT", ifs(c, "isOffline /e2", "isOffline /big"));
    }

    @Test
    public void pieLoadReadsAScreenFromTheServer() throws Exception {
        put("p.xml", "<screen><v n='p'>loaded</v></screen>".getBytes());
        ScriptContext c = open("");
        run(c, "<c t='pie' p1='load' url1='/p.xml'/>");
        // url2 names a variable that gets true or false; without it a missing file fails with kind
        // 3.
        run(c, "<c t='pie' p1='load' url1='/p.xml' url2='ok'/>");
        run(c, "<c t='pie' p1='load' url1='/q.xml' url2='ko'/>");
        assertEquals("loaded true false", c.getText("p") + " " + c.getText("ok") + " " + c.getText("ko"));
        EngineTestSupport.expectKind(3, c, "<c t='pie' p1='load' url1='/q.xml'/>");
    }

    @Test
    public void comSendPostsTheOutputAndOpensTheReply() throws Exception {
        put("a.xml", "<data><v n='a'>reply</v></data>".getBytes());
        put("u.xml", "<data><v n='u'>url3</v></data>".getBytes());
        // midc-headers lists the setting names sent as request headers; X-A has a value and X-B
        // has none.
        ScriptCommand.settings.put("midc-headers", "X-A, X-B");
        ScriptCommand.settings.put("X-A", "a1");
        // The non-ASCII ä checks that the posted output arrives intact in post.log.
        ScriptContext c = open("<v n='v'>ä</v>");
        run(c, "<c t='pie' p1='wrapone' url1='v'/>");
        // send posts the screen's output to /a.xml and opens the reply as the current screen, with
        // url2's file read into it as well.
        run(c, "<c t='com' p1='send' url1='/a.xml' url2='/u.xml'/>");
        ScriptContext reply = ArrayOps.currentContext();
        assertEquals("reply url3", reply.getText("a") + " " + reply.getText("u"));
        assertTrue(text(Files.readAllBytes(new File(dir, "post.log").toPath())).endsWith("<v n=\"v\">ä</v></data>"));
        int screens = ArrayOps.screenCount();
        // rsend follows /x/r2's two redirects without adding a screen, and m shows the last fetch
        // was a GET.
        run(reply, "<c t='com' p1='rsend' url1='/x/r2'/>");
        assertEquals(screens + " GET", ArrayOps.screenCount() + " " + ArrayOps.currentContext().getText("m"));
        // The redirected request carries the Screen header (three numbers joined by *, then an
        // optional n and c), X-A from the settings and the cookie set by the first answer.
        assertTrue(heard.toString(), heard.toString().matches("(?s).*GET /x/r1 \\d+\\*\\d+\\*\\d+n?c a1 JSESSIONID=j7\nGET /x/r0 .*"));
        // Three redirects are one too many and fail with kind 2, as does the 500 answer below.
        EngineTestSupport.expectKind(2, c, "<c t='com' p1='send' url1='/x/r3'/>");
        EngineTestSupport.expectKind(2, c, "<c t='com' p1='send' url1='/x/e'/>");
        ScriptCommand.settings.put("conn-timeout", "1");
        long start = System.currentTimeMillis();
        try {
            EngineTestSupport.expectKind(2, c, "<c t='com' p1='send' url1='/x/s'/>");
        } finally {
            ScriptCommand.settings.remove("conn-timeout");
        }
        // the slow reply comes after 3 s; the 1 s watchdog ended the request before it
        assertTrue(System.currentTimeMillis() - start < 3000);
        // a reply whose argument 2 is missing leaves the screen it came from current and working
        ScriptContext from = open("<l n='l' action='T'><v te='a'/></l>");
        // The missing second file fails the send; the unchanged screen count and the list's FIRE
        // action running T show the sending screen is still current and working.
        screens = ArrayOps.screenCount();
        EngineTestSupport.expectKind(2, from, "<c t='com' p1='send' url1='/a.xml' url2='/missing.xml'/>");
        assertEquals(screens, ArrayOps.screenCount());
        ScreenCanvas canvas = (ScreenCanvas) ArrayOps.screen;
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        assertEquals("T", from.getText("r"));
    }

    @Test
    public void statRecordsAreCheckedSentAndCleared() throws Exception {
        put("st.txt", "ok".getBytes());
        ScriptContext c = open("");
        // Starts with no stat records.
        run(c, "<c t='stat' p1='clear'/>");
        run(c, "<c t='stat' p1='add' url1='go' url2='l' url3='3'/>");
        // check with url1 9 writes "full" to f here.
        run(c, "<c t='stat' p1='check' url1='9' p3='f'/>");
        run(c, "<c t='stat' p1='send' url1='/st.txt'/>");
        assertTrue(text(Files.readAllBytes(new File(dir, "post.log").toPath())).endsWith("<stat>go:l=3;</stat>"));
        // After send, the record /stat.xml0 no longer exists.
        assertEquals("full null", c.getText("f") + " " + ScriptCommand.readFromStore("/stat.xml0"));
        run(c, "<c t='stat' p1='add' url1='x'/>");
        run(c, "<c t='stat' p1='clear'/>");
        // clear removes the record that add wrote.
        assertNull(stored("/stat.xml0"));
    }

    @Test
    public void updateLoadsInTheBackgroundAndCountsTheBatchBytes() throws Exception {
        // Twenty thousand u's make the batch large; the whole file's length, count and names
        // included, is what #update_amount must show.
        byte[] big = batch("/u/1", new String(new char[20000]).replace('\0', 'u'), "/u/2", "two");
        put("u.bin", big);
        // The "" script is the one run after the update document has loaded.
        put("upd.xml", ("<data><s n=''><c t='ca' p1='batch' url1='/u.bin'/>"
            + "<c t='pie' p1='set' url1='done' url2='y'/></s></data>").getBytes());
        ScriptContext c = open("");
        run(c, "<c t='mai' p1='update' url1='/upd.xml'/>");
        // The update runs on another thread, so the test polls for up to 10 s until done is set.
        for (int i = 0; i < 200 && c.getText("done").isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("y " + big.length, c.getText("done") + " " + c.getText("#update_amount"));
        assertEquals("two", stored("/u/2"));
    }

    @Test
    public void freeStorageSpaceIsTheFileSystemRootsFreeSpace() {
        File root = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
        // The free space is capped at Integer.MAX_VALUE, and the 1e7-byte slack allows for other
        // writes between the two reads.
        assertEquals(Math.min(Integer.MAX_VALUE, root.getFreeSpace()), MidletSuiteManager.getFreeStorageSpace(), 1e7);
    }
}
