/*
 * Boots the engine from the shipped start.xml and checks that its screen is current and that its
 * games variable is a list. It then stores a file, runs the quit script and expects the file to be
 * gone from the store afterwards.
 */
package com.jalnenix.egeng.script;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;

import org.junit.Test;

public class StartTest {

    @Test
    public void startScreenListsSuitesAndExitShutsDown() throws Exception {
        EngineTestSupport.start();
        // Read from the source resources into the cache, so Engine.start finds start.xml by path.
        ScriptCommand.cacheBytes("/start.xml", ArrayOps.readAll(new FileInputStream("src/main/resources/start.xml")));
        Engine.start(ArrayOps.midlet);
        ScriptContext ctx = ArrayOps.currentContext();
        assertTrue(ArrayOps.isSameScreen(ctx));
        assertTrue(ArrayOps.isList((Object[]) ctx.getVar("games")));
        EngineTestSupport.run(ctx, "<c t='pie' p1='set' url1='x' url2='y'/>");
        EngineTestSupport.run(ctx, "<c t='ca' p1='store' url1='/kept.txt'/>");
        assertNotNull(ScriptCommand.readFromStore("/kept.txt"));
        ctx.runScript("quit");
        assertNull(ScriptCommand.readFromStore("/kept.txt"));
    }
}
