/*
 * Has one constant, so every podcast track plays by streaming.
 */
package com.belnovik.ncstrapmusic;

/**
 * How the podcast preferences have tracks played: streamed from their addresses.
 */
public enum PlaybackMode {
    STREAM
}
