package com.velrorix.inem_android_control;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the real MainActivity under Robolectric, types -Dip into the IP field and
 * presses each button named in -Dpress (ids, comma-separated) as a finger would.
 * A plain `mvn test` does not run it: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        // Robolectric's log goes to stdout, so the app's Log.e output shows in the console.
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        System.out.println("video url: " + shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        String ip = System.getProperty("ip", "");
        if (!ip.isEmpty()) {
            ((EditText) activity.findViewById(R.id.text_ip)).setText(ip);
        }
        // An unset -Dpress splits into one empty name, which the check below skips, and so does
        // each doubled comma.
        for (String name : System.getProperty("press", "").split(",")) {
            if (!name.isEmpty()) {
                // getIdentifier gives 0 for a name with no such id.
                View button = activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
                touch(button, MotionEvent.ACTION_DOWN);
                touch(button, MotionEvent.ACTION_UP);
            }
        }
        // Without this the test would end before the queued sends ran; it waits at most 30
        // seconds.
        awaitSent();
    }

    static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** Waits until every command sent so far has been handled: the app's AsyncTasks run one at a time. */
    static boolean awaitSent() throws InterruptedException {
        CountDownLatch sent = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(sent::countDown);
        return sent.await(30, TimeUnit.SECONDS);
    }
}
