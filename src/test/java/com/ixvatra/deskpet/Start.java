/*
 * Launches MainActivity under Robolectric with native graphics, prints every non-empty text on
 * screen depth-first and writes the rendered window to target/screen.png.
 */
package com.ixvatra.deskpet;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): Robolectric, the app's host here, launches MainActivity as Android would,
 * prints the texts on the screen and saves the screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.sleep(500); // the preview decodes its frames on its own thread
        // Runs the main-thread tasks posted during the wait, so the drawn screen includes the
        // decoded frames.
        shadowOf(Looper.getMainLooper()).idle();
        View root = a.getWindow().getDecorView();
        print(root);
        // Native graphics mode makes draw produce real pixels; the bitmap takes the decor view's
        // laid-out size.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // The path is relative to the working directory; if target is missing, opening the stream
        // throws and the test fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: target/screen.png");
    }

    private static void print(View v) {
        // EditText and Button are TextViews too, so their texts print as well.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
