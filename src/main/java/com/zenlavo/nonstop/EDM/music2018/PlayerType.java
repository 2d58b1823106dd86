package com.zenlavo.nonstop.EDM.music2018;

/**
 * How the player gets a track; the PLAYER_TYPE extra carries its ordinal (STREAM is 0).
 */
public enum PlayerType {
    STREAM
}
