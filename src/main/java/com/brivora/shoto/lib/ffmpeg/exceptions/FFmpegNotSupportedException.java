package com.brivora.shoto.lib.ffmpeg.exceptions;

/**
 * Exception class to indicate that current device doesn't support FFmpeg
 *
 */

public class FFmpegNotSupportedException extends Exception {

    /**
     * The message is passed unchanged to Exception, so getMessage() returns it.
     */
    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
