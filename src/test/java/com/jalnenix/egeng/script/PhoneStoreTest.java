/*
 * Exercises the phone store through "sp" commands and a screen's "@" and "#" variables. Before
 * each test fresh closes the store, deletes the "phone" record store and opens an empty screen, so
 * every test starts with no saved values, prices or messages. Closing the store in the middle of a
 * test and reading again shows what reached the record store.
 */
package com.jalnenix.egeng.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;

/** The phone store through "sp" commands, "@" values and the Message/price/suite properties. */
public class PhoneStoreTest {

    private ScriptContext ctx;

    @Before
    public void fresh() throws Exception {
        EngineTestSupport.start();
        // MIDP refuses to delete a record store that is still open, so the store is closed first.
        PhoneStore.close();
        // listRecordStores answers null when the suite has no stores; it is called once for the
        // check and again for the loop.
        if (RecordStore.listRecordStores() != null) {
            for (String s : RecordStore.listRecordStores()) {
                if (s.equals("phone")) {
                    RecordStore.deleteRecordStore(s);
                }
            }
        }
        ctx = EngineTestSupport.open("<screen/>");
    }

    private void sp(String args) {
        EngineTestSupport.run(ctx, "<c t='sp' " + args + "/>");
    }

    private String get(String name) {
        return ctx.getText(name);
    }

    @Test
    public void pricesAndModes() {
        // url1 is the price slot, url2 the price text and url3 the mode.
        sp("p1='price' url1='2' url2='0.99 EUR' url3='std'");
        // Without url2 only slot 3's mode is set to gold; the next call sets the price and keeps
        // that mode, as the mode lookup below shows.
        sp("p1='price' url1='3' url3='gold'");
        sp("p1='price' url1='3' url2='1.99 EUR'");
        assertEquals("0.99 EUR", get("#price2"));
        assertEquals("1.99 EUR", get("#price3"));
        assertEquals("", get("#price4"));
        // mode finds the slot whose price text equals url1 and writes its mode to m; a price no
        // slot holds gives "".
        sp("p1='mode' url1='1.99 EUR' url2='m'");
        assertEquals("gold", get("m"));
        sp("p1='mode' url1='5 EUR' url2='m'");
        assertEquals("", get("m"));
    }

    @Test
    public void valuesAreKeptAcrossARestart() throws Exception {
        // Keys read @type.number.name, with i for integers, s for text and b for booleans.
        ctx.setVar("@i.3.x", "42");
        ctx.setVar("@s.3.x", "hi");
        ctx.setVar("@b.7.x", "a|b");
        ctx.setVar("@i.5.x", "zz");
        // Closing drops what is held in memory, so the reads below come back from the record
        // store.
        PhoneStore.close();
        assertEquals("42", get("@i.3.x"));
        assertEquals("hi", get("@s.3.x"));
        // Any text written to a b key reads back true and an unset one false; "zz" written to an i
        // key reads back 0.
        assertEquals("true", get("@b.7.x"));
        assertEquals("false", get("@b.8.x"));
        assertEquals("0", get("@i.5.x"));
        assertEquals("", get("@s.9.x"));
        // A key with a part missing, an unknown type letter or a non-numeric number reads as "".
        for (String k : new String[] {"@i.x", "@i.3", "@q.3.x", "@s.a.x"}) {
            assertEquals(k, "", get(k));
        }
    }

    @Test
    public void messagesNewestFirstSavedMarkedAndDeleted() throws Exception {
        ctx.setVar("@b.7.x", "not|listed");
        // Slot 54 of the b values takes messages, while slot 7 lists nothing; "sender|text" gives
        // both parts.
        ctx.setVar("@b.54.x", "+4670|Hello");
        assertEquals("+4670", get("#Message.0.sender"));
        // Text without a bar gives a message with no sender, and the newer message comes first,
        // moving Hello to index 1.
        ctx.setVar("@b.54.x", "Bye");
        assertEquals("2", get("#Message.size"));
        assertEquals("Bye", get("#Message.0.text"));
        assertEquals("", get("#Message.0.sender"));
        assertEquals("Hello", get("#Message.1.text"));
        assertEquals("true", get("#Message.1.new"));
        Integer k = (Integer) ctx.getVar("#Message.1.key");
        // #tpoa followed by a message key gives that message's sender; an unknown key gives "".
        assertEquals("+4670", get("#tpoa" + k));
        assertEquals("", get("#tpoa99"));
        // url1 names the variable that holds the key; url2 "no" clears the saved mark and no url2
        // sets it.
        sp("p1='save' url1='#Message.1.key' url2='no'");
        assertFalse(((StoreMessage) PhoneStore.messages().get(k)).saved);
        sp("p1='save' url1='#Message.1.key'");
        assertTrue(((StoreMessage) PhoneStore.messages().get(k)).saved);
        sp("p1='notnew' url1='#Message.1.key'");
        assertEquals("false", get("#Message.1.new"));
        // The cleared new mark survives rebuilding the message list.
        ScriptCommand.refreshMessages();
        assertEquals("false", get("#Message.1.new"));
        sp("p1='deleteMsg' url1='#Message.0.key'");
        assertEquals("1", get("#Message.size"));
        assertEquals("Hello", get("#Message.0.text"));
        // After deleting index 0 only one message is left, so index 1 does not exist at all and
        // reads as null, not "".
        assertEquals(null, ctx.getVar("#Message.1.text"));
    }

    @Test
    public void suitesShowTheirPaymentMode() throws Exception {
        // A temporary application folder with three suites whose descriptors carry game ids 7, 8
        // and none.
        File ams = Files.createTempDirectory("ams").toFile();
        String old = System.setProperty("ams.folder", ams.getPath());
        String[] ids = {"EGE-GameID: 7", "EGE-GameID: 8", ""};
        for (int i = 0; i < 3; i++) {
            new File(ams, "g" + i + ".jar").createNewFile();
            Files.write(new File(ams, "g" + i + ".jad").toPath(),
                ("MIDlet-Name: G" + i + "\nMIDlet-Vendor: V\nMIDlet-1: G, , a.M\n" + ids[i]).getBytes());
        }
        try {
            sp("p1='ps' url1='7' url2='full'");
            assertEquals("unknown", get("#MidletSuite.0.pmode"));
            ctx.setVar("@i.12.x", "5");
            sp("p1='ps' url1='7' url2='full'");
            // Game 7 shows the mode given to ps only while @i.12.x holds 5; game 8 stays unknown,
            // and a suite with no id shows external.
            assertEquals("full", get("#MidletSuite.0.pmode"));
            assertEquals("unknown", get("#MidletSuite.1.pmode"));
            assertEquals("external", get("#MidletSuite.2.pmode"));
            ctx.setVar("@i.12.x", "6");
            ScriptCommand.refreshSuites();
            assertEquals("unknown", get("#MidletSuite.0.pmode"));
        } finally {
            // setProperty rejects null, so an unset property is put back as "ams".
            System.setProperty("ams.folder", old == null ? "ams" : old);
        }
    }

    @Test
    public void writeCacheWritesTheStoreAndUnknownCommandsAreIgnored() throws Exception {
        ctx.setVar("@s.1.x", "v");
        // write_cache writes the one value set above as the store's single record.
        sp("p1='write_cache'");
        RecordStore rs = RecordStore.openRecordStore("phone", false);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
        // An unknown sub-command, a non-numeric price slot and a missing message key are each
        // passed over with no error and no change.
        sp("p1='nosuch' url1='1'");
        sp("p1='price' url1='x' url2='1'");
        sp("p1='notnew' url1='#Message.9.key'");
        assertEquals("v", get("@s.1.x"));
        assertEquals("", get("#pricex"));
    }
}
