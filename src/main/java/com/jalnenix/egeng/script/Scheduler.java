package com.jalnenix.egeng.script;

/** SKELETON */
final class Scheduler {
    static void add(ScheduledAction action) { }
    static void remove(ScheduledAction action) { }
    static void stop() { }
}
