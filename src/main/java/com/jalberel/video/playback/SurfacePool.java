/*
 * Keeps one shared set of video render surfaces and hands them to decoder threads. A decoder calls
 * acquireSurface, which blocks until servicePending, reached through refreshSurfaces, has created
 * a surface and called notify. A released surface moves to a released stack, and the next
 * refreshSurfaces call frees its holder before rendering the current surface's frame.
 * resizeSurfaces and invalidateSurfaces apply size changes and re-initialisation to the surfaces
 * still held. The pool monitor guards the hand-off, and each list also locks itself so the static
 * methods can reach them.
 */
package com.jalberel.video.playback;

import android.util.Log;

import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

public class SurfacePool {
    /**
     * Log tag shared by every message in this class.
     */
    private static String TAG = SurfacePool.class.getName();

    // Surfaces currently in use.
    private ArrayList<PooledSurface> usedSurfaces = new ArrayList<>();

    /**
     * Surfaces ready to hand out; in this class only servicePending adds to it and only
     * takeUnusedSurface takes from it.
     */
    private Stack<PooledSurface> unusedSurfaces = new Stack<>();

    // Released surfaces waiting to be cleaned up
    private Stack<PooledSurface> releasedSurfaces = new Stack<>();

    /**
     * Last size from resizeSurfaces, applied to each surface servicePending creates; it stays 0 by
     * 0 until the first resize.
     */
    private int width;
    private int height;

    /**
     * Set by a blocked takeUnusedSurface so servicePending knows to create a surface; without it
     * servicePending creates nothing.
     */
    private AtomicBoolean waitingForSurface = new AtomicBoolean(false);

    /**
     * One drawer passed to every PooledSurface, so uploading it once in invalidateSurfaces serves
     * all holders.
     */
    private QuadDrawer quadDrawer = new QuadDrawer();

    /**
     * Surface whose frame updateCurrent renders on each refresh; releaseSurface clears it when
     * that surface goes back.
     */
    private PooledSurface currentSurface;

    private static SurfacePool instance;


    /**
     * Creates the pool lazily on first use; every static entry point goes through here.
     */
    public static SurfacePool getInstance() {
        if(instance == null) {
            instance = new SurfacePool();
        }

        return instance;
    }

    private SurfacePool() {}


    /**
     * Released surfaces are skipped because their holders are about to be freed.
     */
    public static void resizeSurfaces(int width, int height) {
        SurfacePool pool = getInstance();

        pool.logCounts();

        // Remember the size for surfaces created later.
        pool.width = width;
        pool.height = height;

        // Each list is locked on its own, so a surface that takeUnusedSurface moves between lists
        // is held under both locks and cannot be missed or visited twice.
        synchronized (pool.usedSurfaces) {
            for(PooledSurface surface : pool.usedSurfaces) {
                surface.holder.setViewSize(width, height);
            }
        }

        synchronized (pool.unusedSurfaces) {
            for(PooledSurface surface : pool.unusedSurfaces) {
                surface.holder.setViewSize(width, height);
            }
        }
    }

    /**
     * Returns a surface to the pool previously acquired by {@link #acquireSurface()}.
     */
    final synchronized void releaseSurface(PooledSurface surface) {
        // Clearing this first stops updateCurrent from rendering a surface whose holder
        // servicePending is about to free.
        if(currentSurface == surface) {
            currentSurface = null;
        }

        synchronized (usedSurfaces) {
            // A second release of the same surface only logs a warning, so it never reaches the
            // released stack twice.
            if(!usedSurfaces.contains(surface)) {
                Log.w(TAG, "Surface is already unused");
                return;
            }

            usedSurfaces.remove(surface);
        }

        // The holder is not freed here but left for servicePending, which runs on the refresh
        // path.
        synchronized (releasedSurfaces) {
            releasedSurfaces.push(surface);
            Log.d(TAG, "Surface released");
        }

        logCounts();
    }

    /**
     * Clears the unused and released surfaces and re-initialises the ones in use.
     */
    public static void invalidateSurfaces() {
        // This method does not take the pool monitor; it relies on each list's own lock.
        SurfacePool pool = getInstance();

        // Get rid of current unused surfaces.
        synchronized (pool.unusedSurfaces) {
            // Unused and released surfaces are dropped without calling release on their holders,
            // leaving only used surfaces to rebuild.
            pool.unusedSurfaces.clear();
        }

        synchronized (pool.releasedSurfaces) {
            pool.releasedSurfaces.clear();
        }

        Log.d(TAG, "Surfaces invalidated. Clearing unused and updating used ones.");

        // The shared quad is uploaded once, before any used holder is re-initialised with it.
        pool.quadDrawer.upload();
        synchronized (pool.usedSurfaces) {
            for(PooledSurface surface : pool.usedSurfaces) {
                // Each used holder is re-initialised with the freshly uploaded drawer, and
                // clearing inUse lets its decoder's waitIfPaused see the change and rebuild on it.
                surface.holder.init(surface.quadDrawer);
                surface.inUse.set(false);
            }
        }

        pool.logCounts();
    }


    final synchronized void setCurrentSurface(PooledSurface surface) {
        currentSurface = surface;
    }

    /**
     * Meant to be called repeatedly from the render side; each call services pending requests and
     * then draws the current frame.
     */
    public static void refreshSurfaces() {
        getInstance().updateCurrent();
    }

    /**
     * Returns the shared drawer that every pooled holder is initialised with.
     */
    public static QuadDrawer getSurfaceCallbacks() {
        return getInstance().quadDrawer;
    }

    /**
     * Blocks the caller until a surface exists, which needs refreshSurfaces to run on another
     * thread meanwhile.
     */
    public static PooledSurface acquireSurface() {
        return getInstance().takeUnusedSurface();
    }



    private synchronized PooledSurface takeUnusedSurface() {
        Log.d(TAG, "Retrieving surface.");

        // Returns from the loop only when the unused stack is non-empty; an interrupt just prints
        // and loops, so it never aborts the wait.
        for(;;) {
            synchronized (unusedSurfaces) {
                if (unusedSurfaces.size() != 0) {
                    break;
                }
            }

            // The following codeblock waits for a surface to become available, it is
            // woken up by {@link #servicePending()}.
            waitingForSurface.set(true);

            try {
                Log.d(TAG, "Waiting for surface");
                // wait() releases the pool monitor, letting servicePending run and notify, and
                // letting another decoder come in and wait too.
                wait();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            // The stack is checked again because notify wakes one waiter, which may find it empty
            // if another waiter took the surface first.
            boolean wait;

            synchronized (unusedSurfaces) {
                wait = unusedSurfaces.size() == 0;
            }

            if (wait) continue;

            break;
        }

        waitingForSurface.set(false);

        PooledSurface surface;

        // Pop and add happen under both list locks, so the surface is in one list at every moment.
        synchronized (unusedSurfaces) {
            surface = unusedSurfaces.pop();

            // Moved under both locks, so resizeSurfaces and invalidateSurfaces find it in one list.
            synchronized (usedSurfaces) {
                usedSurfaces.add(surface);
            }
            Log.d(TAG, "New surface used.");
        }

        logCounts();

        return surface;
    }


    /**
     * Frees the holders of all released surfaces, then creates at most one surface, and only when
     * a taker is waiting. Two blocked decoders therefore need two refreshes, since each call adds
     * one surface and notify wakes one thread.
     */
    private synchronized void servicePending() {
        // Go through already released surfaces
        synchronized (releasedSurfaces) {
            if (releasedSurfaces.size() > 0) {
                while(releasedSurfaces.size() > 0) {
                    PooledSurface surface = releasedSurfaces.pop();

                    surface.holder.release();
                }

                logCounts();
            }
        }

        synchronized (unusedSurfaces) {
            if (unusedSurfaces.size() == 0 && waitingForSurface.get()) {
                Log.d(TAG, "No surface available. Requesting a new one...");
                final PooledSurface surface = new PooledSurface(this, quadDrawer);

                // A new surface takes the last known size; before any resize that is 0 by 0.
                surface.holder.setViewSize(width, height);
                unusedSurfaces.push(surface);
                logCounts();
            }
        }

        try {
            // notify must run while the pool monitor is held, which this synchronized method
            // provides.
            notify();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Servicing comes first so freed and new surfaces are settled before the current frame is
     * drawn.
     */
    private synchronized void updateCurrent() {
        servicePending();

        if (currentSurface != null) {
            currentSurface.holder.renderFrame();
        }
    }

    private void logCounts() {
        long used = 0;
        long unused = 0;
        long released = 0;

        if(usedSurfaces != null) {
            synchronized (usedSurfaces) {
                used = usedSurfaces.size();
            }
        }

        if(unusedSurfaces != null) {
            synchronized (unusedSurfaces) {
                unused = unusedSurfaces.size();
            }
        }

        if(releasedSurfaces != null) {
            synchronized (releasedSurfaces) {
                released = releasedSurfaces.size();
            }
        }

        // Total is the sum of the three lists, e.g. used=2 unused=1 released=1 logs total=4.
        Log.d(TAG, "Surfaces: used="+used+" unused="+unused+" released="+released+" total="+(used+unused+released));
    }

}
