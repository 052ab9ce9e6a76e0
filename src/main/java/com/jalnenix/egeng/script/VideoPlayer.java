/*
 * Plays video through the inherited sound player: start and stop reuse playSound and stopSound
 * unchanged, and show puts the current player's VideoControl straight onto the engine's screen and
 * makes it visible.
 */
package com.jalnenix.egeng.script;

import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

/**
 * The "mmav" handler: plays a video on the engine's canvas.
 */
public class VideoPlayer extends SoundPlayer {

    String playVideo(String url, String mime) {
        return playSound(url, mime);
    }

    String stopVideo() {
        return stopSound();
    }

    void show() throws MediaException {
        // MMAPI players give out their controls only once realized, so realize has to come before
        // getControl.
        player.realize();
        VideoControl video = (VideoControl) player.getControl("VideoControl");
        video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, ArrayOps.screen);
        video.setVisible(true);
    }
}
