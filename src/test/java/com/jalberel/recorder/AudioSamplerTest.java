/*
 * Tests the sampler against a recording source that returns nothing until a time the test sets,
 * and a fixed sine after it. The measured level is compared in dBFS with that sine's value, a
 * source that never delivers checks the one-second timeout, and live LevelThreads tied to the
 * sampler are counted to check that each recording gets one thread.
 */
package com.jalberel.recorder;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * AudioSampler on Robolectric's AudioRecord, fed a sine at half of full scale after a delay.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioSamplerTest {

    /** dBFS of a sine at half of full scale: its RMS, 0.5 / sqrt(2), against full scale. */
    private static final double HALF_SCALE_SINE = 20 * Math.log10(0.5 / Math.sqrt(2));

    /**
     * Volatile because the test thread writes it while the reading thread reads it; Long.MAX_VALUE
     * means samples never come.
     */
    private volatile long firstSampleAt;

    @Before
    public void setUp() {
        firstSampleAt = Long.MAX_VALUE;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    // Each read sleeps 5 ms, which paces the reading loop. An interrupt ends the
                    // read with 0 samples.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return 0;
                }
                if (System.currentTimeMillis() < firstSampleAt) {
                    return 0;
                }
                // The count is rounded down to a multiple of 8, the sine's period in samples, so
                // every read holds whole cycles and the RMS is exact: 1000 asked gives 1000, and
                // 1003 gives 1000.
                int samples = sizeInShorts - sizeInShorts % 8;
                for (int i = 0; i < samples; i++) {
                    // 16384 is half of the 32768 full scale of 16-bit samples.
                    audioData[offsetInShorts + i] = (short) Math.round(16384 * Math.sin(Math.PI * i / 4));
                }
                return samples;
            }
        });
    }

    private static long levelThreads(AudioSampler sampler) {
        // Counts the LevelThreads of this sampler among all the JVM's live threads; threads of
        // other samplers are not counted.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread instanceof LevelThread && ((LevelThread) thread).sampler == sampler).count();
    }

    @Test
    public void measuresTheMicrophoneLevelWhileRecording() throws Exception {
        // Samples start 200 ms after now, which is well inside the one-second wait of getLevel.
        firstSampleAt = System.currentTimeMillis() + 200;
        AudioSampler sampler = new AudioSampler();
        sampler.init(44100, 1);
        sampler.start();
        // The expected level is about -9.03 dBFS, checked within 0.1 dB.
        assertEquals(HALF_SCALE_SINE, sampler.getLevel(), 0.1);
        sampler.stop();
        sampler.release();
    }

    @Test
    public void reportsFailureWhenNoValueComesWithinASecond() {
        AudioSampler sampler = new AudioSampler();
        sampler.init(44100, 1);
        sampler.start();
        long asked = System.currentTimeMillis();
        // Samples never come, so the failure value arrives after about a second, checked to within
        // 200 ms.
        assertEquals(AudioSampler.VALUE_ON_FAILURE, sampler.getLevel(), 0);
        assertEquals(1000, System.currentTimeMillis() - asked, 200);
        sampler.release();
    }

    @Test
    public void startsOneLevelThreadPerRecordingAndStopsIt() throws Exception {
        AudioSampler sampler = new AudioSampler();
        sampler.init(44100, 1);
        sampler.start();
        // A second start while already recording must not add a second thread.
        sampler.start();
        assertEquals(1, levelThreads(sampler));
        sampler.stop();
        // stop does not wait for the thread to end, hence the 100 ms pause before counting.
        Thread.sleep(100);
        assertEquals(0, levelThreads(sampler));

        sampler.start();
        assertEquals(1, levelThreads(sampler));
        // release returns once the thread is done with the recorder.
        sampler.release();
        assertEquals(0, levelThreads(sampler));
    }
}
