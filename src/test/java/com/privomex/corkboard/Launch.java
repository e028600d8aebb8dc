/*
 * Renders one real frame of the app on a 480 by 800 screen, using native graphics, and saves it as
 * a lossless PNG to look at. It asserts nothing, so it fails only if no frame arrives within
 * FrameHolder's limit or the file can't be written.
 */
package com.privomex.corkboard;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts Corkboard as a phone would, on a 480x800 screen, lets its draw thread draw a frame and
 * writes that frame to target/corkboard.png. Run it with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        Robolectric.buildActivity(Corkboard.class).setup();
        Bitmap frame = FrameHolder.oneFrame(Corkboard._surfaceView);
        // The target folder must already exist, because FileOutputStream does not create folders.
        try (FileOutputStream out = new FileOutputStream("target/corkboard.png")) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Corkboard's screen: target/corkboard.png");
    }
}
