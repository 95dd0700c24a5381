package com.melrolio.DrDavidJeremiahMessages;

/**
 * How the player plays a track; the app plays every track as a stream from its source.
 */
enum PlayerType {
    /**
     * The only constant, so values() always has length one.
     */
    STREAM
}
