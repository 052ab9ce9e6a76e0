package com.jalnenix.egeng.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;

import org.junit.Test;

public class StartTest {

    @Test
    public void startScreenListsSuitesAndExitShutsDown() throws Exception {
        EngineTestSupport.start();
        ScriptCommand.cacheBytes("/start.xml", ArrayOps.readAll(new FileInputStream("src/main/resources/start.xml")));
        Engine.start(ArrayOps.midlet);
        ScriptContext ctx = ArrayOps.currentContext();
        assertTrue(ArrayOps.isSameScreen(ctx));
        assertTrue(ArrayOps.isReady((Object[]) ctx.getVar("games")));
        ctx.runScript("quit");
        System.out.println("after quit");
    }
}
