package com.brivora.shoto.lib.ffmpeg.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Exit status and output of a finished process.
 */
public class CommandResult {
    public final String output;
    public final boolean success;

    CommandResult(boolean success, String output) {
        this.success = success;
        this.output = output;
    }

    public static CommandResult getDummyFailureResponse() {
        return new CommandResult(false, "");
    }

    /**
     * The process must have ended: exitValue throws otherwise. Success is exit code 0, and the
     * output is what is left unread on stdout (on success) or stderr (on failure).
     */
    public static CommandResult getOutputFromProcess(Process process) {
        boolean success = process.exitValue() == 0;
        String output = readStream(success ? process.getInputStream() : process.getErrorStream());
        return new CommandResult(success, output);
    }

    private static String readStream(InputStream inputStream) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            Log.e("Error reading process output " + e.getMessage());
        }
        return sb.toString();
    }
}
