/*
 * Launches the app as a launcher tap would and, when the launcher finishes and starts another
 * activity (the introduction on a first start), builds that activity instead. The screen is laid
 * out at 480 by 800, its class and visible texts are printed, and it is drawn into
 * target/start.png. Native graphics mode makes the drawing produce real pixels.
 */
package com.solsalia.callrecorder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/** The start (README): the Application, then the launcher activity; prints and draws the first screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Activity a = AppRun.launch().get();
        // On a first start the launcher finishes and hands over to the introduction
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        // The next activity is followed only when the launcher is finishing and really started
        // one; otherwise the launcher itself is shown.
        if (a.isFinishing() && next != null) {
            a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        View root = a.getWindow().getDecorView();
        // EXACTLY specs fix the layout at 480 by 800, the same size as the bitmap below, so the
        // drawing fills it.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("First screen: " + a.getClass().getName());
        for (String text : AppRun.texts(a)) System.out.println("  " + text);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}
