/*
 * Writes debug messages to the Android log and, in dump mode, appends them to a text file on
 * external storage. Each message overload except the Model one logs only when MODE_DEBUG is on and
 * MODE_SILENT off, or when MODE_DUMP_LOGS is on, and calls dumpLog when dumping. Caught errors are
 * passed to ExceptionHandler.
 */
package com.brivora.shoto.lib.util;

import android.os.Environment;
import android.util.Log;

import com.activeandroid.Model;
import com.brivora.shoto.lib.Constants;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LogUtil {
    /**
     * Java picks this overload for any message typed String. It is logged and dumped under the
     * same mode flags as any other single message.
     */
    public static void controlledLog(String tag, String msg) {
        controlledLog(tag, (Object) msg);
    }

    public static void controlledLog(String tag, Object... o) {
        if ((Constants.MODE_DEBUG && !Constants.MODE_SILENT) || Constants.MODE_DUMP_LOGS) {
            try {
                String j = "";
                // Each argument is prefixed with " | ", so ("a", 3) logs " | a | 3". A null
                // argument throws NullPointerException, which is reported, and nothing is logged
                // for that call.
                for (Object q : o) {
                    j = j + " | " + q.toString();
                }
                Log.i(tag, j);
                if (Constants.MODE_DUMP_LOGS) {
                    dumpLog(tag, j);
                }
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }
        }
    }

    public static void controlledLog(String tag, Object msg) {
        if ((Constants.MODE_DEBUG && !Constants.MODE_SILENT) || Constants.MODE_DUMP_LOGS) {
            try {
                // A null msg throws here and is reported instead of logged.
                Log.i(tag, msg.toString());
                if (Constants.MODE_DUMP_LOGS) {
                    dumpLog(tag, msg.toString());
                }
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }
        }
    }

    /**
     * This overload checks no mode flag, so a model always goes to the Android log as its
     * ModelUtil hash, and to the file as well in dump mode.
     */
    public static void controlledLog(Model msg) {
        try {
            Log.i(msg.getClass().getSimpleName(), ModelUtil.toHash(msg).toString());
            if (Constants.MODE_DUMP_LOGS) {
                dumpLog(msg.getClass().getSimpleName(), ModelUtil.toHash(msg).toString());
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }


    public static void controlledLog(String tag, int msg) {
        if ((Constants.MODE_DEBUG && !Constants.MODE_SILENT) || Constants.MODE_DUMP_LOGS) {
            // Here and in the float overload, only NullPointerException is caught, unlike in the
            // Object overloads.
            try {
                Log.i(tag, "" + msg);
                if (Constants.MODE_DUMP_LOGS) {
                    dumpLog(tag, "" + msg);
                }
            } catch (NullPointerException e) {
                ExceptionHandler.sendException(e);
            }
        }
    }

    public static void controlledLog(String tag, float msg) {
        if ((Constants.MODE_DEBUG && !Constants.MODE_SILENT) || Constants.MODE_DUMP_LOGS) {
            try {
                Log.i(tag, "" + msg);
                if (Constants.MODE_DUMP_LOGS) {
                    dumpLog(tag, "" + msg);
                }
            } catch (NullPointerException e) {
                ExceptionHandler.sendException(e);
            }
        }
    }

    /**
     * While this constant is false, print writes nothing.
     */
    private static final boolean shouldPrintInConsole = false;

    public static void print(String s) {
        if (shouldPrintInConsole) {
            System.out.println(s);
        }
    }

    private static void dumpLog(String logTitle, String log) {
        Constants.MODE_DEBUG.booleanValue();

        // Logs go to a fixed folder under external storage, which is created with its parents on
        // first use.
        String ROOT = Environment.getExternalStorageDirectory()
                .getPath()
                + "/Android/data/com.brivora.shoto/files/Logs";
        File logRoot = new File(ROOT);
        if (!logRoot.exists()) {
            logRoot.mkdirs();
        }

        File logFile = new File((ROOT + "/logFile.txt"));
        // A failure to create the file is reported, and writing is still tried below.
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                ExceptionHandler.sendException(e);
            }

        }

        FileWriter fileWriter = null;
        BufferedWriter bufferedWriter = null;
        try {
            // Append mode adds each entry after the existing ones, one line per call in the form
            // "title : message".
            fileWriter = new FileWriter(logFile, true);
            bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.append(logTitle + " : " + log);
            bufferedWriter.newLine();
        } catch (IOException e) {
            ExceptionHandler.sendException(e);
        } finally {
            try {
                //the buffered writer is closed first so its buffer is flushed to the file
                if (bufferedWriter != null) {
                    bufferedWriter.close();
                }
                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (IOException e) {
                ExceptionHandler.sendException(e);
            }
        }

    }
}
