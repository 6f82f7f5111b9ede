/*
 * Checks, through the exact order of GL calls, how OffscreenRenderer draws its texture, replaces
 * it on a new allocation, rebuilds after the current context changes, and uploads its quad and
 * shader. It also checks how ShaderProgram behaves when shader creation gives 0. RecordingGLES20
 * turns a handful of GLES20 calls into strings in one static list. LosingEGL14 derives the current
 * EGL context from a static counter, so bumping the counter stages a lost context. Each test
 * clears the list after its setup and compares what remains with an ordered list whose handles are
 * read from private fields by reflection.
 */
package com.jalberel.video.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;

import com.jalberel.utils.ShaderProgram;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * OffscreenRenderer and ShaderProgram on Robolectric's GLES20, whose calls are recorded here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {OffscreenRendererTest.RecordingGLES20.class, OffscreenRendererTest.LosingEGL14.class})
public class OffscreenRendererTest {

    // Each overridden method replaces ShadowGLES20's version outright and only records, except
    // glCreateShader, which forwards. Calls not overridden here keep Robolectric's behavior and
    // leave no entry, which is why no handle-generating call appears in the expected lists.
    @Implements(GLES20.class)
    public static class RecordingGLES20 extends ShadowGLES20 {
        /**
         * Static, so every test shares it; setUp empties it. Entries are matched as exact strings
         * of a verb and an int, such as "bindTexture 3".
         */
        static final List<String> calls = new ArrayList<>();
        /**
         * When set, glCreateShader returns 0, the value GL gives for a shader it could not create;
         * setUp turns it off again.
         */
        static boolean shadersFail;

        @Implementation
        protected static int glCreateShader(int type) {
            return shadersFail ? 0 : ShadowGLES20.glCreateShader(type);
        }

        @Implementation
        protected static void glBindFramebuffer(int target, int framebuffer) {
            calls.add("bindFramebuffer " + framebuffer);
        }

        @Implementation
        protected static void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
            calls.add("attach " + texture);
        }

        @Implementation
        protected static void glDeleteTextures(int n, int[] textures, int offset) {
            // Only textures[offset] is recorded, whatever n is, so deleting several textures in
            // one call shows as a single entry.
            calls.add("deleteTexture " + textures[offset]);
        }

        @Implementation
        protected static void glBindTexture(int target, int texture) {
            calls.add("bindTexture " + texture);
        }

        @Implementation
        protected static void glLinkProgram(int program) {
            calls.add("link " + program);
        }

        @Implementation
        protected static void glUseProgram(int program) {
            calls.add("useProgram " + program);
        }

        @Implementation
        protected static void glBufferData(int target, int size, Buffer data, int usage) {
            calls.add("bufferData " + size);
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            calls.add("drawArrays " + count);
        }
    }

    /** Its current context is replaced, as on a GL state loss, when a test says so. */
    @Implements(EGL14.class)
    public static class LosingEGL14 extends ShadowEGL14 {
        /**
         * Native handle reported for the current context. setUp never resets it and tests only
         * increment it, so it grows across tests; each test compares against whatever value it
         * has.
         */
        static long context;

        @Implementation
        protected static EGLContext eglGetCurrentContext() {
            // Builds a new EGLContext on each call, but EGLObjectHandle compares by handle, so
            // calls between two bumps give equal contexts.
            return ReflectionHelpers.callConstructor(EGLContext.class, ClassParameter.from(long.class, context));
        }
    }

    // JUnit makes a new test instance for each test method, so every test gets its own renderer.
    private final OffscreenRenderer offscreen = new OffscreenRenderer();

    @Before
    public void setUp() {
        RecordingGLES20.calls.clear();
        RecordingGLES20.shadersFail = false;
    }

    private int texture() {
        return ReflectionHelpers.getField(offscreen, "mTex");
    }

    private int program() {
        ShaderProgram shader = ReflectionHelpers.getField(offscreen, "mShader");
        return ReflectionHelpers.getField(shader, "program");
    }

    @Test
    public void drawsTheFramebuffersTextureThenBindsTheScreenAgain() {
        offscreen.allocate(256, 128);
        offscreen.init(new QuadDrawer());
        // Drops the allocation and init calls, so only draw and the rebind below are compared.
        RecordingGLES20.calls.clear();
        offscreen.draw();
        OffscreenRenderer.bindFramebuffer(null);
        // draw binds its program and texture, draws 4 vertices, then unbinds both.
        // bindFramebuffer(null) then records framebuffer 0, the default one.
        assertEquals(List.of("useProgram " + program(), "bindTexture " + texture(), "drawArrays 4", "bindTexture 0",
                "useProgram 0", "bindFramebuffer 0"), RecordingGLES20.calls);
    }

    @Test
    public void aNewAllocationReplacesTheTextureAndKeepsTheFramebuffer() {
        offscreen.allocate(256, 128);
        int framebuffer = offscreen.getFramebuffer();
        int first = texture();
        RecordingGLES20.calls.clear();
        // A new size deletes the old texture first. It then binds the new texture, reattaches it
        // to the unchanged framebuffer and leaves framebuffer 0 bound.
        offscreen.allocate(512, 256);
        assertNotEquals(first, texture());
        assertEquals(framebuffer, offscreen.getFramebuffer());
        assertEquals(List.of("deleteTexture " + first, "bindTexture " + texture(), "bindFramebuffer " + framebuffer,
                "attach " + texture(), "bindFramebuffer 0"), RecordingGLES20.calls);
    }

    @Test
    public void anAllocationAfterAStateLossDeletesNothingAndMakesANewFramebuffer() {
        offscreen.allocate(256, 128);
        int framebuffer = offscreen.getFramebuffer();
        // Any new handle makes eglGetCurrentContext report a different context from the one the
        // first allocation saw.
        LosingEGL14.context++;
        RecordingGLES20.calls.clear();
        offscreen.allocate(256, 128);
        assertNotEquals(framebuffer, offscreen.getFramebuffer());
        // There is no deleteTexture entry at all, and the new texture is attached through a
        // framebuffer with a new handle.
        assertEquals(List.of("bindTexture " + texture(), "bindFramebuffer " + offscreen.getFramebuffer(),
                "attach " + texture(), "bindFramebuffer 0"), RecordingGLES20.calls);
    }

    @Test
    public void initUploadsTheQuadAndLinksTheShader() {
        offscreen.init(new QuadDrawer());
        assertTrue(program() > 0);
        // init records one buffer upload, one link of the program, then binds that program and
        // unbinds it again.
        assertEquals(List.of("bufferData 64", "link " + program(), "useProgram " + program(), "useProgram 0"),
                RecordingGLES20.calls);
    }

    @Test
    public void aShaderProgramFailsWithoutShadersAndUsesNoProgramOnceDeleted() {
        ShaderProgram shader = new ShaderProgram("vertex", "fragment");
        // With shaders created by Robolectric's shadow, link() returns false here and issues one
        // glLinkProgram on its program.
        assertFalse(shader.link());
        int program = ReflectionHelpers.getField(shader, "program");
        // After delete(), use() records program 0, not the old handle.
        shader.delete();
        shader.use();

        RecordingGLES20.shadersFail = true;
        // With glCreateShader giving 0, link() returns true and never reaches glLinkProgram; the
        // expected list holds only the first program's link.
        assertTrue(new ShaderProgram("vertex", "fragment").link());
        assertEquals(List.of("link " + program, "useProgram 0"), RecordingGLES20.calls);
    }
}
