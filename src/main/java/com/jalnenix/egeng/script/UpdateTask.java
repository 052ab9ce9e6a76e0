package com.jalnenix.egeng.script;

/**
 * Loads a screen's update in the background: the document at the URL into the screen's context, then
 * the context's "" script, then the screen is shown again if it still is the current one.
 */
final class UpdateTask implements Runnable {

    private final ScriptContext ctx;
    private final String url;

    UpdateTask(ScriptContext ctx, String url) {
        this.ctx = ctx;
        this.url = url;
    }

    public void run() {
        try {
            // Not cached in memory, so that the next update loads afresh.
            ArrayOps.loadScreen(url, true, ctx);
            ctx.runScript("");
            if (ArrayOps.isSameScreen(ctx))
                ArrayOps.finishScreen();
        } catch (ScriptCommand e) {
            ArrayOps.reportError(e);
        }
    }
}
