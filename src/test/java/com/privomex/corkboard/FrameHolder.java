/*
 * Plays the SurfaceHolder the board draws through. attach slips it into the board's shadow and
 * calls surfaceCreated, and from then on the draw thread locks a canvas over the shared frame
 * bitmap and posts it. Each post releases a semaphore permit, which nextFrame counts. Every frame
 * reuses the same bitmap, so a returned bitmap keeps changing while the thread runs.
 */
package com.privomex.corkboard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Does the surface's part, which Robolectric leaves out: its holder hands out no canvas and
 * nothing calls surfaceCreated. This holder hands the draw thread a canvas over a 480x728 bitmap.
 */
class FrameHolder extends ShadowSurfaceView.FakeSurfaceHolder {
    final Bitmap frame = Bitmap.createBitmap(480, 728, Bitmap.Config.ARGB_8888);
    private final Semaphore posted = new Semaphore(0);

    /** Puts this holder behind the board's getHolder() and creates the surface, as Android does. */
    static FrameHolder attach(RBCanvas board) {
        FrameHolder holder = new FrameHolder();
        ReflectionHelpers.setField(Shadow.extract(board), "fakeSurfaceHolder", holder);
        board.surfaceCreated(holder);
        return holder;
    }

    /** Lets the board's draw thread draw one frame on a surface that is then destroyed. */
    static Bitmap oneFrame(RBCanvas board) throws InterruptedException {
        FrameHolder surface = attach(board);
        Bitmap frame = surface.nextFrame();
        board.surfaceDestroyed(surface);
        return frame;
    }

    /** Waits until the draw thread has posted a whole frame begun after this call. */
    Bitmap nextFrame() throws InterruptedException {
        posted.drainPermits();
        // Earlier posts are drained away. Two posts are then needed, because the first may end a
        // frame begun before the call. A 10 second limit fails the test instead of hanging it.
        if (!posted.tryAcquire(2, 10, TimeUnit.SECONDS)) {
            throw new AssertionError("the draw thread posted no frame");
        }
        return frame;
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        // Every lock hands out a fresh canvas over the whole bitmap, whatever dirty rect is asked
        // for.
        return new Canvas(frame);
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        posted.release();
    }
}
