/*
 * Checks the media, video, SMS and phone commands against the emulator. boot caches three small
 * media files in memory and opens a screen whose variable r holds "?". run adds p2='r' so that
 * each command's answer lands in r, and "?" left there means nothing was answered. printed also
 * captures what a command writes to standard output.
 */
package com.jalnenix.egeng.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class PhoneApiTest {

    private static ScriptContext ctx;

    @BeforeClass
    public static void boot() throws Exception {
        EngineTestSupport.start();
        // The wav entry is the header copied over the front of 144 zero bytes; the 3gp entry below
        // holds the header bytes alone.
        byte[] wav = new byte[144];
        byte[] head = "RIFF\210\0\0\0WAVEfmt \20\0\0\0\1\0\1\0@\37\0\0@\37\0\0\1\0\10\0datad\0\0\0".getBytes("ISO-8859-1");
        System.arraycopy(head, 0, wav, 0, head.length);
        ScriptCommand.cacheBytes("/a.wav", wav);
        ScriptCommand.cacheBytes("/a.mid", "MThd\0\0\0\6\0\0\0\1\0`MTrk\0\0\0\4\0\377/\0".getBytes("ISO-8859-1"));
        ScriptCommand.cacheBytes("/a.3gp", head);
        ctx = EngineTestSupport.open("<screen><v n='r'>?</v></screen>");
    }

    /** Runs a command whose answer goes to r and returns the answer. */
    private static String run(String command) {
        // Every "/>" in the text gets the extra attribute, so a command must be one empty element.
        EngineTestSupport.run(ctx, command.replace("/>", " p2='r'/>"));
        return ctx.getText("r");
    }

    /** Runs a command and returns what it printed. */
    private static String printed(String command) {
        PrintStream out = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // While the command runs its output goes to the buffer, and its answer in r must be empty;
        // System.out is restored in finally even when that assertion fails.
        System.setOut(new PrintStream(b, true));
        try {
            assertEquals("", run(command));
        } finally {
            System.setOut(out);
        }
        return b.toString();
    }

    @Test
    public void mediaPlaysWavAndMidiAndStops() {
        // Without a sound line the wav's player fails, and its error is the answer.
        assertNotEquals("?", run("<c t='mma' p1='start' url1='/a.wav'/>"));
        assertEquals("", run("<c t='mma' p1='start' url1='/a.mid'/>"));
        assertEquals("", run("<c t='mma' p1='stop'/>"));
        // The emulator has no player for other types.
        assertTrue(run("<c t='mma' p1='start' url1='/a.mid' url2='audio/x-none'/>").startsWith("java.lang."));
        try {
            // pause fails with an error of kind 3 instead of answering in r.
            run("<c t='mma' p1='pause'/>");
            fail();
        } catch (ScriptCommand e) {
            assertEquals(3, e.getKind());
        }
    }

    @Test
    public void videoNeedsAPlayerWithVideoControl() {
        // Failures come back as text in r: the 3gp entry fails at realize and the MIDI player has
        // no VideoControl; indexOf > 0 also requires the word not to start the text.
        assertTrue(run("<c t='mmav' p1='start' url1='/a.3gp'/>").indexOf("realize") > 0);
        assertTrue(run("<c t='mmav' p1='start' url1='/a.mid'/>").indexOf("VideoControl") > 0);
        assertEquals("", run("<c t='mmav' p1='stop'/>"));
    }

    @Test
    public void smsSendsEachPartAndReportsBadNumbers() {
        assertEquals("SMS to sms://+123: hi\n", printed("<c t='wma' p1='sms' url1='+123' url2='hi'/>"));
        // smsm sends url3 parts, appending " i/3" to the text of each.
        assertEquals("SMS to sms://5: a 1/3\nSMS to sms://5: a 2/3\nSMS to sms://5: a 3/3\n",
            printed("<c t='wma' p1='smsm' url1='5' url2='a' url3='3'/>"));
        // A bad number is not thrown but answered as the exception's text.
        assertEquals("java.lang.IllegalArgumentException: Invalid number in sms://5x",
            run("<c t='wma' p1='smsm' url1='5x' url2='a' url3='3'/>"));
    }

    @Test
    public void callsAndRequestsGoToTheEmulator() {
        assertEquals("", run("<c t='m20' p1='tel' url1='123'/>"));
        assertEquals("", run("<c t='m20' p1='req' url1='http://localhost/x.jad'/>"));
    }
}
