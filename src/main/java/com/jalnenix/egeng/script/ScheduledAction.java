package com.jalnenix.egeng.script;

/** SKELETON */
class ScheduledAction {
    int flags;
    ScheduledAction(ScriptContext ctx, String script) { }
    void setInterval(int delay, int period) { }
}
