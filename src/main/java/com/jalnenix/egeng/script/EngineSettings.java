package com.jalnenix.egeng.script;

/**
 * An engine setting that is on or off; the engine's own settings hang off the root instance.
 */
final class EngineSettings {

    /** Soft keys drawn and handled by the canvas (setting "soft-keys"). */
    EngineSettings softKeys;
    private final boolean enabled;

    EngineSettings(boolean enabled) {
        this.enabled = enabled;
    }

    boolean isEnabled() {
        return enabled;
    }
}
