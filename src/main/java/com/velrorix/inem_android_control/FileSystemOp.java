package com.velrorix.inem_android_control;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;

/**
 * Shell commands and the debug log (debug.log at the external storage's root, /sdcard on a
 * device). Neither member throws into its caller.
 */
public class FileSystemOp {

    public void JustExec(String cmd)
    {
        try
        {
            // Blocks until the process ends. exec(String) splits cmd at whitespace without a
            // shell, so quotes, pipes and redirects are not interpreted.
            Runtime.getRuntime().exec(cmd).waitFor();
        } catch (Exception e) {
            String stacktrace = Log.getStackTraceString(e);
            Log.e("[-] FATALITY !!! ",stacktrace);
        }
    }

    /** Appends where the failure happened and its stack trace to the debug log. */
    public void _do_log_debug(Exception ex, String where)
    {
        try
        {
            File debug_log = new File(Environment.getExternalStorageDirectory(), "debug.log");
            // Passing true appends, so each call adds an entry after the earlier ones.
            FileWriter out = new FileWriter(debug_log, true);
            out.write(where + " : " + Log.getStackTraceString(ex) + "\n");
            out.close();
        } catch (Exception e) {
            String stacktrace = Log.getStackTraceString(e);
            Log.e("[-] FATALITY !!! ",stacktrace);
        }
    }
}
