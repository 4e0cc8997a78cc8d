/*
 * Runs a remote-control screen that shows a video stream in a WebView and turns touches on sixteen
 * buttons into short text commands sent over TCP. onCreate inflates the layout, loads the stream
 * and then attaches one shared MyTouchListener to every button. The listener maps each button id
 * to a command string and a drawable group, and on each press starts a new _tcp_client task that
 * opens a fresh socket to port 1337 for that single command. The text_ip field is read in two
 * places: it picks the video URL and the command server, falling back to string resources when its
 * text holds no dot.
 */
package com.velrorix.inem_android_control;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.Socket;

public class MainActivity extends AppCompatActivity {

    /**
     * Shared by the activity and both inner classes; every catch block except onCreate's passes
     * its exception and a method label to _do_log_debug.
     */
    public FileSystemOp fso = new FileSystemOp();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
       // All setup sits in one try, so an exception in any step is logged and the remaining steps
       // are skipped rather than crashing the activity.
       try {
            super.onCreate(savedInstanceState);
            fso.JustExec("touch /sdcard/debug.log");
            // Must come before start_webview and do_main, which look up views with findViewById;
            // without the layout those lookups return null.
            setContentView(R.layout.activity_main);
            start_webview();
            do_main();
        } catch (Exception e) {
            String stacktrace = Log.getStackTraceString(e);
            Log.e("[-] FATALITY !!! ",stacktrace);
        }

    }

    protected void start_webview()
    {
        try {
            final String video_url = getResources().getString(R.string.video_url);
            final String TAG = "MainActivity";
            final EditText ipObj = findViewById(R.id.text_ip);
            // Read once at creation, so this is the layout's initial text; later edits to the
            // field change the command server but do not reload the video.
            String ip = ipObj.getText().toString();
            Log.i(TAG,"ip : "+ip);
            String url = video_url;
            if(!ip.contains("inem") && ip.contains("."))
            {
                url = "http://"+ip.trim()+":8081";
            }
            final WebView myWebView = findViewById(R.id.webview);
            myWebView.getSettings().setJavaScriptEnabled(true);
            Log.i(TAG, "video url : " + url);
            // Initial zoom of 40 percent.
            myWebView.setInitialScale(40);
            myWebView.loadUrl(url);
        }catch (Exception e) {
            String stacktrace = Log.getStackTraceString(e);
            Log.e("[-] FATALITY !!! ",stacktrace);
            fso._do_log_debug(e,"start_webview");
        }

    }

    /**
     * A single listener instance serves all buttons because it dispatches on the touched view's
     * id.
     */
    protected void do_main()
    {
        try
        {
            final MyTouchListener touchListener = new MyTouchListener();
            final Button btn_camera_up = findViewById(R.id.btn_camera_up);
            final Button btn_camera_left = findViewById(R.id.btn_camera_left);
            final Button btn_camera_right = findViewById(R.id.btn_camera_right);
            final Button btn_camera_down = findViewById(R.id.btn_camera_down);
            final Button btn_forward = findViewById(R.id.btn_forward);
            final Button btn_backward = findViewById(R.id.btn_backward);
            final Button btn_right = findViewById(R.id.btn_right);
            final Button btn_left = findViewById(R.id.btn_left);
            final Button btn_stop = findViewById(R.id.btn_stop);
            final Button btn_manouver_right = findViewById(R.id.btn_manouver_right);
            final Button btn_manouver_left = findViewById(R.id.btn_manouver_left);
            final Button btn_speed_control155 = findViewById(R.id.btn_speed155);
            final Button btn_speed_control215 = findViewById(R.id.btn_speed215);
            final Button btn_speed_control255 = findViewById(R.id.btn_speed255);
            final Button btn_recvid_start = findViewById(R.id.btn_recvid_start);
            final Button btn_recvid_stop = findViewById(R.id.btn_recvid_stop);

            // A button left out of this list keeps its default touch handling and never sends a
            // command.
            btn_camera_up.setOnTouchListener(touchListener);
            btn_camera_down.setOnTouchListener(touchListener);
            btn_camera_left.setOnTouchListener(touchListener);
            btn_camera_right.setOnTouchListener(touchListener);
            btn_forward.setOnTouchListener(touchListener);
            btn_backward.setOnTouchListener(touchListener);
            btn_right.setOnTouchListener(touchListener);
            btn_left.setOnTouchListener(touchListener);
            btn_stop.setOnTouchListener(touchListener);
            btn_manouver_right.setOnTouchListener(touchListener);
            btn_manouver_left.setOnTouchListener(touchListener);
            btn_recvid_start.setOnTouchListener(touchListener);
            btn_recvid_stop.setOnTouchListener(touchListener);
            btn_speed_control155.setOnTouchListener(touchListener);
            btn_speed_control215.setOnTouchListener(touchListener);
            btn_speed_control255.setOnTouchListener(touchListener);
        }catch (Exception e) {
            String stacktrace = Log.getStackTraceString(e);
            Log.e("[-] FATALITY !!! ",stacktrace);
            fso._do_log_debug(e,"do_main");
        }
    }

    /**
     * One-shot background task; an AsyncTask instance can run execute only once, so a new one is
     * built for every press.
     */
    private class _tcp_client extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            try {
                _tcp_send(params[0]);
            } catch (Exception e) {
                String stacktrace = Log.getStackTraceString(e);
                Log.e("[-] FATALITY !!! ",stacktrace);
                fso._do_log_debug(e,"doInBackground");

            }
            return null;
        }

        private void _tcp_send(String cmd)
        {
            try
            {
                // Default server address, replaced below when the text field holds something with
                // a dot.
                String ip = getResources().getString(R.string.server_ip);
                final EditText ipObj = findViewById(R.id.text_ip);
                int server_port = 1337;
                String ipx = ipObj.getText().toString();

                if(ipx.contains("."))
                {
                    ip = ipx.trim();
                }
                // Try-with-resources closes the socket right after the write, so the server sees
                // exactly one command per connection.
                try (Socket sock = new Socket(ip, server_port)) {
                    OutputStream outToServer = sock.getOutputStream();
                    DataOutputStream out = new DataOutputStream(outToServer);
                    // writeUTF sends a two-byte big-endian length followed by modified UTF-8
                    // bytes; "stop" goes out as 00 04 then the four characters.
                    out.writeUTF(cmd);
                }
            } catch (Exception e) {
                String stacktrace = Log.getStackTraceString(e);
                Log.e("[-] FATALITY !!! ", stacktrace);
                fso._do_log_debug(e,"_tcp_send");
            }
        }
    }

    /**
     * Translates raw touch events into a pressed-look background while the finger is down and one
     * command per press.
     */
    public class MyTouchListener implements View.OnTouchListener {


        /**
         * Sends the command only on ACTION_DOWN, so holding a button sends one command, not a
         * stream. ACTION_UP and ACTION_CANCEL only restore the normal background. mode picks the
         * drawable pair: "cam", "drv" or "spd".
         */
        public boolean _button_processor(View v, MotionEvent event,String cmd,String mode)
        {
            try
            {

                // Built on every event but executed only in the ACTION_DOWN branch.
                final _tcp_client _tcp_cl = new _tcp_client();
                // Fetches the touched view again by its id from the activity's layout to change
                // its background.
                final Button proc_button= findViewById(v.getId());

                // Any other action, such as ACTION_MOVE, matches no case and leaves the button
                // unchanged.
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        if(mode == "cam") { proc_button.setBackgroundResource(R.drawable.button_camera_pressed); }
                        else if(mode == "drv") { proc_button.setBackgroundResource(R.drawable.buttonshape_pressed); }
                        else if(mode == "spd") {proc_button.setBackgroundResource(R.drawable.button_speed_pressed);}
                        // Hands the command to the task; with AsyncTask's default serial executor,
                        // presses are sent one after another in the order they happened.
                        _tcp_cl.execute(cmd);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    {
                        if(mode == "cam") { proc_button.setBackgroundResource(R.drawable.button_camera); }
                        else if(mode == "drv") { proc_button.setBackgroundResource(R.drawable.buttonshape); }
                        else if(mode == "spd") {proc_button.setBackgroundResource(R.drawable.button_speed);}
                        break;
                    }
                }
            }catch (Exception e) {
                String stacktrace = Log.getStackTraceString(e);
                Log.e("[-] FATALITY !!! ",stacktrace);
                fso._do_log_debug(e,"_button_processor");
            }
            // Returning true consumes the event, so the view keeps receiving the rest of the
            // gesture, including the ACTION_UP that restores the background.
            return true;
        }


        /**
         * Dispatch table from button id to command and drawable group; for example, pressing
         * btn_speed215 sends "speed_215" and uses the "spd" drawables, which the two recvid
         * buttons also share.
         */
        @Override
        public boolean onTouch(final View v, final MotionEvent event)
        {
           try
           {

                // An id with no matching case does nothing, but the event is still consumed by the
                // return below.
                switch (v.getId())
                {
                 case R.id.btn_camera_up:
                        {
                            _button_processor(v,event,"camera_up","cam");
                            break;
                        }
                    case R.id.btn_camera_left:
                        {
                            _button_processor(v,event,"camera_left","cam");
                            break;
                        }
                    case R.id.btn_camera_right:
                        {
                            _button_processor(v,event,"camera_right","cam");
                            break;
                        }
                    case R.id.btn_camera_down:
                        {
                            _button_processor(v,event,"camera_down","cam");
                            break;
                        }
                    case R.id.btn_forward:
                        {
                            _button_processor(v,event,"drive_forward","drv");
                            break;
                        }
                    case R.id.btn_backward:
                        {
                            _button_processor(v,event,"drive_backward","drv");
                            break;
                        }
                    case R.id.btn_right:
                        {
                            _button_processor(v,event,"drive_right","drv");
                            break;
                        }
                    case R.id.btn_left:
                        {
                            _button_processor(v,event,"drive_left","drv");
                            break;
                        }
                    case R.id.btn_stop:
                        {
                            _button_processor(v,event,"stop","drv");
                            break;
                        }
                    case R.id.btn_manouver_right:
                        {
                            _button_processor(v,event,"drive_manouver_right","drv");
                            break;
                        }
                    case R.id.btn_manouver_left:
                        {
                            _button_processor(v,event,"drive_manouver_left","drv");
                            break;
                        }
                    case R.id.btn_recvid_start:
                        {
                            _button_processor(v,event,"recvid_start","spd");
                            break;
                        }
                    case R.id.btn_recvid_stop:
                        {
                            _button_processor(v,event,"recvid_stop","spd");
                            break;
                        }
                    case R.id.btn_speed155:
                        {
                            _button_processor(v,event,"speed_155","spd");
                            break;
                        }
                    case R.id.btn_speed215:
                        {
                            _button_processor(v,event,"speed_215","spd");
                            break;
                        }
                    case R.id.btn_speed255:
                        {
                            _button_processor(v,event,"speed_255","spd");
                            break;
                        }
                }
            } catch (Exception e)
            {
                // Unlike the other handlers, this one logs only through fso, with no Log.e call.
                fso._do_log_debug(e,"onTouch");
            }
            return true;
        }
    }
}
