/*
 * A one-value enum for how tracks are played: streaming.
 */
package com.briritra.hanishakir;

/**
 * How the screens play their tracks. STREAM, ordinal 0, is the PLAYER_TYPE extra every screen sends.
 */
public enum PlayerType {
    STREAM
}
