package com.brivora.shoto.lib.ffmpeg

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException

object BoomerangCommands {
  /**
   * writeInTextFile rebuilds clip names as prefix plus suffix, so fast and reverse outputs must be
   * named the same way.
   */
  const val CUT_PREFIX = "cut"
  const val FAST_PREFIX = "fast"
  const val REVERSE_PREFIX = "reverse"
  const val BOOMERANG_PREFIX = "boomerang"

  fun getCutCmd(inputAbsolutePath: String, cutPath: String): Array<String> =
    arrayOf(
      "-y", // overwrite output files without asking
      "-ss", "0", // Start at the beginning of the input
      "-i", inputAbsolutePath, // Input stream
      "-t", "5", // 5 seconds
      "-c", "copy", // Use same audioStream and videoStream codecs
      cutPath)

  /**
   * Example: a 5-second cut plays in 1.25 seconds, so the six-clip final list runs 7.5 seconds.
   */
  fun getFastCmd(cutPath: String, fastPath: String): Array<String> =
    arrayOf(
      "-y", // overwrite output files without asking
      "-i", cutPath, // Input path
      "-filter:v", "setpts=0.25*PTS", // 4 times faster
      "-an", // Drop audio
      fastPath)

  fun getReverseCmd(fastPath: String, reversePath: String): Array<String> =
    arrayOf(
      "-y", // overwrite output files without asking
      "-i", fastPath, // Input path
      "-vf", "reverse", // Reverse the video
      reversePath)

  fun getFinalCmd(textPath: String, finalPath: String): Array<String> =
    arrayOf(
      "-y", // overwrite output files without asking
      "-f", "concat", // use the concat demuxer
      "-safe", "0", // Accept any file path in the list
      "-i", textPath, // List of files to concatenate
      "-c", "copy", // Use same audioStream and videoStream codecs
      finalPath)

  @Throws(IOException::class)
  fun writeInTextFile(fileSuffix: String, textFile: File) {
    var bw = BufferedWriter(FileWriter(textFile))

    // "./" keeps a name with a ':' (the timestamp prefix) from being read as a URL scheme, so it
    // stays relative to the list's folder
    val fastPathFile = "file ./$FAST_PREFIX$fileSuffix"
    val reversePathFile = "file ./$REVERSE_PREFIX$fileSuffix"

    // Alternate the fast clip and its reversed copy three times
    bw.write(fastPathFile)
    bw.newLine()
    bw.write(reversePathFile)
    bw.newLine()
    bw.write(fastPathFile)
    bw.newLine()
    bw.write(reversePathFile)
    bw.newLine()
    bw.write(fastPathFile)
    bw.newLine()
    bw.write(reversePathFile)
    bw.newLine()
    bw.flush()
    bw.close()
  }
}
