/*
 * Appends timestamped lines to a file in the app's external files directory, and offers static
 * shortcuts to logcat under one fixed tag. getInstance is the only way to get an instance; it
 * returns null when external storage is not writable or the directory cannot be made. Each log
 * call opens a writer through StreamTool.getWriter, writes, and closes it.
 */
package jp.raltedex.util;

import android.content.ContextWrapper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

public class LogTool {

    private static final String TAG_PRIVATE_LIB = "tf.lib";

    private File mLogFile;
    private String mPath;

    private LogTool() {}

    /**
     * @return a logger writing to the app's external files dir, or null if unavailable
     */
    public static LogTool getInstance(ContextWrapper ctx, String filename) {
        // The directory must be readable and writable, or be created now by mkdirs; otherwise obj
        // stays null.
        LogTool obj = null;
        if(FileTool.checkExternalStorageState(true)) {
            String path = FileTool.getExternalDir_AppFiles(ctx);
            if(path != null) {
                if(FileTool.isExistDir(path, true, true)) {
                    obj = new LogTool();
                }else{
                    File file = new File(path);
                    if(file.mkdirs()) {
                        obj = new LogTool();
                    }
                }
                if(obj != null) {
                    obj.mPath = FileTool.normalizePath(path);
                    // The file itself is not created here; filename is resolved inside the
                    // normalized directory.
                    obj.mLogFile = new File(obj.mPath, filename);
                }
            }
        }
        return obj;
    }

    public void log(String text, Throwable throwable) {
        try {
            // A writer is opened per call, so nothing stays open between calls; an IOException
            // goes to logcat instead of being thrown.
            PrintWriter out = new PrintWriter(StreamTool.getWriter(mLogFile, "UTF-8", true));
            try {
                // Type -1 gives the slash date format, so each entry is the date, a space and the
                // text, followed by any stack trace.
                out.print(AndroTool.formatdate(System.currentTimeMillis(), -1));
                out.print(' ');
                out.println(text);
                if(throwable != null) {
                    throwable.printStackTrace(out);
                }
            } finally {
                StreamTool.silentClose(out);
            }
        } catch (IOException e) {
            Log.e("LogTool", "exception error", e);
        }
    }

    public void log(String text) {
        log(text, null);
    }

    /**
     * d, i and e write straight to logcat under TAG_PRIVATE_LIB and never touch the file.
     */
    public static void d(String text) {
        Log.d(TAG_PRIVATE_LIB, text);
    }

    public static void i(String text) {
        Log.i(TAG_PRIVATE_LIB, text);
    }

    public static void e(String text, Throwable throwable) {
        Log.e(TAG_PRIVATE_LIB, text, throwable);
    }

}
