package com.brivora.shoto.lib.ffmpeg.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class FileUtils {
    /**
     * Setting (system property) naming a binary file that is installed instead of the one in the
     * app's assets, e.g. /usr/bin/ffmpeg where the app runs off-device.
     */
    public static final String BINARY_SOURCE_SETTING = "shoto.ffmpeg.binary";
    private static final String FFMPEG_FILE_NAME = "ffmpeg";

    /**
     * The app's own copy of the binary, in its files dir.
     */
    public static String getFFmpeg(Context context) {
        return new File(context.getFilesDir(), FFMPEG_FILE_NAME).getAbsolutePath();
    }

    /**
     * The binary path, preceded by NAME=value assignments of the environment variables, if any.
     */
    public static String getFFmpeg(Context context, Map<String, String> environmentVars) {
        StringBuilder ffmpegCommand = new StringBuilder();
        if (environmentVars != null) {
            for (Map.Entry<String, String> var : environmentVars.entrySet()) {
                ffmpegCommand.append(var.getKey()).append("=").append(var.getValue()).append(" ");
            }
        }
        return ffmpegCommand.append(getFFmpeg(context)).toString();
    }

    /**
     * Copies the asset (or the file the setting names) to files dir/outputFileName. Returns false
     * if it cannot be read or written.
     */
    public static boolean copyBinaryFromAssetsToData(Context context, String fileNameFromAssets, String outputFileName) {
        File filesDirectory = context.getFilesDir();
        String binarySource = System.getProperty(BINARY_SOURCE_SETTING);
        try (InputStream is = binarySource != null ? new FileInputStream(binarySource) : context.getAssets().open(fileNameFromAssets);
             OutputStream os = new FileOutputStream(new File(filesDirectory, outputFileName))) {
            byte[] buffer = new byte[1024 * 64];
            int n;
            while ((n = is.read(buffer)) != -1) {
                os.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            Log.e("issue in coping binary from assets to data. " + e.getMessage());
            return false;
        }
    }
}
