package com.brivora.shoto.lib.ffmpeg.util;

import java.io.IOException;

/**
 * Starts a command as a process of its own, without a shell.
 */
public class ShellCommand {

    /**
     * Returns null when the process cannot be started.
     */
    public Process run(String[] commandString) {
        try {
            return Runtime.getRuntime().exec(commandString);
        } catch (IOException e) {
            Log.e("Exception while trying to run: " + String.join(" ", commandString) + " " + e.getMessage());
            return null;
        }
    }

    /**
     * Runs the command and blocks until it ends.
     */
    public CommandResult runWaitFor(String[] commandString) {
        Process process = run(commandString);
        if (process == null) {
            return CommandResult.getDummyFailureResponse();
        }
        try {
            process.waitFor();
            return CommandResult.getOutputFromProcess(process);
        } catch (InterruptedException e) {
            Log.e("Interrupted while waiting for: " + String.join(" ", commandString));
            return CommandResult.getDummyFailureResponse();
        } finally {
            Util.destroyProcess(process);
        }
    }
}
