/*
 * Drives the real MainActivity under Robolectric and checks what it does when buttons are touched:
 * each button's drawable swap and the single command it sends over TCP to port 1337. The typed IP
 * field picks both the command target and the video URL, and the tests check that. Each test gets
 * a freshly set-up activity. Helpers shared with Launch simulate finger touches and wait on the
 * serial AsyncTask executor, so a test can assert that sending has finished. Failed sends must
 * land in both the Android log and debug.log without closing the activity.
 */
package com.velrorix.inem_android_control;

import static com.velrorix.inem_android_control.Launch.awaitSent;
import static com.velrorix.inem_android_control.Launch.touch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each pair is a released drawable and its pressed drawable, as BUTTONS lists them.
     */
    private static final int CAM = R.drawable.button_camera, CAM_DOWN = R.drawable.button_camera_pressed;
    private static final int DRV = R.drawable.buttonshape, DRV_DOWN = R.drawable.buttonshape_pressed;
    private static final int SPD = R.drawable.button_speed, SPD_DOWN = R.drawable.button_speed_pressed;

    /** Each button: its id, its command, its released and its pressed drawable. */
    private static final Object[][] BUTTONS = {
        {R.id.btn_camera_up, "camera_up", CAM, CAM_DOWN},
        {R.id.btn_camera_left, "camera_left", CAM, CAM_DOWN},
        {R.id.btn_camera_right, "camera_right", CAM, CAM_DOWN},
        {R.id.btn_camera_down, "camera_down", CAM, CAM_DOWN},
        {R.id.btn_forward, "drive_forward", DRV, DRV_DOWN},
        {R.id.btn_backward, "drive_backward", DRV, DRV_DOWN},
        {R.id.btn_left, "drive_left", DRV, DRV_DOWN},
        {R.id.btn_right, "drive_right", DRV, DRV_DOWN},
        {R.id.btn_stop, "stop", DRV, DRV_DOWN},
        {R.id.btn_manouver_right, "drive_manouver_right", DRV, DRV_DOWN},
        {R.id.btn_manouver_left, "drive_manouver_left", DRV, DRV_DOWN},
        {R.id.btn_speed155, "speed_155", SPD, SPD_DOWN},
        {R.id.btn_speed215, "speed_215", SPD, SPD_DOWN},
        {R.id.btn_speed255, "speed_255", SPD, SPD_DOWN},
        {R.id.btn_recvid_start, "recvid_start", SPD, SPD_DOWN},
        {R.id.btn_recvid_stop, "recvid_stop", SPD, SPD_DOWN},
    };

    private MainActivity activity;

    @Before
    public void start() {
        // setup() runs the whole create/start/resume cycle, so the web view has already loaded its
        // first URL when a test begins.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void typeIp(String ip) {
        ((EditText) activity.findViewById(R.id.text_ip)).setText(ip);
    }

    private int background(int id) {
        // Returns the resource id the current background was inflated from, so it can be compared
        // directly with the drawable ids above.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private String loadedUrl() {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void startShowsTheViewsAndLoadsVideoUrl() {
        assertNotNull(activity.findViewById(R.id.text_ip));
        for (Object[] button : BUTTONS) {
            assertNotNull(activity.findViewById((int) button[0]));
        }
        assertEquals(activity.getString(R.string.video_url), loadedUrl());
        assertTrue(((WebView) activity.findViewById(R.id.webview)).getSettings().getJavaScriptEnabled());
    }

    @Test
    public void videoUrlFollowsADottedFieldUnlessItNamesInem() {
        typeIp(" 127.0.0.2 ");
        activity.start_webview();
        assertEquals("http://127.0.0.2:8081", loadedUrl());
        // This value has dots, but because it names inem the activity falls back to the video_url
        // resource.
        typeIp("cam.inem.local");
        activity.start_webview();
        assertEquals(activity.getString(R.string.video_url), loadedUrl());
    }

    @Test
    public void everyButtonSendsItsCommandOnceToTheTypedAddress() throws Exception {
        try (ServerSocket vehicle = new ServerSocket(1337, 50, InetAddress.getByName("127.0.0.2"))) {
            vehicle.setSoTimeout(10000);
            typeIp(" 127.0.0.2 ");
            for (Object[] button : BUTTONS) {
                int id = (int) button[0];
                assertEquals(button[2], background(id));
                touch(activity.findViewById(id), MotionEvent.ACTION_DOWN);
                assertEquals(button[3], background(id));
                // Each press opens its own connection carrying one writeUTF string, then closes
                // it, so the next read must return -1.
                try (Socket connection = vehicle.accept()) {
                    DataInputStream in = new DataInputStream(connection.getInputStream());
                    assertEquals(button[1], in.readUTF());
                    assertEquals(-1, in.read());
                }
                // Sending happens on ACTION_DOWN only. Release just restores the drawable, and the
                // final timeout proves release sends nothing.
                touch(activity.findViewById(id), MotionEvent.ACTION_UP);
                assertEquals(button[2], background(id));
            }
            touch(activity.findViewById(R.id.btn_stop), MotionEvent.ACTION_DOWN);
            vehicle.accept().close();
            // A cancelled touch must restore the released drawable just as ACTION_UP does.
            touch(activity.findViewById(R.id.btn_stop), MotionEvent.ACTION_CANCEL);
            assertEquals(DRV, background(R.id.btn_stop));
            // Draining the serial executor makes sure any late send has already connected, so the
            // 300 ms accept below can only time out if no extra connection was made.
            assertTrue(awaitSent());
            vehicle.setSoTimeout(300);
            assertThrows(SocketTimeoutException.class, vehicle::accept);
        }
    }

    @Test
    public void aFieldWithoutADotSendsToServerIp() throws Exception {
        // Binding needs the server_ip address to be local to the machine running the test.
        try (ServerSocket vehicle = new ServerSocket(1337, 50, InetAddress.getByName(activity.getString(R.string.server_ip)))) {
            vehicle.setSoTimeout(10000);
            typeIp("vehicle");
            touch(activity.findViewById(R.id.btn_stop), MotionEvent.ACTION_DOWN);
            try (Socket connection = vehicle.accept()) {
                assertEquals("stop", new DataInputStream(connection.getInputStream()).readUTF());
            }
        }
    }

    @Test
    public void aFailedSendIsLoggedAndTheActivityStaysUp() throws Exception {
        typeIp("127.0.0.1");
        touch(activity.findViewById(R.id.btn_stop), MotionEvent.ACTION_DOWN);
        touch(activity.findViewById(R.id.btn_forward), MotionEvent.ACTION_DOWN);
        assertTrue(awaitSent());
        assertEquals(2, ShadowLog.getLogsForTag("[-] FATALITY !!! ").size());
        String debugLog = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "debug.log").toPath()));
        // Counts occurrences: two entries split the text into three pieces, and 3 - 1 = 2.
        assertEquals(2, debugLog.split("_tcp_send : java.net.ConnectException").length - 1);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void justExecRunsTheCommand() {
        File touched = new File(Environment.getExternalStorageDirectory(), "touched");
        // JustExec waits for the process to finish, so the file exists as soon as the call
        // returns. This needs a touch command on the host.
        new FileSystemOp().JustExec("touch " + touched);
        assertTrue(touched.exists());
    }
}
