/*
 * Chooses whether a decoder takes a video/ or an audio/ mime track.
 */
package com.jalberel.video.playback;

public enum TrackType
{
    VIDEO,
    AUDIO
}
