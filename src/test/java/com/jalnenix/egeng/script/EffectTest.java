/*
 * Drives the engine's screen effects, popups, soft keys, scheduler and fixed-point math through
 * the same commands scripts use. Results are checked by painting the canvas into an image and
 * comparing pixel arrays. Each test opens a fresh screen through open, so its counter n starts at
 * 0. The callback script cb adds one to n, and scripts a and b set r to A or B, so the tests can
 * count callbacks and see which command ran. The emulator is booted once for the class, and the
 * canvas it shows is kept for snapshots.
 */
package com.jalnenix.egeng.script;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class EffectTest {

    /**
     * The engine's one screen, set once in boot and shared by every test; snapshots and key
     * presses all go to it.
     */
    private static ScreenCanvas canvas;

    @BeforeClass
    public static void boot() throws Exception {
        EngineTestSupport.start();
        canvas = (ScreenCanvas) ArrayOps.screen;
    }

    /**
     * Each call builds a new screen document under a new name, so n, r and any effect start over;
     * body is appended after the shared elements.
     */
    private static ScriptContext open(String body) {
        return EngineTestSupport.open("<screen><v n='n'>0</v><t n='txt'>Some text to move</t><l n='lst'>"
            + "<v te='One'/><v te='Two'/></l><popup n='pop'><v te='A' va='a'/><v te='B' va='b'/></popup>"
            + "<s n='cb'><c t='mat' p1='n' p2='n+1'/></s><s n='a'><c t='pie' p1='set' url1='r' url2='A'/></s>"
            + "<s n='b'><c t='pie' p1='set' url1='r' url2='B'/></s>" + body + "</screen>");
    }

    /**
     * command is the attribute list of one c element, such as "t='mai' p1='show'"; the result is
     * whatever the command returns, an Effect for effect commands and null for show.
     */
    private static Object run(ScriptContext ctx, String command) {
        return EngineTestSupport.run(ctx, "<c " + command + "/>");
    }

    /** The canvas painted on the event thread, where the emulator paints it too, so never at the same time. */
    private static int[] shot() throws InterruptedException {
        final int[] px = new int[canvas.getWidth() * canvas.getHeight()];
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(ArrayOps.midlet).callSerially(new Runnable() {
            public void run() {
                Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
                canvas.paint(image.getGraphics());
                image.getRGB(px, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
                done.countDown();
            }
        });
        // Blocks until the event thread has filled px; without the wait the array could be
        // returned before anything is painted.
        done.await();
        return px;
    }

    /** Runs the effect's remaining steps at once. */
    private static void finish(Effect e) {
        while (e.step < e.steps) {
            e.run();
        }
    }

    @Test
    public void everyEffectInAndOutOnTextAndList() throws Exception {
        ScriptContext ctx = open("");
        // kinds and types pair up by index, so each kind runs once as In (even i) and once as Out
        // (odd i) with its own direction letters, 18 runs in all.
        String[] kinds = {"fade", "zoom", "slide", "bounce", "page", "page3d", "door", "butterfly", "roof"};
        String[] types = {"", "l", "r", "", "lr", "u", "rf", "a", "db"};
        for (int n = 0; n < 2; n++) {
            String name = n == 0 ? "txt" : "lst";
            Object[] node = (Object[]) ctx.getVar(name);
            int[] plain = shot();
            // The 60 s delay in p4 puts every timed step far beyond the test, so only the test
            // moves the effect on; finishing the hide leaves the node hidden for the In effects
            // that follow.
            Effect hide = (Effect) run(ctx, "t='mai' p1='hide' url1='" + name + "' p4='60000' callback='cb'");
            int[] hidden = shot();
            assertFalse(Arrays.equals(plain, hidden));
            finish(hide);
            for (int i = 0; i < 18; i++) {
                long before = System.currentTimeMillis();
                // p2 spreads 400 ms over the 4 steps in p3, so one step comes every 100 ms.
                Effect e = (Effect) run(ctx, "t='mai' p1='" + kinds[i / 2] + (i % 2 == 0 ? "In" : "Out") + "' url1='"
                    + name + "' type='" + types[i / 2] + "' p2='400' p3='4' p4='60000' callback='cb'");
                assertSame(e, node[ArrayOps.EFFECT]);
                // the first of the 4 steps comes a step (100 ms) after the delay
                assertTrue(e.next >= before + 60100);
                // Before its first step an In effect still shows the hidden picture and an Out
                // effect the plain one.
                assertTrue(Arrays.equals(i % 2 == 0 ? hidden : plain, shot()));
                // Jumping to step 2 of 4 must give a picture that matches neither end, which shows
                // the effect draws something in between.
                e.step = 2;
                int[] half = shot();
                assertFalse(kinds[i / 2], Arrays.equals(plain, half) || Arrays.equals(hidden, half));
                finish(e);
                assertTrue(Arrays.equals(i % 2 == 0 ? plain : hidden, shot()));
            }
            // show with no effect answers null, clears the node's effect slot and brings back the
            // plain picture.
            assertNull(run(ctx, "t='mai' p1='show' url1='" + name + "'"));
            assertNull(node[ArrayOps.EFFECT]);
            assertTrue(Arrays.equals(plain, shot()));
        }
        // Each node runs cb once for the hide and once for each of the 18 effects, and show has no
        // callback, so 2 × 19 = 38.
        assertEquals("38", ctx.getText("n"));
    }

    @Test
    public void popupsOpenChooseRunBoundKeysAndClose() throws Exception {
        ScriptContext ctx = open("");
        int[] plain = shot();
        // An empty popup name opens nothing and answers null.
        assertNull(run(ctx, "t='mai' p1='openPopup' url1=''"));
        assertNull(canvas.popup);
        run(ctx, "t='mai' p1='openPopup' url1='pop'");
        int[] middle = shot();
        assertFalse(Arrays.equals(plain, middle));
        // DOWN moves from the first item to the second and FIRE chooses it, which closes the popup
        // and leaves B in r.
        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        assertEquals("B", ctx.getText("r"));
        assertNull(canvas.popup);
        // This popup also binds soft1 to the label Yes and script a, and soft2 to No and cb, so
        // its picture differs from the plain popup's.
        run(ctx, "t='mai' p1='openPopup' n='soft1' url1='pop' url4='soft1' url5='Yes' url6='a' url7='soft2' url8='No' url9='cb'");
        assertFalse(Arrays.equals(middle, shot()));
        ctx.setVar("r", "");
        // r is cleared first so that A can only come from a; the two soft-key presses run a and
        // cb, giving r A and n 1.
        canvas.keyPressed(-6);
        canvas.keyPressed(-7);
        assertEquals("A", ctx.getText("r"));
        assertEquals("1", ctx.getText("n"));
        run(ctx, "t='mai' p1='closePopup'");
        assertNull(canvas.popup);
        assertTrue(Arrays.equals(plain, shot()));
    }

    @Test
    public void softKeysOnAndOff() throws Exception {
        // Runs once with soft keys off (on is 0) and once with them on; each round opens its own
        // screen, so n and r start over.
        for (int on = 0; on < 2; on++) {
            ArrayOps.engine.softKeys = new EngineSettings(on == 1);
            ScriptContext ctx = open("<cmd n='Go' type='screen' go='cb'/><cmd n='Exit' type='exit' go='b'/>");
            Command go = (Command) ctx.commands.elementAt(0);
            // with soft keys on, the canvas runs Go from its soft key and the native listener does not
            ScriptCommand.newStateListener(ctx).commandAction(go, canvas);
            // the device gives the left soft key to the native Exit, so Go is on the right one
            if (on == 1) {
                canvas.keyPressed(-6);
                canvas.keyPressed(-7);
            }
            // Here soft2 gets Yes and a, and soft1 gets No and b, the reverse of the popup test.
            run(ctx, "t='mai' p1='openPopup' url1='pop' url4='soft2' url5='Yes' url6='a' url7='soft1' url8='No' url9='b'");
            if (on == 1) {
                // With soft keys on, -7 runs a, and r still reading A afterwards shows that -6 did
                // not run b.
                canvas.keyPressed(-7);
                canvas.keyPressed(-6);
                int[] px = shot();
                int w = canvas.getWidth();
                // Every pixel in the left half of the soft-key bar must be 0xDDDDDD, so nothing is
                // drawn there for the left key.
                for (int i = (canvas.getHeight() - canvas.softKeyHeight()) * w; i < px.length; i++) {
                    assertTrue(i % w >= w / 2 || (px[i] & 0xFFFFFF) == 0xDDDDDD);
                }
            } else {
                Object[] pop = (Object[]) ctx.getVar("pop");
                // Without soft keys, commands arrive through the popup's listener: commands[1]
                // runs a, and Go handed to the same listener still runs cb.
                ScriptCommand.newArrayListener(pop).commandAction(((PopupMenu) pop[4]).commands[1], canvas);
                ScriptCommand.newArrayListener(pop).commandAction(go, canvas);
            }
            assertEquals("A", ctx.getText("r"));
            // With soft keys on, only the right soft key ran cb, so n is 1; with them off, the
            // native listener ran Go and then the popup listener ran it again, so n is 2.
            assertEquals(on == 1 ? "1" : "2", ctx.getText("n"));
            run(ctx, "t='mai' p1='closePopup'");
        }
        // Puts soft keys back off so later tests see the setting the loop started with.
        ArrayOps.engine.softKeys = new EngineSettings(false);
    }

    @Test
    public void schedOnceRepeatingAndBadArguments() throws Exception {
        ScriptContext ctx = open("");
        // Delay 0 and period 0 run cb once; the loop polls every 20 ms, for up to 10 s, until n is
        // 1.
        run(ctx, "t='sched' url1='cb' url2='0' url3='0'");
        for (int i = 0; i < 500 && !"1".equals(ctx.getText("n")); i++) {
            Thread.sleep(20);
        }
        // A 20 ms period repeats cb until n reaches at least 4 or 10 s pass.
        run(ctx, "t='sched' url1='cb' url2='0' url3='20'");
        for (int i = 0; i < 500 && Integer.parseInt(ctx.getText("n")) < 4; i++) {
            Thread.sleep(20);
        }
        Scheduler.stop();
        int n = Integer.parseInt(ctx.getText("n"));
        Thread.sleep(100);
        // a run that had begun before the stop may still end; none comes after it
        assertTrue(Integer.parseInt(ctx.getText("n")) <= n + 1);
        assertTrue(n >= 4);
        try {
            // A delay that is not a number fails with an error of kind 1.
            run(ctx, "t='sched' url1='cb' url2='soon' url3='0'");
            fail();
        } catch (ScriptCommand e) {
            assertEquals(1, e.getKind());
        }
    }

    @Test
    public void fixedMathRules() {
        // Angles run 2048 to a turn (cos(100) equals cos(2148)), so 512 is a quarter turn and 256
        // an eighth; results are 16.16 fixed point, with 0x10000 standing for 1.
        assertEquals(0x10000, FixedMath.cos(0));
        assertEquals(0x10000, FixedMath.sin(512));
        assertEquals(FixedMath.cos(-512), FixedMath.sin(0));
        assertEquals(FixedMath.cos(100), FixedMath.cos(100 + 2048));
        assertEquals(0x10000, FixedMath.tan(256));
        // the table holds no exact zero: the quarter turn's cosine is -1, and tan's 64-bit quotient
        // -2^32 wraps to 0 instead of dividing by zero
        assertEquals(-1, FixedMath.cos(512));
        assertEquals(0, FixedMath.tan(512));
        // sqrt works on the same scale: 0x40000 is 4 and 0x20000 is 2.
        assertEquals(0x20000, FixedMath.sqrt(0x40000));
        try {
            FixedMath.sqrt(-1);
            fail();
        } catch (ArithmeticException e) {
            // negative
        }
    }
}
