/*
 * Contract for a playback clock that reports time, plays, pauses, seeks and gives a rate.
 */
package com.jalberel.video.playback;

public interface PlaybackClock {
    double getTimeMs();

    void play();

    void pause();

    void requestSeek(double time);

    int getRate();
}
