/*
 * Once the render surface exists, has the renderer run two Lua scripts in order, the
 * parent-directory init script then main.lua, and only after they return starts a session and
 * marks the application as running.
 */
package com.jalberel.host.remote_listener;

import com.mirolia.moai.Moai;
import com.mirolia.moai.Moai.ApplicationState;
import com.mirolia.moai.MoaiLog;

final class SurfaceCreatedTask implements Runnable {

    final MoaiRenderer renderer;

    SurfaceCreatedTask(MoaiRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public final void run() {

        MoaiLog.i("MoaiRenderer onSurfaceCreated: Running game scripts");
        String[] paths = { "../init.lua", "main.lua" };
        this.renderer.runScripts(paths);

        Moai.startSession(false);
        Moai.setApplicationState(ApplicationState.APPLICATION_RUNNING);
    }
}
