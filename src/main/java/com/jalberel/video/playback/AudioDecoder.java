/*
 * Decodes a file's audio track on the decoder thread it inherits, plays the PCM through an
 * AudioTrack, and serves as the playback clock for the other tracks. load prepares the audio
 * track. When the codec reports its output format, a new AudioTrack is built from that format's
 * sample rate and channel count. renderFrame copies each decoded buffer out and writes it to the
 * track. getTimeMs turns the track's play head into milliseconds and adds the last seek position.
 * play, pause, getTimeMs and releaseAudioTrack all lock on the instance, so the track is not
 * touched while it is being torn down.
 */
package com.jalberel.video.playback;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class AudioDecoder extends DecoderThread implements PlaybackClock {

	private AudioTrack audioTrack = null;

    private byte[] buffer;
    private int bufferSize;

	private double lastHeadPosition = -1.0f;
	private double lastTimeMillis;
	private double seekOffset = 0.0f;
	private double bufferLatency = 0.0f;

    public AudioDecoder(FileDescriptor fd, long offset, long size) {
        super(fd, offset, size);
    }

    /**
     * Locks on the decoder, as getTimeMs, play and pause do, so none of them uses the track while it
     * is being released.
     */
    private void releaseAudioTrack() {
        if(audioTrack != null) {
            synchronized(this) {
                // An uninitialized AudioTrack throws IllegalStateException on pause, so the track
                // is only stopped and released when it was set up.
                if(audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                    audioTrack.pause();
                    audioTrack.flush();
                    audioTrack.release();
                }
                audioTrack = null;
            }
        }
    }

    @Override
    protected final double seekTo(double timeUs, boolean playAfter) {
        // Pausing and flushing drops samples queued from before the seek, so they are not heard
        // after the jump.
        if(audioTrack != null) {
            audioTrack.pause();
            audioTrack.flush();
            audioTrack.play();
        }
        // The position the seek landed on, which getTimeMs adds to the play head.
        seekOffset = super.seekTo(timeUs, playAfter);
        return seekOffset;
    }

    @Override
    protected final void configureDecoder(String mime, MediaFormat format) {
        super.createDecoder(mime, format, null);
    }

    @Override
    protected final boolean load() throws IOException {
        // Releases any track from a previous load and clears bufferSize before the audio track is
        // prepared again.
        releaseAudioTrack();
        bufferSize = 0;
        return super.prepare(TrackType.AUDIO);
    }

    @Override
    public final synchronized void play() {
        super.play();
        if(audioTrack != null) {
            audioTrack.play();
        }
    }

    @Override
    public final synchronized void pause() {
        // Read before super.pause changes state, so the AudioTrack is paused only when playback
        // was actually running.
        boolean wasPlaying = (state == DecoderState.PLAYING);

        super.pause();
        if(audioTrack != null) {
            if(wasPlaying) {
                audioTrack.pause();
            }
        }
    }

	@Override
	public final synchronized double getTimeMs() {
		double ms;
		
		if(state == DecoderState.ENDOFTRACK || audioTrack == null) {
            ms = (state == DecoderState.ENDOFTRACK) ? getDuration() : 0.0f;
		}
		else {
			final double nextHeadPosition = audioTrack.getPlaybackHeadPosition() * frameDurationMs;			
			if(lastHeadPosition != nextHeadPosition || state != DecoderState.PLAYING) {
				lastHeadPosition = nextHeadPosition;
				lastTimeMillis = System.currentTimeMillis();
			}
			double delta = System.currentTimeMillis() - lastTimeMillis;
			
			ms = lastHeadPosition + delta + seekOffset;				
		}
		return ms;
	}

    @Override
    public final int getRate() {
        // Reports 1 while playing and 0 otherwise. MediaPlayer.save stores this value and restore
        // passes it back to play.
        return (state == DecoderState.PLAYING) ? 1 : 0;
    }

    @Override
    protected final void onEndOfStream() {
        if(audioTrack != null) {
            profiler.reset();
            // In streaming mode, stop lets the data already written play out before the track
            // halts.
            audioTrack.stop();
            profiler.logElapsed(TrackType.AUDIO.name(), "Audio track stopped");
        }
        super.onEndOfStream();
    }

    @Override
    protected final void onOutputFormatChanged() {
        MediaFormat format = codec.getOutputFormat();
        String mime = format.getString("mime");
        if(mime.startsWith("audio/")) {

            releaseAudioTrack();

            int nChannel = format.getInteger("channel-count");
            int samplingRate = format.getInteger("sample-rate");
            // At 44100 Hz a frame lasts about 0.0227 ms, so a head position of 44100 frames
            // converts to 1000 ms.
            frameDurationMs = 1.0 / samplingRate * 1000.0;

            // One channel maps to mono. Every other channel count is played as stereo.
            int nChannelConfig =  (nChannel == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;

            bufferSize = AudioTrack.getMinBufferSize(samplingRate, nChannelConfig, AudioFormat.ENCODING_PCM_16BIT);
            bufferSize *= 2;
            // Doubled minimum buffer converted to milliseconds. For example, 14208 bytes at stereo
            // 16-bit is 14208 / 2 / 2 = 3552 frames, which at 44.1 frames per ms is about 80.5 ms.
            bufferLatency = bufferSize / nChannel / 2 / (samplingRate / 1000.0);

            Log.d(TrackType.AUDIO.name(), "Audio buffer size : "+bufferSize+" offset : "+bufferLatency+"ms");

            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    samplingRate, nChannelConfig, AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize, AudioTrack.MODE_STREAM);
            // Building the track is retried once. A second failure puts the decoder in ERROR and
            // leaves no track.
            if(audioTrack == null || audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                Log.e(TrackType.AUDIO.name(), "Error loading AudioTrack! Trying again...");
                audioTrack.release();
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                        samplingRate, nChannelConfig, AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize, AudioTrack.MODE_STREAM);
                if(audioTrack == null || audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                    audioTrack.release();
                    audioTrack = null;
                    setState(DecoderState.ERROR);
                    return;
                }
            }
            // Starting and then pausing leaves the track matching the decoder, so it plays only
            // when the decoder is PLAYING.
            audioTrack.play();
            if(state != DecoderState.PLAYING) {
                audioTrack.pause();
            }
        }
    }

    @Override
    protected final void releaseDecoder() {
        super.releaseDecoder();
        releaseAudioTrack();
    }
	
	@Override
	protected final void renderFrame() {
		if(outputIndex < 0) {
			return;
		}
		// Markers are checked against the clock before the next chunk is queued.
		checkMarker(getTimeMs());
				
		// The byte array is reused and only grows when a decoded buffer is larger than any seen so
		// far.
		if(buffer == null || buffer.length < bufferInfo.size) {
			buffer = new byte[bufferInfo.size];
		}

		// What is not written yet starts at bufferInfo.offset.
		ByteBuffer outputBuffer = outputBuffers[outputIndex];
		outputBuffer.position(bufferInfo.offset);
		outputBuffer.get(buffer, 0, bufferInfo.size);
		outputBuffer.clear();
		if(audioTrack == null) {
			Log.e(TrackType.AUDIO.name(), "AudioTrack not initialized!");
			releaseOutput(false);
			return;
		}
		// write may accept fewer bytes than given; the rest is written from the next call on. Only
		// when all of them are written is the decoder's output buffer released.
		int writeSize = audioTrack.write(buffer, 0, bufferInfo.size);
		bufferInfo.size -= writeSize;
		bufferInfo.offset += writeSize;
		if(bufferInfo.size <= 0) {
			releaseOutput(false);
		}
	}
}
