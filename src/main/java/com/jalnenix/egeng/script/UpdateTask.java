package com.jalnenix.egeng.script;

/** SKELETON */
final class UpdateTask implements Runnable {
    UpdateTask(ScriptContext ctx, String url) { }
    public void run() { }
}
