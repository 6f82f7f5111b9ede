/*
 * Measures microphone loudness in decibels relative to full scale. init sizes a 16-bit PCM
 * AudioRecord at its minimum buffer. start begins recording and spawns a LevelThread that keeps
 * writing the latest level into the shared level field, and getLevel polls that field. The
 * expected order is init, start, then getLevel, ending with stop or release. The level field is
 * read and written only while holding this instance's lock.
 */
package com.jalberel.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class AudioSampler {

	/**
	 * Returned by getLevel when no level arrives within its wait.
	 */
	public static final float VALUE_ON_FAILURE = -40.0f;

	int bufferSize;
	short[] buffer = null;
	AudioRecord recorder = null;
	LevelThread levelThread = null;
	/**
	 * NaN means LevelThread has not yet stored a level.
	 */
	Double level = Double.NaN;

	public double getLevel() {
		// getLevel waits up to about 1000 ms and checks every 10 ms. Example: if the first level
		// appears at 35 ms, the loop sleeps four times (40 ms) and then returns it.
		final int totalInterval = 1000;
		final int sampleInterval = 10;
		int times = 0;
		boolean valueNotRead = false;
		double audioLevel = VALUE_ON_FAILURE;

		do {
			if (valueNotRead) {
				times += sampleInterval;

				try {
					Thread.sleep(sampleInterval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			synchronized (this) {
				valueNotRead = level.isNaN();
			}
		} while (times < totalInterval && valueNotRead);

		if (valueNotRead == false) {
			synchronized (this) {
				audioLevel = level;
			}
		}

		return audioLevel;
	}

	public void init(int sampleRate, int channels) {
		final int channelConfig = (channels == 2 ? AudioFormat.CHANNEL_IN_STEREO
				: AudioFormat.CHANNEL_IN_MONO);

		bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig,
				AudioFormat.ENCODING_PCM_16BIT);
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
				channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		buffer = new short[bufferSize];
	}

	public void release() {
		if (recorder != null) {
			// Stopping first ends LevelThread's loop; the recorder is released once it has ended.
			stop();
			if (levelThread != null) {
				try {
					levelThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			recorder.release();
			recorder = null;
		}
	}

	public void start() {
		// Does nothing if the recorder is not initialized or is already recording, so a second
		// start spawns no second thread.
		if (recorder != null && recorder.getState() != AudioRecord.STATE_UNINITIALIZED
				&& recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
			recorder.startRecording();
			levelThread = new LevelThread(this);
			levelThread.start();
		}
	}

	public void stop() {
		if (recorder != null && recorder.getState() != AudioRecord.STATE_UNINITIALIZED &&
            recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
			recorder.stop();
		}
	}
}
