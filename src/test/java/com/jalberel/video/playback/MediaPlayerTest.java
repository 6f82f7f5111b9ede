/*
 * Plays test tracks through the real player classes. The shadow extractor serves tracks keyed by
 * the first line of whatever file the player opens, and the shadow codecs copy samples through
 * while recording the surfaces they are configured with. setUp builds the activity, which
 * initialises MediaPlayerBuilder, and calls the renderer's surface callbacks. Each test adds its
 * tracks before creating a player, then draws frames on the test thread until the player reaches
 * the state it expects, failing after 5 s. After each test every player is released.
 */
package com.jalberel.video.playback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import com.jalberel.video.playback.MediaPlayer.LuaState;
import com.mirolia.moai.MoaiActivity;
import com.mirolia.moai.MoaiActivityTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Video playback as the engine runs it: MediaPlayerBuilder initialised by MoaiActivity, and the
 * test thread acting as MoaiRenderer's GL thread. Video samples are 40 ms apart.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {

    /**
     * This is both codecs' buffer size in bytes; a video track holds 10 such samples, and 10 × 40
     * ms gives 0.4 s.
     */
    private static final int SAMPLE = 16;

    /** A codec that fails from the moment a test says so. */
    @Implements(MediaCodec.class)
    public static class FailingMediaCodec extends ShadowMediaCodec {
        /**
         * The flag is static and volatile because the test thread sets it while the decoder's
         * thread reads it.
         */
        static volatile boolean failing;

        @Implementation
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            // Until the flag is set the codec behaves normally, so a player can still become ready
            // and the failure comes during playback.
            if (failing) {
                throw new IllegalStateException("codec failed");
            }
            return super.native_dequeueOutputBuffer(info, timeoutUs);
        }
    }

    /** An audio track that takes at most 6 bytes a write, as one paused amid a write does. */
    @Implements(AudioTrack.class)
    public static class SlowAudioTrack extends ShadowAudioTrack {
        @Implementation
        protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
            // Capping each write at 6 bytes makes a 16-byte sample go out in parts, 6 + 6 + 4, so
            // the player must resume each write at the right offset.
            return super.native_write_byte(data, offset, Math.min(size, 6), format, blocking);
        }
    }

    private ActivityController<MoaiActivity> controller;
    private GLSurfaceView.Renderer renderer;
    /** The surfaces the video codecs were configured with, and any sample decoded into a released one. */
    private final List<Surface> surfaces = new ArrayList<>();
    /**
     * Set on the decoding thread when the newest configured surface is no longer valid.
     */
    private boolean decodedIntoReleasedSurface;
    /** While set, the video codec holds the samples queued to it. */
    private volatile boolean decodingHeld;

    /** Keys a descriptor by the line at the offset the project opened it at. */
    private static String keyAt(FileDescriptor fd, long offset) {
        // 32 bytes is enough for the first line of every key used here.
        ByteBuffer buffer = ByteBuffer.allocate(32);
        try {
            // A positional read leaves the descriptor's own position alone. The offset matters for
            // the expansion file, whose stored entry starts partway into the zip.
            new FileInputStream(fd).getChannel().read(buffer, offset);
        } catch (IOException e) {
            // The error text becomes the key, and no track is registered under it.
            return e.toString();
        }
        // Only the bytes actually read are decoded, and the text is cut at the first newline, so
        // the newline written after each key is not part of it.
        return new String(buffer.array(), 0, buffer.position(), StandardCharsets.US_ASCII).split("\n")[0];
    }

    private static void addTrack(String key, MediaFormat format, long durationUs, byte[] samples) {
        // This duration is what getDuration reports: 400_000 µs is 0.4 s.
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(key), format, samples);
    }

    /** A local file holding the key, as the path the engine names. */
    private static String localFile(String key) throws IOException {
        // Each call makes its own temporary file, which holds only the key and a newline.
        File file = File.createTempFile(key, ".media");
        Files.write(file.toPath(), (key + "\n").getBytes(StandardCharsets.US_ASCII));
        return file.getPath();
    }

    private static void addVideo(String key) {
        // An H.264 640×360 track of 0.4 s made of zero bytes; the content doesn't matter because
        // the codec copies input to output.
        addTrack(key, MediaFormat.createVideoFormat("video/avc", 640, 360), 400_000, new byte[10 * SAMPLE]);
    }

    @Before
    public void setUp() {
        // The pool's singleton is cleared so that no surface from an earlier test carries over.
        ReflectionHelpers.setStaticField(SurfacePool.class, "instance", null);
        // Tracks are looked up by the file's content rather than its path, so asset, local and
        // expansion sources all reach the tracks added here.
        DataSource.setFileDescriptorTransform(MediaPlayerTest::keyAt);
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(SAMPLE, SAMPLE,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // The decoder's own thread spins here while held, so a test can keep a
                        // seek in LOADING.
                        while (decodingHeld) {
                            Thread.yield();
                        }
                        // Only the newest surface is checked: after invalidation, decoding into
                        // the older surface would set the flag.
                        decodedIntoReleasedSurface |= !surfaces.get(surfaces.size() - 1).isValid();
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface,
                            android.media.MediaCrypto crypto, int flags) {
                        // One entry per configure, so a second entry means the video codec was set
                        // up again on a new surface.
                        surfaces.add(surface);
                    }
                }));
        // Raw audio passes through unchanged, so the bytes written to the AudioTrack can be
        // compared with the track's own bytes.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(SAMPLE, SAMPLE, (in, out) -> out.put(in)));
        // setup runs onCreate, where MediaPlayerBuilder.initialize gets the activity.
        controller = Robolectric.buildActivity(MoaiActivity.class).setup();
        renderer = MoaiActivityTest.renderer(controller.get());
        // Created and then changed, in the GL thread's order, so the pool has a sized surface
        // before any player is made.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 640, 360);
    }

    @After
    public void releasePlayers() {
        // Uses the same release path as the activity's onDestroy, for every player the test
        // created.
        MediaPlayerBuilder.onRelease();
    }

    /** Polls until done, for at most 5 s, running the step before each pause. */
    private static void waitUntil(BooleanSupplier done, Runnable step) throws InterruptedException {
        // The deadline is absolute, so time spent in the steps counts against it, and a timeout
        // fails the test through the assertion.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            step.run();
            Thread.sleep(5);
        }
    }

    /** Draws frames, as the GL thread does, until done. */
    private void drawUntil(BooleanSupplier done) throws InterruptedException {
        // One frame is drawn per pass, roughly every 5 ms, until done.
        waitUntil(done, () -> renderer.onDrawFrame(null));
    }

    private MediaPlayer ready(String video, String audio, int loops) throws InterruptedException {
        MediaPlayer player = MediaPlayerBuilder.createMediaPlayer(video, audio, loops);
        // Frames are drawn while waiting, since the decoders get their surfaces through the GL
        // thread.
        drawUntil(() -> player.getState() == LuaState.READYTOPLAY);
        return player;
    }

    private void playToTheEnd(MediaPlayer player) throws InterruptedException {
        // A rate of 1.0 is normal speed.
        player.play(1.0);
        drawUntil(() -> player.getState() == LuaState.ENDED);
        // At the end the position is the track's duration, 0.4 s, not the time of the last sample,
        // which is 0.36 s.
        assertEquals(0.4, player.getPosition(), 1e-9);
    }

    @Test
    public void playsAVideoToItsEnd() throws Exception {
        addVideo("asset-clip");
        MediaPlayer player = ready("clip.mp4", null, 1);
        assertEquals(0.4, player.getDuration(), 1e-9);
        player.play(1.0);
        // The rate reflects play at once, before any frame is drawn.
        assertEquals(1, player.getRate());
        drawUntil(() -> player.getState() == LuaState.ENDED);
        assertEquals(0.4, player.getPosition(), 1e-9);
    }

    @Test
    public void opensTheExpansionFileThenALocalPathThenAnAssetUnderLua() throws Exception {
        ShadowEnvironment.addExternalDir("external");
        // The file follows the expansion pattern main.<version>.<package>.obb, here with version
        // 1, in the app's OBB directory.
        File obb = new File(controller.get().getObbDir(), "main.1.com.jalberel.host.obb");
        obb.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            // other.txt comes first, so the video entry starts away from the zip's start and only
            // a correct offset finds its key.
            for (String name : new String[] {"other.txt", "videos/clip.mp4"}) {
                byte[] data = ("expansion-" + name + "\n").getBytes(StandardCharsets.US_ASCII);
                ZipEntry entry = new ZipEntry(name);
                // Entries are STORED, uncompressed, so their bytes can be read straight from the
                // zip at an offset; a STORED entry needs its size and CRC set before putNextEntry.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                CRC32 crc = new CRC32();
                crc.update(data);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(data);
            }
        }
        addVideo("expansion-videos/clip.mp4");
        // The path with a doubled slash still finds the entry videos/clip.mp4 in the expansion
        // file.
        assertTrue(ready("videos//clip.mp4", null, 1).isActive());

        addVideo("local-clip");
        // A path that exists on disk is opened directly.
        assertTrue(ready(localFile("local-clip"), null, 1).isActive());

        addVideo("asset-clip");
        // clip.mp4 is neither in the expansion file nor on disk, so it comes from the assets.
        assertTrue(ready("clip.mp4", null, 1).isActive());

        MediaPlayer missing = MediaPlayerBuilder.createMediaPlayer("missing.mp4", null, 1);
        // A path that is found nowhere is in ERROR at once, with no frame drawn, and reports
        // position 0.
        assertEquals(LuaState.ERROR, missing.getState());
        assertFalse(missing.isActive());
        assertEquals(0, missing.getPosition(), 0);
    }

    @Test
    public void pausesResumesStopsAndSeeks() throws Exception {
        addVideo("asset-clip");
        MediaPlayer player = ready("clip.mp4", null, 1);
        player.play(1.0);
        drawUntil(() -> player.getPosition() > 0.1);
        player.pause();
        // pause sets the rate to 0 and play sets it back to 1, both at once.
        assertEquals(0, player.getRate());
        player.play(1.0);
        assertEquals(1, player.getRate());

        player.stop();
        // stop goes back to READYTOPLAY at position 0, not to ENDED.
        drawUntil(() -> player.getState() == LuaState.READYTOPLAY);
        assertEquals(0, player.getPosition(), 1e-9);

        // Holding the decoder keeps the seek from finishing, so the state and position during the
        // seek can be seen.
        decodingHeld = true;
        player.setPosition(0.2);
        Thread.sleep(100);
        assertEquals(LuaState.LOADING, player.getState());
        // While loading, the position already reads as the seek target.
        assertEquals(0.2, player.getPosition(), 1e-9);
        decodingHeld = false;
        drawUntil(() -> player.getState() == LuaState.READYTOPLAY);
        // 0.2 s falls exactly on a sample (5 × 40 ms), so the seek lands on it without rounding.
        assertEquals(0.2, player.getPosition(), 1e-9);
        playToTheEnd(player);
    }

    @Test
    public void endsASegmentAtItsMarkerThenPlaysOn() throws Exception {
        addVideo("asset-clip");
        MediaPlayer player = ready("clip.mp4", null, 1);
        // The marker ends a segment at 0.2 s with rate 0 and state SEGMENT_ENDED, not ENDED.
        player.setMarker(0.2);
        player.play(1.0);
        drawUntil(() -> player.getState() == LuaState.SEGMENT_ENDED);
        assertEquals(0.2, player.getLastSegmentEndPosition(), 1e-9);
        assertEquals(0.2, player.getPosition(), 1e-9);
        assertEquals(0, player.getRate());
        // Playing again goes on from the marker to the end.
        playToTheEnd(player);
    }

    @Test
    public void loopsWhenAskedToPlayMoreThanOnce() throws Exception {
        addVideo("asset-clip");
        // With 2 loops the clip plays twice.
        MediaPlayer player = ready("clip.mp4", null, 2);
        player.play(1.0);
        // The position first gets near the end; a later drop below 0.1 s can only come from the
        // second pass.
        drawUntil(() -> player.getPosition() > 0.3);
        // Played again from the start instead of ending.
        drawUntil(() -> player.getPosition() > 0 && player.getPosition() < 0.1);
        // Between passes the state stays READYTOPLAY and is never ENDED.
        assertEquals(LuaState.READYTOPLAY, player.getState());
    }

    @Test
    public void followsASeparateAudioTrackAsItsClock() throws Exception {
        addVideo("asset-clip");
        // Audio samples are 100 ms apart, so a seek lands on 0.2 s where the video lands on 0.24 s.
        addTrack("local-audio", MediaFormat.createAudioFormat("audio/raw", 44100, 2), 400_000, new byte[4 * SAMPLE]);
        MediaPlayer player = ready("clip.mp4", localFile("local-audio"), 1);
        player.setPosition(0.25);
        drawUntil(() -> player.getState() == LuaState.READYTOPLAY);
        // Both tracks seek to the sample at or before 0.25 s: audio 2 × 0.1 = 0.2 and video 6 ×
        // 0.04 = 0.24, and the audio's position is the one reported.
        assertEquals(0.2, player.getPosition(), 1e-9);
        playToTheEnd(player);
    }

    @Test
    @Config(shadows = SlowAudioTrack.class)
    public void writesEachAudioByteOnceAndInOrder() throws Exception {
        addVideo("asset-clip");
        // The last sample is shorter than the others.
        byte[] audio = new byte[3 * SAMPLE + 8];
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) i;
        }
        addTrack("local-audio", MediaFormat.createAudioFormat("audio/raw", 44100, 2), 400_000, audio);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Every byte the track accepts is collected, so the partial writes of the slow track
        // arrive as several chunks.
        ShadowAudioTrack.addAudioDataListener((track, data, audioFormat) -> written.write(data, 0, data.length));
        playToTheEnd(ready("clip.mp4", localFile("local-audio"), 1));
        // Equal arrays mean each byte was written once and in order, including the short last
        // sample.
        assertArrayEquals(audio, written.toByteArray());
    }

    @Test
    @Config(shadows = FailingMediaCodec.class)
    public void aFailingCodecIsReportedAsAnError() throws Exception {
        addVideo("asset-clip");
        MediaPlayer player = ready("clip.mp4", null, 1);
        // The flag is set only after the player is ready, so the failure happens during playback.
        FailingMediaCodec.failing = true;
        player.play(1.0);
        drawUntil(() -> player.getState() == LuaState.ERROR);
        // Reset because the flag is static and would otherwise fail later codecs.
        FailingMediaCodec.failing = false;
    }

    @Test
    public void playsOnToItsEndOnAFreshSurfaceAfterTheSurfacesAreInvalidated() throws Exception {
        addVideo("asset-clip");
        MediaPlayer player = ready("clip.mp4", null, 1);
        player.play(1.0);
        drawUntil(() -> player.getPosition() > 0.1);
        // A new surface, as after a lost GL context, invalidates the pool in the middle of
        // playback.
        renderer.onSurfaceCreated(null, null);
        drawUntil(() -> player.getState() == LuaState.ENDED);
        // Exactly two configures took place: one on the first surface and one on the surface made
        // after invalidation.
        assertEquals(2, surfaces.size());
        assertFalse(decodedIntoReleasedSurface);
        // The GL thread draws the fresh surface.
        PooledSurface drawn = ReflectionHelpers.getField(SurfacePool.getInstance(), "currentSurface");
        // The pool's current surface is the codec's second surface.
        assertSame(surfaces.get(1), drawn.getSurface());
    }

    @Test
    public void twoPlayersCreatedInOneFrameBothGetReady() throws Exception {
        addVideo("local-first");
        addVideo("local-second");
        MediaPlayer first = MediaPlayerBuilder.createMediaPlayer(localFile("local-first"), null, 1);
        MediaPlayer second = MediaPlayerBuilder.createMediaPlayer(localFile("local-second"), null, 1);
        // Both decoders ask for a surface before a frame is drawn.
        for (MediaPlayer player : new MediaPlayer[] {first, second}) {
            // videoDecoder holds the player's decoding thread.
            Thread decoder = ReflectionHelpers.getField(player, "videoDecoder");
            // WAITING or BLOCKED means the decoder has asked for its surface and is held there.
            // The empty step means no frame is drawn in the meantime.
            waitUntil(() -> decoder.getState() == Thread.State.WAITING || decoder.getState() == Thread.State.BLOCKED, () -> { });
        }
        // A deadlock blocks the GL thread inside onDrawFrame, so it draws apart from the deadline.
        Thread glThread = new Thread(() -> {
            try {
                drawUntil(() -> first.getState() == LuaState.READYTOPLAY
                        && second.getState() == LuaState.READYTOPLAY);
            } catch (InterruptedException | AssertionError e) {
                // Seen through the states below.
            }
        });
        // As a daemon, a thread stuck in onDrawFrame can't keep the JVM alive.
        glThread.setDaemon(true);
        glThread.start();
        // The join waits 10 s, longer than drawUntil's 5 s limit, so a thread still alive after it
        // means onDrawFrame never returned.
        glThread.join(10000);
        assertFalse("the GL thread is stuck in onDrawFrame", glThread.isAlive());
        assertEquals(LuaState.READYTOPLAY, first.getState());
        assertEquals(LuaState.READYTOPLAY, second.getState());
    }

    @Test
    public void theActivityLifecycleReachesEveryPlayer() throws Exception {
        addVideo("asset-clip");
        MediaPlayer first = ready("clip.mp4", null, 1);
        MediaPlayer second = ready("clip.mp4", null, 1);
        first.play(1.0);
        second.play(1.0);
        // Pausing the activity reaches every player, so both rates drop to 0.
        controller.pause();
        assertEquals(0, first.getRate());
        assertEquals(0, second.getRate());
        controller.resume();
        assertEquals(1, first.getRate());
        assertEquals(1, second.getRate());
        // Destroying the activity releases every player, so neither is active any more.
        controller.pause().stop().destroy();
        assertFalse(first.isActive());
        assertFalse(second.isActive());
    }
}
