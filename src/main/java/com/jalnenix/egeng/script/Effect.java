package com.jalnenix.egeng.script;

/** SKELETON */
class Effect extends ScheduledAction {
    Effect(int flags, Object[] node) { super(null, null); }
    void setTiming(int duration, int steps) { }
    void setDelay(int delay) { }
    void setCallback(ScriptContext ctx, String script) { }
}
