/*
 * Names the one playback kind the screens use: streaming.
 */
package nl.brinebex.apps;

/**
 * How the screens play audio. AudioService streams every track itself, so STREAM is the only kind.
 */
public enum PlayerType {
    STREAM
}
