/*
 * Exercises the script command interpreter end to end by opening screens built from XML snippets,
 * running single command elements against their ScriptContext and reading variables back. Every
 * screen opened through open carries the T and F scripts, so a command that branches or runs a
 * named script leaves "T" or "F" in variable r for the assertions to read. The engine is started
 * once for the class, and all tests share its screen stack, so screen counts are compared against
 * the depth seen at the start of a test. Screen files come from bytes registered with
 * ScriptCommand.cacheBytes or from a local HTTP server on a free port.
 */
package com.jalnenix.egeng.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScriptCommandTest {

    /** Sets r to T or F: the script run by an "if" on true or false. */
    private static final String TF = "<s n='T'><c t='pie' p1='set' url1='r' url2='T'/></s>"
        + "<s n='F'><c t='pie' p1='set' url1='r' url2='F'/></s>";

    /**
     * Runs once before any test in the class; open, run and the ArrayOps screen queries all depend
     * on the started engine and its midlet.
     */
    @BeforeClass
    public static void boot() throws Exception {
        EngineTestSupport.start();
    }

    /**
     * The T and F scripts are placed ahead of the body, so a body can refer to them by name.
     */
    private static ScriptContext open(String body) {
        return EngineTestSupport.open("<screen>" + TF + body + "</screen>");
    }

    private static void run(ScriptContext ctx, String command) {
        EngineTestSupport.run(ctx, command);
    }

    @Test
    public void screensOpenReplaceGoBackAndRunCommands() throws Exception {
        // Registers the screen under a path so opening it needs no jar entry or network; its ok
        // command runs go, which sets w to "went".
        ScriptCommand.cacheBytes("/two.xml", ArrayOps.textBytes("<screen><v n='w'>two</v>"
            + "<cmd n='Go' type='ok' go='go'/><s n='go'><c t='pie' p1='set' url1='w' url2='went'/></s></screen>"));
        // Holds data only; opened as url2 alongside /two.xml, its variables join the same context,
        // giving "two more".
        ScriptCommand.cacheBytes("/more.xml", ArrayOps.textBytes("<data><v n='m'>more</v></data>"));
        ScriptContext root = open("");
        // Recorded because earlier tests may have left screens on the shared stack.
        int depth = ArrayOps.screenCount();
        run(root, "<c t='mai' p1='open' url1='/two.xml' url2='/more.xml'/>");
        ScriptContext two = ArrayOps.currentContext();
        assertEquals(depth + 1, ArrayOps.screenCount());
        assertEquals("two more", two.getText("w") + " " + two.getText("m"));
        // Delivers the first command straight to a new state listener, so the go script runs
        // without a key press.
        ScriptCommand.newStateListener(two).commandAction((Command) two.commands.elementAt(0), ArrayOps.currentDisplayable());
        assertEquals("went", two.getText("w"));
        // A replace swaps the current screen instead of pushing, so the depth stays at depth + 1.
        run(two, "<c t='mai' p1='repl' url1='/two.xml'/>");
        assertEquals(depth + 1, ArrayOps.screenCount());
        // Going back returns to root and runs script T there, which is why r is then read from
        // root.
        run(ArrayOps.currentContext(), "<c t='mai' p1='back' url3='T'/>");
        assertEquals("T", root.getText("r"));
        assertTrue(ArrayOps.isSameScreen(root));
        // Port 0 lets the server pick a free port; the reply file is served from this temporary
        // folder.
        java.io.File dir = java.nio.file.Files.createTempDirectory("www").toFile();
        java.nio.file.Files.write(new java.io.File(dir, "reply.xml").toPath(), "<data><v n='m'>posted</v></data>".getBytes());
        com.sun.net.httpserver.HttpServer server = contentserver.ContentServer.start(0, dir);
        // a failed open, or a failing "" script, leaves the screen it came from current and working
        ScriptCommand.cacheBytes("/bad.xml", ArrayOps.textBytes("<screen><s n=''><c t='mai' p1='nosuch'/></s></screen>"));
        // The list action runs T and the ok command runs F, so each can show the screen still
        // answers input after the failed opens.
        ScriptContext from = open("<l n='l' action='T'><v te='a'/></l><cmd n='No' type='ok' go='F'/>");
        // A file the server does not have is expected to fail with kind 2; the screen whose
        // unnamed script runs an unknown command, with kind 3.
        EngineTestSupport.expectKind(2, from, "<c t='mai' p1='open' url1='http://127.0.0.1:"
            + server.getAddress().getPort() + "/missing.xml'/>");
        EngineTestSupport.expectKind(3, from, "<c t='mai' p1='open' url1='/bad.xml'/>");
        // Neither failure pushed a screen: from alone sits above the depth recorded earlier.
        assertEquals(depth + 1, ArrayOps.screenCount());
        assertTrue(ArrayOps.isSameScreen(from));
        ScreenCanvas canvas = (ScreenCanvas) ArrayOps.screen;
        // A FIRE key on the list runs its action script T.
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        assertEquals("T", from.getText("r"));
        // Sends the ok command through the emulator's display access, the route a real command
        // press takes, which runs F.
        org.microemu.MIDletBridge.getMIDletAccess(ArrayOps.midlet).getDisplayAccess()
            .commandAction((Command) from.commands.elementAt(0), canvas);
        assertEquals("F", from.getText("r"));
        run(from, "<c t='mai' p1='back'/>");
        // url4 is posted to the server; the assertion below expects the reply's m as "posted" and
        // post.log in the served folder to hold the body "a=1".
        run(root, "<c t='mai' p1='open' url1='/two.xml' url2='http://127.0.0.1:" + server.getAddress().getPort()
            + "/reply.xml' url4='a=1'/>");
        // Stopped before the check, since the reply has already been merged and post.log written.
        server.stop(0);
        assertEquals("posted a=1", ArrayOps.currentContext().getText("m") + " "
            + new String(java.nio.file.Files.readAllBytes(new java.io.File(dir, "post.log").toPath())));
        // start is expected to leave only one screen on the stack.
        run(ArrayOps.currentContext(), "<c t='mai' p1='start'/>");
        assertEquals(1, ArrayOps.screenCount());
        run(root, "<c t='mai' p1='ws' url1='disabled'/>");
        assertTrue(root.disabled);
        // wait1, sleep 200 and bug together are expected to block for at least 1200 ms.
        long t = System.currentTimeMillis();
        run(root, "<c t='mai' p1='wait1'/>");
        run(root, "<c t='mai' p1='sleep' url1='200'/>");
        run(root, "<c t='mai' p1='bug'/>");
        assertTrue(System.currentTimeMillis() - t >= 1200);
        // pop is expected to empty the stack entirely.
        run(root, "<c t='mai' p1='pop'/>");
        assertEquals(0, ArrayOps.screenCount());
    }

    @Test
    public void conditionsPickTheirScript() {
        ScriptContext ctx = open("<v n='x'>Hello</v><t n='node'>n</t>");
        // Each pair holds the if attributes and the script expected to run. eq is case-sensitive
        // ("Hello" against "hello" gives F) while contains is not ("LL" matches). nlt compares
        // numbers, so 9 < 10 is T, while slt compares text, where "9" sorts after "10". An empty
        // left side counts as below 3.
        String[][] cases = {
            {"p1='eq' url1='a' url2='a'", "T"}, {"p1='eq' var1='x' url2='hello'", "F"},
            {"p1='begins' var1='x' url2='He'", "T"}, {"p1='contains' var1='x' url2='LL'", "T"},
            {"p1='isInt' url1='-12'", "T"}, {"p1='isInt' url1='1.5'", "F"},
            {"p1='nlt' url1='1.5' url2='1.25' p4='2'", "F"}, {"p1='nlt' url1='9' url2='10'", "T"},
            {"p1='slt' url1='9' url2='10'", "F"}, {"p1='nlt' url1='' url2='3'", "T"},
            {"p1='node-exists' url1='node'", "T"}, {"p1='node-exists' url1='zz'", "F"},
            {"p1='isInJar' url1='/nothing.xml'", "F"}};
        for (int i = 0; i < cases.length; i++) {
            // p2 names the script for true and p3 the one for false.
            run(ctx, "<c t='if' " + cases[i][0] + " p2='T' p3='F'/>");
            // The case text is the assertion message, so a failure names its condition.
            assertEquals(cases[i][0], cases[i][1], ctx.getText("r"));
        }
        // An unknown operator, a non-numeric p4 and a non-numeric operand are each expected to
        // throw kind 3; the last one fails even with both branches given.
        EngineTestSupport.expectKind(3, ctx, "<c t='if' p1='like' url1='a' url2='b'/>");
        EngineTestSupport.expectKind(3, ctx, "<c t='if' p1='nlt' url1='a' url2='b' p4='x'/>");
        EngineTestSupport.expectKind(3, ctx, "<c t='if' p1='nlt' url1='1' url2='b+' p2='T' p3='F'/>");
    }

    @Test
    public void textAndVariableCommands() {
        // s has 13 characters; inc appends the current i to acc.
        ScriptContext ctx = open("<v n='s'>one two three</v><s n='inc'><c t='pie' p1='cat' var1='acc' var2='i' p2='acc'/></s>");
        java.util.Calendar midnight = java.util.Calendar.getInstance();
        // Month 1 is February in Calendar; the time is 00:31 local, which formats as "12:31 AM 24"
        // because hh gives 12 and kk gives 24 for the midnight hour.
        midnight.set(2009, 1, 13, 0, 31);
        String[] commands = {
            "<c t='pie' p1='set' url1='a' url2='x'/>", "<c t='pie' p1='get' url1='a' url2='b'/>",
            "<c t='pie' p1='subphrase' url1='sub' var2='s' url3='2'/>",
            "<c t='pie' p1='todate' url1='0' p2='d' p3='yyyy-MM-dd'/>",
            "<c t='pie' p1='dotimes' url1='3' url2='inc' url3='i'/>", "<c t='pie' p1='dotimes' url1='2' url2='inc'/>",
            "<c t='pie' p1='exec' url1='T'/>",
            "<c t='pie' p1='encode-for-url' url1='enc' url2='a b&amp;\u00e9'/>",
            "<c t='str' p1='substring' var1='s' url2='4' url3='7' url4='str'/>",
            "<c t='str' p1='indexOf' var1='s' url2='t' url3='5' url4='idx'/>",
            "<c t='str' p1='length' var1='s' url2='len'/>",
            "<c t='str' p1='replace' url1='aXbXcX' url2='rr' url3='X' url4='-' url5='right' url6='2'/>",
            "<c t='str' p1='replace' url1='aXbXcX' url2='rl' url3='X' url4='-' url6='2'/>",
            "<c t='str' p1='upcase' var1='a' url2='up'/>", "<c t='str' p1='downcase' url1='AB' url2='down'/>",
            "<c t='mat' p1='m' p2='(len+b2)/4' p3='2'/>", "<c t='mat' p1='z' p2='1/0' p3='2'/>", "<c t='pie' p1='echo'/>",
            "<c t='pie' p1='todate' url1='" + midnight.getTime().getTime() + "' p2='h' p3='hh:mm a kk'/>"};
        // Read by the mat expression: (13 + 0.5) / 4 = 3.375, kept to 2 places as 3.38.
        ctx.setVar("b2", "0.5");
        for (int i = 0; i < commands.length; i++) {
            run(ctx, commands[i]);
        }
        // Name and value pairs. The dotimes runs give "01222": the first counts i through 0, 1, 2,
        // and the second, lacking url3, appends the leftover 2 twice. indexOf finds the t of
        // "three" at 8, and replacing from the right turns only the last two X into dashes.
        String[] expected = {"b", "x", "sub", "one two", "str", "two", "idx", "8", "len", "13", "acc", "01222",
            "r", "T", "enc", "a%20b%26%C3%A9", "rr", "aXb-c-", "rl", "a-b-cX", "up", "X", "down", "ab", "m", "3.38",
            "z", "", "h", "12:31 AM 24"};
        for (int i = 0; i < expected.length; i += 2) {
            assertEquals(expected[i], expected[i + 1], ctx.getText(expected[i]));
        }
        // The date for time 0 depends on the time zone, so only its 10-character length is
        // checked.
        assertEquals(10, ctx.getText("d").length());
        run(ctx, "<c t='pie' p1='now' url1='now'/>");
        // #time is read after now is set, so it can be no smaller.
        assertTrue(Long.parseLong(ctx.getText("now")) - ((Long) ctx.getVar("#time")).longValue() <= 0);
        assertEquals("" + ArrayOps.version(), "" + ctx.getVar("#version"));
        assertEquals(2, ctx.getText("#microedition.locale").length());
        // #$lang in a name is replaced by the lang setting, so "#$lang.title" resolves to
        // "#de.title".
        ScriptCommand.settings.put("lang", "de");
        ctx.setVar("#de.title", "Titel");
        assertEquals("Titel", ctx.getText("#$lang.title"));
        run(ctx, "<c t='jad' p1='get' url1='MIDlet-Vendor' p2='vendor'/>");
        // A missing property takes the url2 default; a missing MIDlet-Vendor is expected to give
        // "".
        run(ctx, "<c t='jad' p1='get' url1='No-Such' url2='none' p2='dflt'/>");
        String vendor = ArrayOps.midlet.getAppProperty("MIDlet-Vendor");
        assertEquals((vendor == null ? "" : vendor) + " none", ctx.getText("vendor") + " " + ctx.getText("dflt"));
    }

    @Test
    public void listCommandsAndKeys() {
        // A single item with an icon, added to the list below.
        ScriptCommand.cacheBytes("/item.xml", ArrayOps.textBytes("<v src='/img/deficon.png'/>"));
        ScriptContext ctx = open("<l n='l' pre='i' action='T'><v te='a' va='1'/><v n='second' te='b' va='2'/></l><v n='extra' te='e' va='7'/>"
            + "<l n='m' multi='true'><v te='x' va='9'/><v te='y' va='8'/></l><v n='title'>T</v>"
            + "<s n='each'><c t='pie' p1='cat' var1='acc' var2='val' p2='acc'/></s>");
        // After adding, the list holds three items and item 0 is c with value 3 and no src.
        run(ctx, "<c t='lst' p1='add' url1='l' url2='c' url3='3' p2='1'/>");
        run(ctx, "<c t='lst' p1='size' url1='l' url2='n'/>");
        run(ctx, "<c t='lst' p1='get' url1='l' url2='0' url3='te' url4='va' url5='src'/>");
        assertEquals("3 c 3 ", ctx.getText("n") + " " + ctx.getText("te") + " " + ctx.getText("va") + " " + ctx.getText("src"));
        run(ctx, "<c t='lst' p1='del' url1='l' url2='i0'/>");
        // {title} in the text is replaced by the variable title, giving "new T".
        run(ctx, "<c t='ui' p1='add' url1='/item.xml' url2='l' url3='i1' te='new {title}' va='5'/>");
        run(ctx, "<c t='lst' p1='moda' url1='l' p2='each' p3='val'/>");
        run(ctx, "<c t='lst' p1='smoda' url1='l' p2='each' p3='val'/>");
        // moda and smoda together are expected to append item values to acc as "215512".
        assertEquals("215512", ctx.getText("acc"));
        // FIRE with position -1 acts on the focused item, setting l.value and l.text and running
        // the list action T.
        ArrayOps.fire(ctx.getRoot(), -1, Canvas.FIRE);
        assertEquals("1 a T", ctx.getText("l.value") + " " + ctx.getText("l.text") + " " + ctx.getText("r"));
        run(ctx, "<c t='pie' p1='sel' url1='second'/>");
        run(ctx, "<c t='pie' p1='fire'/>");
        assertEquals("2", ctx.getText("l.value"));
        run(ctx, "<c t='ui' p1='del' url1='second'/>");
        run(ctx, "<c t='ui' p1='add' url1='extra' url2='l'/>");
        assertEquals("new T,a,e", ArrayOps.textAt((Object[]) ctx.getVar("l"), 0) + "," + ArrayOps.textAt((Object[]) ctx.getVar("l"), 1)
            + "," + ArrayOps.textAt((Object[]) ctx.getVar("l"), 2));
        // In the multi-select list m, item 1 is focused and fired, marking y.
        Object[] multi = (Object[]) ctx.getVar("m");
        ArrayOps.setPos(multi, 1);
        ArrayOps.fire(multi, -1, Canvas.FIRE);
        // acc is cleared so only modd's output is checked.
        ctx.setVar("acc", "");
        run(ctx, "<c t='lst' p1='modd' url1='m' p2='each' p3='val'/>");
        // modd is expected to visit only the marked item, value 8, and remove it, leaving one
        // item.
        assertEquals("8 1", ctx.getText("acc") + " " + ArrayOps.size(multi));
        run(ctx, "<c t='pie' p1='wrap'/>");
        run(ctx, "<c t='lst' p1='wrap' url1='m'/>");
        run(ctx, "<c t='ca' p1='store' url1='/out.xml'/>");
        // The stored file is expected to hold the title variable and list m with its one remaining
        // item x.
        String out = new String(ScriptCommand.loadBytes("/out.xml", false, null));
        assertTrue(out, out.indexOf("<v n=\"title\">T</v>") > 0
            && out.indexOf("<data form=\"\"><l n=\"m\" pre=\"\" count=\"1\"><v te=\"x\" va=\"9\"/></l></data>") > 0);
        // Attributes are read as name and value pairs: style 2, font 1, border 3.
        run(ctx, "<c t='ui' p1='set-style' url1='m' url2='style' url3='2' url4='font' url5='1' url6='border' url7='3'/>");
        assertEquals(ArrayOps.packStyle(2, 1, 3), ArrayOps.styleBits(multi));
        // A non-numeric style value is expected to throw kind 3, and size on a variable that is
        // not a list, kind 5.
        EngineTestSupport.expectKind(3, ctx, "<c t='ui' p1='set-style' url1='m' url2='font' url3='big'/>");
        EngineTestSupport.expectKind(5, ctx, "<c t='lst' p1='size' url1='title' url2='n'/>");
        run(ctx, "<c t='ui' p1='del' url1='m'/>");
        // deleting the focused item focuses the next one; an icon at a jar path is drawn at its height
        ctx = open("<l n='g'><v te='Alpha'/><v te='Beta'/><v n='gamma' te='Gamma'/><v te='Delta'/><v src='/img/deficon.png'/></l>");
        Object[] list = (Object[]) ctx.getVar("g");
        // Focuses gamma at index 2 before it is deleted.
        ArrayOps.setPos(list, 2);
        run(ctx, "<c t='ui' p1='del' url1='gamma'/>");
        assertEquals("Delta", ArrayOps.textAt(list, ArrayOps.state(list)[1]));
        // With gamma gone, index 3 is the icon item, expected to be 16 + 4 high.
        assertEquals(16 + 4, ArrayOps.itemHeight((Object[]) ArrayOps.listOf(list).elementAt(3)));
        // an item without a value is wrapped with an empty one
        run(ctx, "<c t='lst' p1='wrap' url1='g'/>");
        run(ctx, "<c t='ca' p1='store' url1='/g.xml'/>");
        assertTrue(new String(ScriptCommand.loadBytes("/g.xml", false, null)).indexOf("<v te=\"Alpha\" va=\"\"/>") > 0);
    }
}
