package com.jalberel.video.playback;

import android.view.Surface;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A surface leased from SurfacePool. inUse starts true and becomes false once
 * SurfacePool.invalidateSurfaces re-initialises its holder.
 */
public final class PooledSurface {
    final SurfacePool owner;

    AtomicBoolean inUse;
    QuadDrawer quadDrawer;
    SurfaceTextureRenderer holder;

    public PooledSurface(SurfacePool owner, QuadDrawer quadDrawer) {
        this.owner = owner;
        this.inUse = new AtomicBoolean(true);
        this.quadDrawer = quadDrawer;

        this.holder = new SurfaceTextureRenderer();
        this.holder.init(this.quadDrawer);

    }


    /**
     * Whether or not this surface is currently being used.
     */
    public final boolean isInUse() {
        return inUse.get();
    }

    /**
     * Releases this Surface to the pool so it can be recycled.
     */
    public final void release() {
        // Only queues this surface; its holder is freed on the pool's next refreshSurfaces call.
        owner.releaseSurface(this);
    }

    public final Surface getSurface() {
        return holder.getSurface();
    }

}
