/*
 * Plays one clip from a video decoder and an optional audio decoder, and reports its state and
 * positions in seconds. The constructor finds each file in the expansion zip, then on disk, then
 * in the assets under lua/, and starts the decoder threads. The audio decoder is the clock if
 * present, otherwise an ElapsedClock is, and the video decoder is given that clock. The decoders
 * call back through DecoderListener for first buffer, end of track and marker, and these callbacks
 * drive the LuaState. A play request made before both decoders are ready is kept in pendingPlay
 * and carried out once they are.
 */
package com.jalberel.video.playback;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.mirolia.moai.Moai;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class MediaPlayer implements DecoderListener {

	public enum LuaState {
		UNKNOWN,
		LOADING,
		READYTOPLAY,
		SEGMENT_ENDED,
		ENDED,
		ERROR
	}

	/**
	 * Both ready flags must be true before the player becomes READYTOPLAY.
	 */
	private boolean 			audioReady = false;
	private AudioDecoder 		audioDecoder;
	private PlaybackClock 		clock;
	private Context				context = null;
	private boolean 			looping;
	private boolean 			pendingPlay;
	private int 				savedRate;
	/**
	 * Milliseconds. A value of -1 means no segment has ended.
	 */
	private double 				segmentEndPosition = -1;
	private String 				sourceName;
	
	/**
	 * Milliseconds. Reported by getPosition while LOADING.
	 */
	private double 				seekPosition = 0.0;
	private LuaState 			state;
	private boolean 			videoReady = false;
	private VideoTrackDecoder 	videoDecoder;
	private boolean 			hasError = false;

	public MediaPlayer(Context context, String videoFilename, String audioFilename, int loops) {
		Log.d("PZMediaPlayer", "Creating MediaPlayer");
		
		state = LuaState.UNKNOWN;
		pendingPlay = false;
		sourceName = null;
		videoDecoder = null;
		audioDecoder = null;
		
		// Any loops value above 1 makes playback restart at every end. A value of 1 or less plays
		// once.
		looping = loops > 1;
		
		this.context = context;
		
		state = LuaState.LOADING;
		hasError = false;
		reset();
		sourceName = videoFilename;

		final String sourceNameTxt = (sourceName == null) ? "UNKNOWN" : sourceName;
		
		Log.d("MediaPlayer", "[" + sourceNameTxt + "] - Load");				

		AudioDecoder newAudioDecoder = null;
		DataSource audioSource = openSource(audioFilename);
		if(audioSource != null) {
			newAudioDecoder = new AudioDecoder(audioSource.fileDescriptor, audioSource.offset, audioSource.length);
		}
		// The decoders and the ready flags are set before the threads start, since a thread's
		// first buffer is matched against them.
		audioDecoder = newAudioDecoder;
		// With no audio decoder, audio counts as ready, so only the video's first buffer is waited
		// for.
		audioReady = (audioDecoder == null);
		if(newAudioDecoder != null) {
			newAudioDecoder.setLogPrefix(audioFilename);
			newAudioDecoder.setListener(this);
			newAudioDecoder.startThread();
			if(newAudioDecoder.hasFailed()) {
				hasError = true;
			}
		}
		clock = (audioDecoder != null) ? audioDecoder : new ElapsedClock();
		
		VideoTrackDecoder newVideoDecoder = null;		
		DataSource videoSource = openSource(videoFilename);
		if(videoSource != null) {
			newVideoDecoder = new VideoTrackDecoder(videoSource.fileDescriptor, videoSource.offset, videoSource.length, clock);
		}
		videoDecoder = newVideoDecoder;
		if(newVideoDecoder != null) {
			newVideoDecoder.setLogPrefix(videoFilename);
			newVideoDecoder.setLowLatency(looping);
			newVideoDecoder.setListener(this);
			newVideoDecoder.startThread();
			if(newVideoDecoder.hasFailed()) {
				hasError = true;
			}			
		}
		
		// Only a missing video decoder counts as failure. A missing or unopened audio file still
		// lets the video play on an ElapsedClock.
		if(hasError || !hasDecoder()) {
			reset();
			state = LuaState.ERROR;
		}
	}

	/**
	 * Looks a name up in the expansion zip, then as a local path, then as an asset under lua/, and
	 * returns null when none of these holds it. Double slashes are collapsed first, so a//b.mp4
	 * becomes a/b.mp4.
	 */
	private DataSource openSource(String name) {
		if(name == null) {
			return null;
		}
		
		name = name.replace("//", "/");
		
		if(context == null) {
			Log.e("PZMediaPlayer", "Context not set ! Cannot load from expansion !");
		}
		else {
			ZipResourceFile expansionFile = null;
			try {
				// The patch version is 0, so only the main expansion file at Moai's expansion
				// version is searched.
				expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context, Moai.getExpansionVersion(), 0);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(expansionFile != null) {
				AssetFileDescriptor afd = expansionFile.getAssetFileDescriptor(name);
				if(afd != null) {
					return new DataSource(afd);
				}
			}
		}
		Log.d("PZMediaPlayer", "File " + name + " is not in expansion file");

		File file = new File(name);
		if(file.exists()) {
			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(file, "r");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if(raf != null) {
				try {
					return new DataSource(raf.getFD());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Log.d("PZMediaPlayer", "File " + name + " is not a local file");

		if(context == null) {
			Log.e("PZMediaPlayer", "Context not set ! Cannot load from assets !");
		}
		else {
			name = "lua/" + name;
			AssetFileDescriptor afd = null;
			try {
				afd = context.getAssets().openFd(name);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(afd != null) {
				return new DataSource(afd);
			}
		}
		Log.d("PZMediaPlayer", "File " + name + " is not an asset file");
		
		Log.e("PZMediaPlayer", "File not found : " + name);
		return null;
	}
	
	/**
	 * Release is only requested from each decoder. Dropping the references right after makes later
	 * callbacks from those decoders fail the identity checks in the listener methods.
	 */
	private void reset() {
		Log.d("PZMediaPlayer","MediaPlayer cleaning up old decoders.");

		videoReady = false;
		audioReady = false;

		if(videoDecoder != null) {
			videoDecoder.requestRelease();
		}
		if(audioDecoder != null) {
			audioDecoder.requestRelease();			
		}
		
		videoDecoder = null;
		audioDecoder = null;
		segmentEndPosition = -1;
	}

	private boolean hasDecoder() {
		return (videoDecoder != null);
	}

	/**
	 * Converts the video duration to seconds, for example 12500 ms to 12.5. Returns 0 when there
	 * is no decoder or the duration is 0.
	 */
	public double getDuration() {
		double duration = 0.0f;

		if(hasDecoder()) {
			double durationMs = videoDecoder.getDuration();
			if(durationMs != 0) {
				duration = durationMs / 1000.0f;
			}
		}

		return duration;
	}
	
	public double getLastSegmentEndPosition() {
		return (hasDecoder() && segmentEndPosition != -1) ? (segmentEndPosition / 1000.0f) : -1;
	}

	/**
	 * Picks a source of time by state: the stored segment end, the full duration, the pending seek
	 * target, or the live clock. The result is always divided into seconds.
	 */
	public double getPosition() {
		if(!hasDecoder()) {
			return 0;
		}
		
		double position = 0.0f;
		
		if(state == LuaState.SEGMENT_ENDED) {
			position = segmentEndPosition;
		}
		else if(state == LuaState.ENDED) {
			position = videoDecoder.getDuration();
		}
		else if(state == LuaState.LOADING) {
			position = seekPosition;
		}
		else {
			position = clock.getTimeMs();
		}
		
		return (position / 1000.0f);
	}

	public int getRate() {
		if(!hasDecoder()) {
			return 0;
		}
		
		return clock.getRate();
	}
	
	/**
	 * The error flag is sticky. Once either decoder has failed, ERROR is returned from then on
	 * whatever state holds.
	 */
	public LuaState getState() {
		if(hasDecoder()) {
			if(videoDecoder.hasFailed() || 
					(audioDecoder != null && audioDecoder.hasFailed())) {
				hasError = true;
			}
		}		
		return (hasError) ? LuaState.ERROR : state;
	}
	
	public boolean isActive() {
		return hasDecoder();
	}

	@Override
	public void onEndOfTrack(final DecoderThread decoder) {
		// Each decoder reports its own end. Action is taken only once the video and any audio
		// decoder are both at ENDOFTRACK.
		if(hasDecoder() && videoDecoder.getDecoderState() == DecoderState.ENDOFTRACK && 
			(audioDecoder == null || audioDecoder.getDecoderState() == DecoderState.ENDOFTRACK)) {
			if(looping) {
				// The restart runs on a new thread instead of the calling one.
				Thread playThread = new Thread(new PlayRunnable(this));
				playThread.start();
			}
			else {
				Log.d("PZMediaPlayer", "End of track! Looping disabled");
				synchronized(this) {
					Log.d("PZMediaPlayer","Playback ended");
					state = LuaState.ENDED;
				}
			}
		}
	}

	@Override
	public void onFirstBufferReceived(DecoderThread decoder) {
		synchronized(this) {
			// The flags are only ever set here. They are cleared by setPosition and reset, so this
			// readiness step runs again after every seek.
			videoReady |= (videoDecoder == decoder);
			audioReady |= (audioDecoder == decoder);

            if (decoder == videoDecoder) {
                Log.d("PZMediaPlayer", "Video ready!");
            }
            if (decoder == audioDecoder) {
                Log.d("PZMediaPlayer", "Audio ready!");
            }

			if(videoReady && audioReady) {				
				if(videoDecoder != null) {
					videoDecoder.markReady();
				}
				if(audioDecoder != null) {
					audioDecoder.markReady();
				}
				
				state = LuaState.READYTOPLAY;
				
				if(pendingPlay) {
					play(1.0f);
				}
			}
		}
	}

	@Override
	public void onMarkerReached(DecoderThread decoder, double marker) {
		// On a video marker, the audio marker is pushed to Double.MAX_VALUE so it cannot fire as
		// well, and the video is paused.
		if(decoder == videoDecoder) {
			if(audioDecoder != null) {
				audioDecoder.setMarker(Double.MAX_VALUE);
			}
			videoDecoder.pause();
		}
		else if(videoDecoder.getDecoderState() != DecoderState.ENDOFTRACK) {
			return;
		}
				
		clock.pause();
		segmentEndPosition = marker;
		state = LuaState.SEGMENT_ENDED;
	}
	
	public void pause() {
		if(hasDecoder()) {
			final String sourceNameTxt = (sourceName == null) ? "UNKNOWN" : sourceName;
			Log.d("MediaPlayer", "[" + sourceNameTxt + "] - Pause");

			videoDecoder.pause();
			clock.pause();
		}
	}

	/**
	 * A rate of 0 only shows a frame when ready. Any other rate starts playback from READYTOPLAY
	 * or SEGMENT_ENDED, or is kept pending. At end of track, the seek to 0 sets LOADING, so the
	 * play waits for onFirstBufferReceived.
	 */
	public void play(double rate) {
		if(!hasDecoder()) {
			return;
		}
				
		if(videoDecoder.getDecoderState() == DecoderState.ENDOFTRACK) {
			setPosition(0.0);
		}

		final String sourceNameTxt = (sourceName == null) ? "UNKNOWN" : sourceName;

		Log.d("MediaPlayer", "[" + sourceNameTxt + "] - Play rate " + rate);

		if(rate == 0.0) {
			if(state == LuaState.READYTOPLAY) {
				videoDecoder.showFrame();
			}
		}
		else {
			segmentEndPosition = -1;
			if(state == LuaState.READYTOPLAY || state == LuaState.SEGMENT_ENDED) {
				pendingPlay = false;
				Log.d("PZMediaPlayer","Playback started");
				state = LuaState.READYTOPLAY;
				videoDecoder.play();
				clock.play();			
			}
			else {
				pendingPlay = true;
			}
		}		
	}

	public void release() {
		final String sourceNameTxt = (sourceName == null) ? "UNKNOWN" : sourceName;

		Log.d("MediaPlayer", "[" + sourceNameTxt + "] - Release");
		reset();
	}

	/**
	 * savedRate is 0 until save runs, so a restore without a prior save only shows a frame.
	 */
	public void restore() {
		play(savedRate);
	}

	public void save() {
		if(hasDecoder()) {
			savedRate = clock.getRate();
			pause();
		}
	}

	/**
	 * Takes seconds and passes milliseconds to both decoders, for example 2.5 to 2500. A negative
	 * value becomes Double.MAX_VALUE, and 0 is passed unchanged.
	 */
	public void setMarker(double timestamp) {
		if(hasDecoder()) {
			if(timestamp < 0) {
				timestamp = Double.MAX_VALUE;
			}
			else if(timestamp != 0.0f) {
				timestamp *= 1000.0;
			}
			videoDecoder.setMarker(timestamp);
			if(audioDecoder != null) {
				audioDecoder.setMarker(timestamp);
			}
		}
	}

	/**
	 * Takes seconds, for example 3.0 seeks both decoders to 3000 ms. It switches to LOADING and
	 * clears the ready flags, so the first buffers after the seek bring the player back to
	 * READYTOPLAY.
	 */
	public void setPosition(double position) {
		if(hasDecoder()) {
			seekPosition = position * 1000.0;
			state = LuaState.LOADING;
			segmentEndPosition = -1;
			
			Log.d("PZMediaPlayer","Position : "+position);
			
			videoReady = false;
			audioReady = (audioDecoder == null);
			videoDecoder.requestSeek(position*1000.0);
			clock.requestSeek(position*1000.0);
		}
	}
	
	public void stop() {
		final String sourceNameTxt = (sourceName == null) ? "UNKNOWN" : sourceName;

		Log.d("MediaPlayer", "[" + sourceNameTxt + "] - Stop");

		// Pausing first keeps the clock from running while the seek to the start is loading.
		pause();
		setPosition(0.0);
	}
}
