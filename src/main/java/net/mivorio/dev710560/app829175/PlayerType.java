package net.mivorio.dev710560.app829175;

/**
 * How AudioService plays a track. Its ordinal travels in the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
