/*
 * Builds the splash activity and saves it as a PNG, then waits for the screen it starts next and
 * saves that too; save() draws the whole decor view into an ARGB bitmap.
 */
package com.beldevio.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a phone would (README): the launcher activity against the stand-in server,
 * then the screen it routes to; each screen is saved as a PNG under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        save(splash);
        Intent[] next = new Intent[1];
        // peek leaves the intent in place for next() to take, and the one-element array lets the
        // lambda hand the intent out.
        waitFor(() -> (next[0] = shadowOf(splash).peekNextStartedActivity()) != null);
        // The class is read from the intent, so whichever screen the splash routes to is the one
        // that gets saved.
        save(next(splash, Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class)));
    }

    private static void save(Activity activity) throws Exception {
        // Idling first runs pending layout so the decor view has its size; a zero width or height
        // would make createBitmap throw.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, activity.getClass().getSimpleName() + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: target/screens/" + activity.getClass().getSimpleName() + ".png");
    }
}
