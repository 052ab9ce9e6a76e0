package com.jalnenix.egeng.script;

import javax.microedition.io.HttpConnection;

/** SKELETON */
final class ConnectionWatchdog extends ScheduledAction {
    ConnectionWatchdog(HttpConnection con) { super(null, null); }
    void setTimeout(int delay, int period) { }
}
