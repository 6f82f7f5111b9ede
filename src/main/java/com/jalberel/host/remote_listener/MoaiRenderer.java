/*
 * Ties the GL surface's lifecycle to the video surface pool and to the engine's start-up. Each new
 * surface invalidates the pooled video surfaces, each size change resizes them, and each frame
 * refreshes them. The start-up task runs only on the first surface creation, and scriptsRun keeps
 * later surfaces from running it again.
 */
package com.jalberel.host.remote_listener;

import android.opengl.GLSurfaceView;

import com.jalberel.video.playback.SurfacePool;
import com.mirolia.moai.Moai;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's GLSurfaceView renderer; its callbacks run on the GL thread, which also serves the
 * video surfaces of SurfacePool.
 */
public class MoaiRenderer implements GLSurfaceView.Renderer {

    private boolean scriptsRun = false;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new surface means a new GL context: the video surfaces are rebuilt in it.
        SurfacePool.invalidateSurfaces();

        // The game starts with the first surface only.
        if (!scriptsRun) {
            // The flag is set before the task runs, so a task that throws is not retried on the
            // next surface.
            scriptsRun = true;
            new SurfaceCreatedTask(this).run();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        SurfacePool.resizeSurfaces(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        SurfacePool.refreshSurfaces();
    }

    /**
     * The scripts run one after another in array order, and an empty array runs nothing.
     */
    final void runScripts(String[] paths) {
        for (String path : paths) {
            Moai.runScript(path);
        }
    }
}
