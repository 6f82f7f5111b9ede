/*
 * While the sampler's recorder exists and is recording, reads one buffer of 16-bit samples per
 * pass and stores its RMS level in decibels on the sampler, holding the sampler's lock.
 */
package com.jalberel.recorder;

import android.media.AudioRecord;

final class LevelThread extends Thread {

    final AudioSampler sampler;

   LevelThread(AudioSampler sampler) {
        this.sampler = sampler;
    }

    @Override
    public final void run() {
        while (this.sampler.recorder != null &&
                this.sampler.recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            final int read = this.sampler.recorder.read(this.sampler.buffer, 0, this.sampler.bufferSize);

            double amplitude = 0;

            for (int i = 0; i < read; ++i) {
                // Scales each sample into the range -1 to 1, so the RMS below is the square root
                // of the mean of the squares.
                final double value = this.sampler.buffer[i] / 32768.0;
                amplitude += value * value;
            }

            amplitude = Math.sqrt(amplitude / read);

            synchronized (this.sampler) {

                // Example: a full-scale sine has an RMS of about 0.707, which gives about -3 dB.
                // All-zero samples give log10(0), which is negative infinity.
                this.sampler.level = 20 * Math.log10(amplitude);

            }
        }
    }

}
