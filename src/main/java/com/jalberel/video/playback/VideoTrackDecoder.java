/*
 * Decodes the video track of a file onto a pooled surface and decides for each decoded frame
 * whether to show it, wait for it or drop it against a shared playback clock. configureDecoder
 * gets a surface from SurfacePool, blocking until the render side creates one, and play marks it
 * as the surface to draw. renderFrame compares each frame's presentation time with the clock, and
 * waitIfPaused rebuilds the decoder when SurfacePool has re-initialised its surface.
 */
package com.jalberel.video.playback;

import android.media.MediaFormat;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;

public final class VideoTrackDecoder extends DecoderThread {
    /**
     * A fixed 24 fps gives a frame duration of 1000/24, about 41.67 ms, used for the late check
     * and the seek-back after a surface change.
     */
    private final double fps = 24.0;
    private final double frameDuration = 1000.0/fps;

    private PooledSurface currentSurface;

    private PlaybackClock clock;

    public VideoTrackDecoder(FileDescriptor fileDescriptor, final long offset, long size, PlaybackClock clock) {
        super(fileDescriptor, offset, size);

        this.currentSurface = null;
        this.clock = clock;
    }

    @Override
    protected final void configureDecoder(String mime, MediaFormat format) {
        // The previous surface goes back to the pool first; acquireSurface may block until
        // SurfacePool.refreshSurfaces runs on another thread.
        if (currentSurface != null) {
            currentSurface.release();
        }

        currentSurface = SurfacePool.acquireSurface();

        createDecoder(mime, format, currentSurface.getSurface());
    }


    @Override
    protected final boolean load() throws IOException {
        return super.prepare(TrackType.VIDEO);
    }


    @Override
    public final void play() {
        super.play();

        // A surface whose inUse flag was cleared by invalidateSurfaces is not made current;
        // waitIfPaused handles it.
        if (currentSurface != null && currentSurface.isInUse()) {
            // Set frames to be drawn
            SurfacePool.getInstance().setCurrentSurface(currentSurface);
        }
    }

    @Override
    protected final void seekDecoder(double playTime, boolean playAfter) {
        super.seekDecoder(playTime, playAfter);

        // After a seek that should resume, the pending output buffer is released and rendered at
        // once so the seeked frame shows.
        if(playAfter) {
            // Release the pending output and render it
            super.releaseOutput(true);
        }
    }

    @Override
    protected final void releaseOutput(boolean render) {
        super.releaseOutput(render);
    }

    @Override
    protected final void onOutputFormatChanged() {
        // The frame duration is always set to the 24 fps value, whatever format the decoder
        // reports.
        frameDurationMs = frameDuration;
    }

    @Override
    protected final void releaseDecoder() {
        super.releaseDecoder();

        // releaseDecoder returns the surface to the pool and forgets it, so a later
        // configureDecoder gets a fresh one.
        if(currentSurface != null) {
            currentSurface.release();
        }

        currentSurface = null;
    }

    @Override
    protected final void renderFrame() {
        if (outputIndex >= 0) {
            double presentationTime = bufferInfo.presentationTimeUs / 1000.0;
            // A frame matching a marker is shown even if early or late, bypassing both timing
            // checks below.
            boolean shouldForceShow = checkMarker(presentationTime);

            // In SHOW_FRAME state the frame is rendered without timing checks, then the state
            // becomes PLAYING or BUFFERED depending on playWhenReady.
            if (state == DecoderState.SHOW_FRAME) {

                Log.d(TrackType.VIDEO.name(), "Showing frame at " + presentationTime + "ms");

                super.releaseOutput(true);

                if (!playWhenReady) {
                    setState(DecoderState.BUFFERED);
                } else {
                    setState(DecoderState.PLAYING);
                }

                return;
            }

            // Positive diff means the clock has passed the frame, e.g. clock 1000 ms and frame 950
            // ms give diff 50, more than about 41.67, so it is late.
            double diff = clock.getTimeMs() - presentationTime;
            boolean isLate = diff > frameDurationMs;

            // A frame more than 10 ms ahead waits 10 ms without being released, so the same buffer
            // is checked again on the next call; e.g. clock 1000 and frame 1050 give diff -50.
            if (diff < -10.0 && !shouldForceShow) {
                try {
                    sleep(10);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }

                return;
            }

            if (isLate && !shouldForceShow) {
                Log.w(TrackType.VIDEO.name(), "Late : " + diff + "ms/" + frameDurationMs+"ms. Presentation time : " + presentationTime + "ms / " + clock.getTimeMs() + "ms");

                // A late frame is released without rendering, dropping it so playback can catch
                // up.
                super.releaseOutput(false);
                return;
            }

            // Frames within -10 ms to one frame duration of the clock, e.g. diff 10 ms, are
            // rendered.
            super.releaseOutput(true);
        }
    }

    @Override
    protected final void waitIfPaused() {
        super.waitIfPaused();

        // The surface was re-initialised by SurfacePool.invalidateSurfaces, so the decoder is
        // re-created on a fresh surface and seeks again to repopulate it.
        if(!currentSurface.isInUse()) {
            Log.d(TrackType.VIDEO.name(), "New surface : re-creating decoder");

            profiler.reset();

            DecoderState prevState = state;

            clock.pause();

            double clockTime = clock.getTimeMs() * 1000.0;
            // Times are turned from ms to microseconds and stepped back one frame; with clock 2000
            // ms and no marker, 2,000,000 minus 41,667 gives 1,958,333.
            double wantedTime = lastMarker != Double.MAX_VALUE ? lastMarker * 1000.0 : clockTime;
            wantedTime -= frameDurationMs * 1000.0;

            try {
                // releaseDecoder hands the stale surface back to the pool and clears
                // currentSurface before the seek runs.
                releaseDecoder();
                seekTo(wantedTime, true);
            } catch (Exception ex) {
                ex.printStackTrace();
                // On failure the decoder is flagged as failed and the clock stays paused.
                failed = true;

                return;
            }

            Log.d(TrackType.VIDEO.name(), "Showing frame at : " + (wantedTime/1000.0));

            setState(prevState);

            // Only a decoder that was playing becomes the drawn surface again and restarts the
            // clock paused above.
            if (state == DecoderState.PLAYING) {
                SurfacePool.getInstance().setCurrentSurface(currentSurface);
                clock.play();
            }

            profiler.logElapsed(TrackType.VIDEO.name(), "Surface update");
        }
    }

}
