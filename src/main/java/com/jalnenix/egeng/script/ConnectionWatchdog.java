package com.jalnenix.egeng.script;

import javax.microedition.io.HttpConnection;

/**
 * Closes a connection whose response is late: the Scheduler runs it once the timeout has passed,
 * which makes the wait for the response fail.
 */
final class ConnectionWatchdog extends ScheduledAction {

    private final HttpConnection con;

    ConnectionWatchdog(HttpConnection con) {
        super(null, null);
        this.con = con;
    }

    /** Closes the connection once delay ms have passed; its first run ends the watchdog. */
    void setTimeout(int delay, int period) {
        setInterval(delay, period);
    }

    public void run() {
        cancel();
        ArrayOps.closeConnection(con);
    }
}
