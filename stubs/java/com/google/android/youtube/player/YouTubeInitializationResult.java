/*
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult, a renderer's type that
 * no registry serves. The stand-in player always initialises, so it never hands one out.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    INTERNAL_ERROR
}
