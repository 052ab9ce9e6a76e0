package com.jalnenix.egeng.script;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The "mma" handler: plays a file through MMAPI until "stop" or the next "start".
 */
public class SoundPlayer extends ScriptCommand {

    Player player;

    String playSound(String url, String mime) {
        stopSound();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(loadBytes(url, false, null)), mime);
            show();
            player.start();
            return "";
        } catch (Exception e) {
            return e.toString();
        }
    }

    String stopSound() {
        if (player != null)
            player.close();
        player = null;
        return "";
    }

    /** Prepares the player's display before it starts; sound has none. */
    void show() throws MediaException {
    }
}
