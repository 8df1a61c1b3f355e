package com.brivora.shoto.lib.ffmpeg.exceptions;

/**
 * Exception class to indicate that FFmpeg command is already running
 *
 */

public class FFmpegCommandAlreadyRunningException extends Exception {

    /**
     * The message is passed unchanged to Exception, so getMessage() returns it.
     */
    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
