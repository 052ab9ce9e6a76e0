package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Stands in for the MMAPI (JSR 135) video control, which MicroEmulator's MMAPI lacks: the interface
 * only, since no player of the emulator shows video.
 */
public interface VideoControl extends Control {

    /** Display mode: the video is drawn straight onto a Canvas. */
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setVisible(boolean visible);
}
