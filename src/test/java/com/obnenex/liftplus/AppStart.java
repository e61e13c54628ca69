/*
 * A single Robolectric test run as a launcher: it grants permissions, clears Parse's pending
 * queue, starts MainActivity and lets the main looper run for a while. It then prints the action
 * bar title, each non-null drawer item and each visible footer row, and writes the drawn window to
 * a PNG file. It asserts nothing.
 */
package com.obnenex.liftplus;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obnenex.liftplus.activity.MainActivity;
import com.parse.ParseReset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in Robolectric, its host here (scripts/start runs it): boots LiftPlusApp and
 * MainActivity, prints the title and the drawer's entries, and saves the window as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The same permissions AppTest grants before each test, needed here because this class
        // doesn't extend it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppTest.PERMISSIONS);
        ParseReset.dropEventuallyQueue();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 50 rounds of 100ms of looper time, five seconds in all, with short real sleeps so
        // answers from background threads can reach the looper.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }

        System.out.println("Title: " + activity.getActionBar().getTitle());
        ListView drawer = activity.findViewById(android.R.id.list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            if (item != null) {
                System.out.println("Drawer: " + item);
            }
        }
        // The footer is the parent of the settings entry; only its visible text rows are printed.
        printFooter((ViewGroup) activity.findViewById(R.id.txtSettings).getParent());

        View decor = activity.getWindow().getDecorView();
        // Sized from the decor view that setup has laid out; native graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The screenshot system property picks the path, target/liftplus.png by default, made
        // absolute for the printed line.
        File file = new File(System.getProperty("screenshot", "target/liftplus.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    private static void printFooter(ViewGroup footer) {
        for (int i = 0; i < footer.getChildCount(); i++) {
            View row = footer.getChildAt(i);
            if (row instanceof TextView && row.getVisibility() == View.VISIBLE) {
                System.out.println("Drawer: " + ((TextView) row).getText());
            }
        }
    }
}
