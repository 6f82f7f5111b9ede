/*
 * Stand-in for the device where Robolectric falls short: its MediaExtractor gives every sample
 * time 0 and ignores seekTo. Here a track's samples are spread evenly over its KEY_DURATION by
 * their byte offset, and seekTo lands on the sample at or before the target (every sample is a
 * sync sample).
 */
package com.jalberel.shadows;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@Implements(MediaExtractor.class)
public class ShadowSeekingMediaExtractor extends ShadowMediaExtractor {

    private int[] field(String name) {
        return ReflectionHelpers.getField(this, name);
    }

    private int length(int track) {
        List<?> tracks = ReflectionHelpers.getField(this, "tracks");
        byte[] sampleData = ReflectionHelpers.getField(tracks.get(track), "sampleData");
        return sampleData.length;
    }

    private long durationUs(int track) {
        return getTrackFormat(track).getLong(MediaFormat.KEY_DURATION);
    }

    /** Microseconds, or -1 past the last sample. */
    @Implementation
    protected long getSampleTime() {
        int track = getSampleTrackIndex();
        if (track < 0 || field("trackSampleReadPositions")[track] >= length(track)) {
            return -1;
        }
        return field("trackSampleReadPositions")[track] * durationUs(track) / length(track);
    }

    /**
     * The mode is ignored: a device seeks to the previous, next or closest sync sample as the mode
     * asks, while this always lands at or before the target.
     */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        int track = getSampleTrackIndex();
        if (track < 0) {
            return;
        }
        long position = Math.max(0, Math.min(timeUs, durationUs(track))) * length(track) / durationUs(track);
        // A sample is as long as the last read; before any read, the target itself is taken.
        int sampleSize = field("trackLastReadSize")[track];
        if (sampleSize > 0) {
            position -= position % sampleSize;
        }
        field("trackSampleReadPositions")[track] = (int) position;
    }
}
