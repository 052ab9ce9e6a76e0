package com.jalnenix.egeng.vmlayer;

import com.sonyericsson.ams.ApplicationManager;

import javax.microedition.content.Registry;

/**
 * The content handler that MidletSuite.launchMidlet registers and invokes: it takes the invocation's
 * arguments (suite name, vendor, MIDlet class) and asks the application manager to start that MIDlet.
 */
public class GameStarter implements Runnable {

    public void run() {
        try {
            String[] args = Registry.getServer(getClass().getName()).getRequest(false).getArgs();
            ApplicationManager.getApplicationManager().launch(args[0], args[1], args[2]);
        } catch (Exception e) {
            // Reaches the invoker, which reports it as a MidletSuiteException.
            throw new IllegalStateException(e.getMessage());
        }
    }
}
