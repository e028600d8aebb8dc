package com.privomex.corkboard;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Draw loop handling class - using a seperate thread to handle the onDraw
 * calls ensures a smooth update of the Canvas/SurfaceView.
 */
public class DrawThread extends Thread {

    private SurfaceHolder _surfaceHolder;
    private RBCanvas _RBCanvas;
    /**
     * Loops until setRunning(false) is called. The thread ends after the frame in progress.
     */
    private volatile Boolean _run = false;

    public DrawThread(SurfaceHolder surfaceHolder, RBCanvas RBCanvas) {
        _surfaceHolder = surfaceHolder;
        _RBCanvas = RBCanvas;
    }

    public void setRunning(Boolean run) {
        _run = run;
    }

    @Override
    public void run() {
        Canvas c;
        while (_run) {
        	c = null;
            try {
                c = _surfaceHolder.lockCanvas(null);
                // Holds the holder's lock while drawing, so any code that synchronizes on the same
                // holder waits until the frame is done.
                synchronized (_surfaceHolder) {
                     _RBCanvas.onDraw(c);
                }
            } finally {
                // do this in a finally so that if an exception is thrown
                // during the above, we don't leave the Surface in an
                // inconsistent state
                if (c != null) {
                    _surfaceHolder.unlockCanvasAndPost(c);
                }
            }
        }
    }
}
