/*
 * main runs Screen through JUnitCore, so the Robolectric runner and its annotations apply to a
 * plain program, and turns the result into the exit status. Screen.show starts the advertising
 * meter before MainActivity so the search list has a row to tap. Its idle periods give the scan
 * and the connection time to finish before anything is printed or drawn.
 */
package com.sylavo.app.appaconnect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sylavo.stubs.StandInMeter;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command: launches MainActivity in Robolectric with the stand-in meter advertising,
 * prints what is on screen, taps the meter, prints its reading and writes both screens as PNG
 * into target/.
 */
public class LaunchMain {
    /**
     * Prints the stack trace of each failure to standard error, then exits with 0 on success and 1
     * otherwise.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric leaves a non-daemon thread behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {
        @Test
        public void show() throws IOException {
            TestHost.prepare();
            StandInMeter meter = new StandInMeter("00:11:22:33:44:55", "STAND-IN METER");
            meter.startAdvertising();
            MainActivity activity = TestHost.startMain().get();
            // 1500 ms of idle time lets the scan fill the search list before it is read.
            TestHost.idle(1500);

            System.out.println("== " + activity.getSupportActionBar().getTitle() + " (MainActivity)");
            ListView list = TestHost.searchList(activity);
            System.out.println("Instruments found:");
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("  " + TestHost.rowText(list, i));
            }
            screenshot(activity, "target/screen-main.png");

            // Position 0 with id 0 taps the first row, the only meter advertising here.
            list.performItemClick(list, 0, 0);
            TestHost.idle(1000);
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof DMMFragment) {
                    View view = fragment.getView();
                    System.out.println("Meter " + text(view, R.id.textView_DmmName) + ": "
                            + text(view, R.id.textView_MainFunction) + "  "
                            + text(view, R.id.textView_MainReading) + " " + text(view, R.id.textView_MainUnit));
                }
            }
            screenshot(activity, "target/screen-meter.png");
            System.out.println("Screenshots: target/screen-main.png, target/screen-meter.png");
        }

        /**
         * Assumes the id names a TextView inside view; another widget type throws
         * ClassCastException, and a missing id a NullPointerException.
         */
        private static String text(View view, int id) {
            return ((TextView) view.findViewById(id)).getText().toString();
        }

        private static void screenshot(MainActivity activity, String path) throws IOException {
            View root = activity.getWindow().getDecorView();
            // The decor view must already be laid out: Bitmap.createBitmap throws for a zero width
            // or height.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and FileOutputStream throws if
            // target/ does not exist there.
            try (FileOutputStream out = new FileOutputStream(path)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
