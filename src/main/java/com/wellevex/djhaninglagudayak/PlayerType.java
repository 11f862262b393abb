/*
 * Single-value enum naming where the player's sound comes from.
 */
package com.wellevex.djhaninglagudayak;

/**
 * How the player gets a track's sound. Streaming is the only way the screens use.
 */
public enum PlayerType {
    STREAM
}
