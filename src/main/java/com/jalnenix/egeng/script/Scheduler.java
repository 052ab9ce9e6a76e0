package com.jalnenix.egeng.script;

import java.util.Vector;

/**
 * Runs the engine's scheduled actions (scripts, effects, watchdogs) on one thread of its own:
 * MicroEmulator swaps java.util.Timer for a timer that cannot cancel a repeating task once it ran.
 */
final class Scheduler implements Runnable {

    private static final Vector actions = new Vector();
    private static Thread thread;

    private Scheduler() {
    }

    /** Runs the action after its delay, then again every period when the period is not 0. */
    static void add(ScheduledAction action) {
        synchronized (actions) {
            action.next = System.currentTimeMillis() + action.delay;
            actions.addElement(action);
            if (thread == null) {
                thread = new Thread(new Scheduler());
                thread.start();
            }
            actions.notify();
        }
    }

    /** Takes the action off the schedule; null is ignored. */
    static void remove(ScheduledAction action) {
        synchronized (actions) {
            actions.removeElement(action);
        }
    }

    /** Drops every action and ends the thread. */
    static void stop() {
        synchronized (actions) {
            actions.removeAllElements();
            thread = null;
            actions.notify();
        }
    }

    public void run() {
        try {
            while (true) {
                ScheduledAction due = null;
                synchronized (actions) {
                    if (thread != Thread.currentThread())
                        return;
                    long now = System.currentTimeMillis();
                    long wait = 0;
                    for (int i = 0; i < actions.size() && due == null; i++) {
                        ScheduledAction a = (ScheduledAction) actions.elementAt(i);
                        if (a.next <= now)
                            due = a;
                        else if (wait == 0 || a.next - now < wait)
                            wait = a.next - now;
                    }
                    if (due == null) {
                        actions.wait(wait);
                        continue;
                    }
                    if (due.period == 0)
                        actions.removeElement(due);
                    due.next = now + due.period;
                }
                try {
                    due.run();
                } catch (ScriptCommand e) {
                    ArrayOps.reportError(e);
                } catch (RuntimeException e) {
                    ArrayOps.reportError(new ScriptCommand(0, e));
                }
            }
        } catch (InterruptedException e) {
            // ends the thread
        }
    }
}
