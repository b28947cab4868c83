/*
 * Kinds of playback error that the player listener is asked to show.
 */
package app.player;

public enum PlayerErrorType {
    GENERIC_ERROR,
    NETWORK_ERROR,
    DEVICE_FATAL_ERROR,
    UNSUPPORTED_PROACTIVE,
    UNSUPPORTED_REACTIVE,
    NO_SHOW;

    PlayerErrorType() {
    }
}
