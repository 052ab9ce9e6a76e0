package com.jalnenix.egeng.script;

/**
 * The "m20" handler: asks the phone to handle a URL, such as a tel: call.
 */
public class PlatformRequest extends ScriptCommand {

    String platformRequest(String aUrl) {
        try {
            ArrayOps.getMidlet().platformRequest(aUrl);
            return "";
        } catch (Exception e) {
            return e.toString();
        }
    }
}
