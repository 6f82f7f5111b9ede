package com.jalberel.video.playback;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.jalberel.utils.Stopwatch;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

import lombok.SneakyThrows;

/**
 * Base decoding thread: extracts a single track with a MediaExtractor and
 * feeds its samples through a MediaCodec.
 */
public abstract class DecoderThread extends Thread {

	/**
	 * Performs the track setup, specific to type of track
	 */
	protected abstract void configureDecoder(String mime, MediaFormat format);

	/**
	 * Descriptor plus an optional byte window; prepare() passes all three to MediaExtractor.
	 */
	private FileDescriptor source = null;
	private MediaExtractor extractor = null;

	protected MediaCodec codec = null;
	private ByteBuffer[] inputBuffers = null;
	protected ByteBuffer[] outputBuffers = null;
	protected MediaCodec.BufferInfo bufferInfo = null;

	protected boolean playWhenReady;
	protected double frameDurationMs;

	/**
	 * Held in milliseconds; waitIfPaused multiplies it by 1000 because seekTo takes microseconds.
	 */
	private double seekTime; // milliseconds
	/**
	 * Taken from the track's KEY_DURATION, which is in microseconds; getDuration divides by 1000.
	 */
	private double durationUs;
	private double markerPosition;

	/**
	 * Index of the output buffer held from the codec, or negative when none is held. Right after a
	 * dequeue it may carry a MediaCodec INFO_* code.
	 */
	protected int outputIndex;

	protected DecoderState state;
	private DecoderListener listener;

	protected boolean failed = false;
	private String logTag = "DecoderThread";
	private String logPrefix = "";

	/**
	 * Time of the last releaseOutput; after extractor EOF, run() waits 60 or 120 ms past it before
	 * reporting end of track.
	 */
	private long lastOutputTime = -1;
	private boolean endOfStream;
	/**
	 * Set when a flush produced no output within the timeout. The next seekTo releases and
	 * reconfigures the codec, and a second timeout throws.
	 */
	private boolean recreateDecoder = false;
	private boolean lowLatency = false;

	protected Stopwatch profiler;
	/**
	 * Double.MAX_VALUE means the last checkMarker call fired nothing.
	 */
	protected double lastMarker = Double.MAX_VALUE;

	/**
	 * Unless both values are positive, the whole descriptor is used.
	 */
	private long dataOffset = -1;
	private long dataLength = -1;

	protected DecoderThread(FileDescriptor inSource, long offset, long length) {

		profiler = new Stopwatch();

		dataOffset = offset;
		dataLength = length;
		source = inSource;

		setState(DecoderState.UNKNOWN);

		markerPosition = Double.MAX_VALUE;
		outputIndex = -1;
		playWhenReady = false;
	}

	private void log(int level, String msg) {
		Log.println(level, logTag, "[" + logPrefix + "] - " + msg);
	}

	/**
	 * Releases the thread if it is blocked in waitIfPaused; with no thread waiting, the notify has
	 * no effect.
	 */
	private void wakeUp() {
		try {
			// We try to wake up the thread, else we just continue it was
			// sleeping.
			synchronized (this) {
				notify();
			}
		} catch (Exception e) {
			log(Log.WARN, "Was not waiting");
		}
	}

	/*
	 * Feeds the decoder with the available input from the MediaExtractor to the
	 * MediaCodec
	 */
	private boolean feedInput() {
		// True only when a sample was queued, so callers loop until no input buffer is free or the
		// extractor hits EOF.
		boolean result = false;

		if (endOfStream)
			return result;

		int inputBufferId;
		try {
			// Zero timeout, so this never blocks; a negative id means no input buffer is free yet.
			inputBufferId = codec.dequeueInputBuffer(0);
		} catch (Exception e) {
			e.printStackTrace();
			failed = true;
			return result;
		}

		if (inputBufferId >= 0) {
			ByteBuffer buffer = inputBuffers[inputBufferId];

			int sampleSize = extractor.readSampleData(buffer, 0);
			// A negative size is the extractor's end of data. Nothing is queued to the codec;
			// endOfStream only stops further feeding.
			if (sampleSize < 0) {
				log(Log.DEBUG, "Extractor reached EOF");
				endOfStream = true;
			} else {
				// Sample time is in microseconds, the unit the seek loop compares
				// presentationTimeUs against.
				codec.queueInputBuffer(inputBufferId, 0, sampleSize, extractor.getSampleTime(), 0);
				extractor.advance();
				result = true;
			}
		}

		return result;
	}

	/*
	 * Dequeues an output buffer from the MediaCodec and handles output format
	 * and buffer changes. Returns true while an output buffer is held.
	 */
	private boolean readOutput() {
		// A held buffer is kept until releaseOutput; no second buffer is dequeued while one is
		// held.
		if (outputIndex < 0) {
			try {
				outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
			} catch (Exception e) {
				e.printStackTrace();
				failed = true;
				return false;
			}

			switch (outputIndex) {
			case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
				onOutputFormatChanged();
				break;
			case MediaCodec.INFO_TRY_AGAIN_LATER:
				break;
			case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
				outputBuffers = codec.getOutputBuffers();
				break;
			}

			// All INFO_* codes are negative, so after handling one nothing is held.
			if (outputIndex < 0)
				return false;
		}

		return true;
	}

	/**
	 * Performs the actual seek to specified seek time
	 * 
	 * @param timeUs
	 *            Time at which we would like to seek (microseconds)
	 * @return Time (milliseconds) of the sample the extractor landed on, or 0
	 *         if the seek was aborted
	 **/
	protected double seekTo(double timeUs, boolean playAfter) {
		// Mode 0 lands on a sync sample at or before the target, and seekDecoder decodes forward
		// from there.
		extractor.seekTo((long) timeUs, 0);

		log(Log.DEBUG,
			"Seeking to " + (timeUs / 1000.0f) + "ms. Extractor seeked at : " + extractor.getSampleTime() / 1000 + "ms. (" + ((extractor.getSampleTime() / 1000) - (timeUs / 1000)) + "ms delta)");

		// getSampleTime is a long in microseconds, so the division truncates to whole milliseconds
		// before widening.
		double sampleTime = extractor.getSampleTime() / 1000;

		MediaFormat format = extractor.getTrackFormat(extractor.getSampleTrackIndex());
		String mime = format.getString(MediaFormat.KEY_MIME);

		// Checked both before and after codec setup, because requestRelease can arrive from
		// another thread in between.
		if (state == DecoderState.TO_RELEASE) {
			log(Log.DEBUG, "Seeking aborted! Release requested");
			return 0;
		}

		if (recreateDecoder)
			releaseDecoder();

		// A missing codec is built by the subclass. An existing one is flushed so decoding
		// restarts from the new sync sample.
		if (null == codec) {
			configureDecoder(mime, format);
		} else
			codec.flush();

		// A fresh BufferInfo starts presentationTimeUs at 0, so the seek loop begins below the
		// target.
		bufferInfo = new MediaCodec.BufferInfo();
		outputIndex = -1;
		endOfStream = false;

		// Refetched here because the codec may be newly created.
		inputBuffers = codec.getInputBuffers();
		outputBuffers = codec.getOutputBuffers();

		if (state == DecoderState.TO_RELEASE) {
			log(Log.DEBUG, "Seeking aborted! Release requested");
			return 0;
		}

		seekDecoder(timeUs, playAfter);

		return sampleTime;
	}

	/**
	 * Records the target in milliseconds; the decoding thread performs the seek from waitIfPaused.
	 */
	public final void requestSeek(double timeMs) {
		profiler.reset();
		// Remembers whether to resume after the seek; markReady reads this.
		playWhenReady = (state == DecoderState.PLAYING);
		// Stored before NEEDSFLUSH is set, so the decoding thread never seeks to the old target.
		seekTime = timeMs;

		if (state != DecoderState.PREPARING) {
			// Seeking during prepare is done by the thread after loading thus
			// avoiding
			// seeking multiple times in a row.
			setState(DecoderState.NEEDSFLUSH);
		}

		wakeUp();
	}

	public final void setListener(DecoderListener listener) {
		this.listener = listener;
	}

	/**
	 * Once TO_RELEASE is set it is never replaced, so a later seek or play cannot cancel a
	 * release. ERROR still sets failed.
	 */
	protected final synchronized void setState(DecoderState state) {
		if (state == DecoderState.ERROR)
			failed = true;

		if (this.state == DecoderState.TO_RELEASE) {
			return;
		} else {
			this.state = state;
		}
	}

	protected final void setLogPrefix(String prefix) {
		logPrefix = (prefix == null) ? "" : prefix;
	}

	/*
	 * Sets the decoder up, starts (part of) the decoding process
	 */
	protected final void createDecoder(String mime, MediaFormat format, Surface surface) {
		log(Log.VERBOSE, "Creating decoder for " + mime);

		try {
			codec = MediaCodec.createDecoderByType(mime);
		} catch (IOException e) {
			e.printStackTrace();
		}

		format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);

		codec.configure(format, surface, null, 0);
		codec.start();
	}

	protected final void setLowLatency(boolean enable) {
		lowLatency = enable;
	}

	protected abstract boolean load() throws IOException;

	protected final boolean prepare(TrackType type) throws IOException {

		profiler.reset();
		setState(DecoderState.PREPARING);
		log(Log.DEBUG, "Loading ...");

		// Prepare extractor for reading
		endOfStream = false;
		extractor = new MediaExtractor();
		// Both values positive selects a window inside the file; otherwise the whole descriptor is
		// read.
		if (dataOffset > 0 && dataLength > 0)
			extractor.setDataSource(source, dataOffset, dataLength);
		else
			extractor.setDataSource(source);

		for (int i = 0; i < extractor.getTrackCount(); i++) {
			MediaFormat format = extractor.getTrackFormat(i);
			String mime = format.getString(MediaFormat.KEY_MIME);

			log(Log.DEBUG, "Track " + i + " : " + mime);

			boolean isVideoTrack = mime.startsWith("video/");
			boolean isAudioTrack = mime.startsWith("audio/");

			if ((isVideoTrack && type != TrackType.VIDEO) || (isAudioTrack && type != TrackType.AUDIO))
				continue;

			durationUs = format.getLong(MediaFormat.KEY_DURATION);
			extractor.selectTrack(i);

			// Leaving PREPARING first makes requestSeek set NEEDSFLUSH, so the first waitIfPaused
			// performs the initial seek.
			setState(DecoderState.BUFFERING);
			requestSeek(seekTime);

			break;
		}

		profiler.logElapsed(type.name(), "PrepareDecoder");
		profiler.reset();

		return false;
	}

	/**
	 * Before the decoder is buffered, the request is only remembered and markReady applies it.
	 */
	public void play() {
		if (state == DecoderState.USERPAUSED || state == DecoderState.BUFFERED) {
			setState(DecoderState.PLAYING);
			wakeUp();
		} else {
			playWhenReady = true;
		}
	}

	public final void setMarker(double tMs) {
		markerPosition = tMs;
	}

	/*
	 * Performs the post seek decoding
	 */
	@SneakyThrows
	protected void seekDecoder(double playTime, boolean playAfter) {
		log(Log.DEBUG, "Seeking target [" + (playTime / 1000) + "ms] - interrupted? " + isInterrupted() + " EOS? " + endOfStream);

		// Decode and drop, without rendering, every frame before the target time.
		while (bufferInfo.presentationTimeUs < playTime && !(endOfStream) && !isInterrupted()) {
			while (feedInput() && !isInterrupted())
				;// do nothing

			if (readOutput() && bufferInfo.presentationTimeUs < playTime) {
				releaseOutput(false);
			}
		}

		long startTime = System.currentTimeMillis();
		// Then wait up to 5000 ms until an output buffer at or after the target is held.
		while (outputIndex < 0 && !isInterrupted() && System.currentTimeMillis() - startTime < 5000) {
			while (feedInput() && !isInterrupted())
				;

			readOutput();
		}

		// The first timeout retries once with a re-created codec; the second throws through
		// SneakyThrows.
		if (outputIndex < 0 && !isInterrupted()) {
			if (recreateDecoder) {
				throw new Exception("DecoderThread : Epic fail. Decoder is dead.");
			} else {
				log(Log.ERROR, "Cannot flush decoder!!! Will try with re-creating decoder");
				recreateDecoder = true;
				seekTo(playTime, playAfter);// Do it again
			}
		} else if (isInterrupted()) {
			log(Log.DEBUG, "Seeking interrupted!");
		} else {
			// Force state to Buffered to be sure Renderer is not "paused"
			setState(DecoderState.BUFFERED);
			// Throws NullPointerException if no listener was set before the first seek completes.
			listener.onFirstBufferReceived(this);
			log(Log.DEBUG, "Seeking done at [" + (bufferInfo.presentationTimeUs / 1000) + "ms]");
		}
	}

	/*
	 * Releases the current output buffer
	 */
	protected void releaseOutput(boolean render) {
		try {
			lastOutputTime = System.currentTimeMillis();
			codec.releaseOutputBuffer(outputIndex, render);
		} catch (Exception e) {
			e.printStackTrace();
		}

		bufferInfo.size = 0; // Indicator that we need more frame
								// buffer from the codec
		outputIndex = -1;
	}

	public void pause() {
		if (state == DecoderState.PLAYING) {
			setState(DecoderState.USERPAUSED);
		}
	}

	/*
	 * Checks whether the marker has been reached at the given play time
	 */
	protected final boolean checkMarker(double playTime) {
		lastMarker = Double.MAX_VALUE;
		// Fires for playTime in (marker − frame, marker + 2·frame). E.g. with 40 ms frames and a
		// marker at 1000, it fires in (960, 1080).
		double deltaTime = playTime - markerPosition;

		// Markers are only checked while playing.
		if (state == DecoderState.PLAYING && markerPosition != Double.MAX_VALUE && markerPosition - frameDurationMs < playTime
			&& Math.abs(deltaTime) < 2 * frameDurationMs) {

			log(Log.DEBUG, "Marker reached [" + markerPosition + "ms] ! Missed by " + deltaTime + "ms");

			listener.onMarkerReached(this, markerPosition);
			lastMarker = markerPosition;
			// Markers are one-shot; setMarker must be called again for the next one.
			markerPosition = Double.MAX_VALUE;

			return true;
		}

		return false;
	}

	public final double getDuration() {
		// Microseconds to milliseconds, e.g. 5,000,000 → 5000.
		return durationUs / 1000.0f;
	}

	protected void onEndOfStream() {
		setState(DecoderState.ENDOFTRACK);
		listener.onEndOfTrack(this);

		log(Log.DEBUG, "End Of Stream !");
	}

	protected abstract void onOutputFormatChanged();

	protected void releaseDecoder() {
		if (null != codec) {
			codec.stop();
			codec.release();
			codec = null;
		}
	}

	protected abstract void renderFrame();

	/**
	 * Resumes playback if a play or seek asked for it; otherwise parks in BUFFERED, where
	 * waitIfPaused blocks.
	 */
	public final void markReady() {
		if (playWhenReady) {
			play();
		} else {
			setState(DecoderState.BUFFERED);
		}

		log(Log.DEBUG, "Ready to play : " + state.name());
	}

	/**
	 * A Thread starts only once; after it has finished, super.start() throws
	 * IllegalThreadStateException.
	 */
	public final void startThread() {
		failed = false;

		if (!isAlive())
			super.start();
	}

	public final boolean hasFailed() {
		return failed;
	}

	/**
	 * Forces the decoder to render an image in order to have a new frame to be
	 * displayed on the screen. This should only be called when in "pause" state
	 **/
	public final void showFrame() {
		setState(DecoderState.SHOW_FRAME);
		wakeUp();
	}

	/**
	 * Public way of asking the decoder to shut down.
	 */
	public final void requestRelease() {
		setState(DecoderState.TO_RELEASE);
		wakeUp();
	}

	public final DecoderState getDecoderState() {
		return state;
	}

	/**
	 * Blocks in USERPAUSED, BUFFERED or ENDOFTRACK until notified, then runs any pending seek on
	 * this thread.
	 */
	protected void waitIfPaused() {
		if (failed)
			return;

		synchronized (this) {
			if (state == DecoderState.USERPAUSED || state == DecoderState.BUFFERED || state == DecoderState.ENDOFTRACK) {

				log(Log.DEBUG, ">Locked at state : " + state.name());

				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
					// Set again, so that the run loop sees it and stops.
					interrupt();
				}

				log(Log.DEBUG, "<Unlocked at state : " + state.name());
			}
		}

		// Check once more the state, it could have changed in the mean time
		// (seek)
		if (state == DecoderState.NEEDSFLUSH) {
			try {
				setState(DecoderState.SEEKING);
				// seekTime milliseconds → microseconds for seekTo.
				seekTo(seekTime * 1000, true);
			} catch (Exception e) {
				e.printStackTrace();
				failed = true;
			}
		}
	}

	public void run() {

		/**
		 * Load phase
		 ***/
		try {
			load();
		} catch (IOException e) {
			try {
				e.printStackTrace();
				log(Log.INFO, "Trying to load again...");
				load();
			} catch (IOException e2) {
				e2.printStackTrace();
				setState(DecoderState.ERROR);
				return;
			}
		}

		/**
		 * Perform decoding
		 **/
		while (!Thread.interrupted() && state != DecoderState.TO_RELEASE && !failed) {
			// waiting for Resume.
			waitIfPaused();

			// Force input stream playback.
			// Get all the input compressed frame and pass it to the decoder
			while (feedInput() && !isInterrupted())
				;

			// Check again for Resume, user maybe paused meanwhile
			waitIfPaused();

			// Request output by the decoder.
			readOutput();

			// Check again for Resume, user maybe paused meanwhile
			waitIfPaused();

			// Override the pause state if the user asked for rendering while
			// paused.
			if (state == DecoderState.PLAYING || state == DecoderState.SHOW_FRAME)
				renderFrame();

			// End of track is reported only after extractor EOF plus a quiet gap with no released
			// output: 60 ms in low-latency mode, 120 ms otherwise.
			if (endOfStream && outputIndex < 0) {
				if (System.currentTimeMillis() - lastOutputTime > (lowLatency ? 60 : 120)) {
					log(Log.DEBUG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
					onEndOfStream();
				}
			}

			waitIfPaused();
		}

		// Codec and extractor are released on the decoding thread once the loop exits.
		releaseDecoder();

		if (null != extractor) {
			extractor.release();
			extractor = null;
		}

		log(Log.DEBUG, "Thread done, decoder/extractor released");
	}

	/**
	 * No-op override so Thread.start() cannot bypass startThread, which calls super.start().
	 */
	public synchronized void start() {
		// !!!!!!!!!!!Do not call!!!!!!!!!!!
		// Please use startThread() instead.
	}
}
