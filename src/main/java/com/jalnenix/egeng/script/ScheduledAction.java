package com.jalnenix.egeng.script;

/**
 * A script of a screen run by the Scheduler after a delay, once or every period.
 */
class ScheduledAction {

    /** Flag bits given by the script; effects keep their direction and kind bits here. */
    int flags;
    int delay;
    int period;
    /** When the Scheduler runs it next. */
    long next;
    ScriptContext ctx;
    String script;

    ScheduledAction(ScriptContext ctx, String script) {
        this.ctx = ctx;
        this.script = script;
    }

    /** Delay before the first run and period between runs, in ms; period 0 runs once. */
    void setInterval(int delay, int period) {
        if (delay < 0 || period < 0)
            throw new IllegalArgumentException();
        this.delay = delay;
        this.period = period;
    }

    /** Takes the action off the schedule. */
    void cancel() {
        Scheduler.remove(this);
    }

    public void run() {
        ctx.runScript(script);
    }
}
