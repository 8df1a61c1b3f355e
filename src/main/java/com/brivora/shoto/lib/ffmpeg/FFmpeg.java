/*
 * Runs a bundled ffmpeg executable as a child process and builds boomerang, GIF and
 * slideshow-video jobs on top of it. loadFFmpeg and loadBinary copy the binary from assets into
 * app storage and make it executable. execute and executeAsync put the binary path from
 * FileUtils.getFFmpeg in front of the caller's arguments. The synchronous path goes through
 * getCommandResult, which starts the process, streams stderr lines to the handler through
 * checkAndUpdateProcess and enforces the timeout. One shared instance holds the context, the
 * timeout, the cancel flag and the last async task, and a new command is refused while that task
 * is unfinished. The media builders first write ffmpeg concat list files next to their outputs and
 * then run the command.
 */
package com.brivora.shoto.lib.ffmpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Pair;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.ffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.brivora.shoto.lib.ffmpeg.exceptions.FFmpegNotSupportedException;
import com.brivora.shoto.lib.ffmpeg.interfaces.FFmpegExecuteResponseHandler;
import com.brivora.shoto.lib.ffmpeg.interfaces.FFmpegInterface;
import com.brivora.shoto.lib.ffmpeg.interfaces.FFmpegLoadBinaryResponseHandler;
import com.brivora.shoto.lib.ffmpeg.util.CommandResult;
import com.brivora.shoto.lib.ffmpeg.util.FileUtils;
import com.brivora.shoto.lib.ffmpeg.util.Log;
import com.brivora.shoto.lib.ffmpeg.util.ShellCommand;
import com.brivora.shoto.lib.ffmpeg.util.Util;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.BitmapUtil;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.FileUtil;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.presenter.notifications.NotificationRichMediaHelper;
import com.brivora.shoto.threads.tasks.VoidTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeoutException;

public class FFmpeg implements FFmpegInterface {

    /**
     * Smallest timeout setTimeout accepts, in milliseconds (10,000); a smaller value is ignored
     * and the previous timeout stays.
     */
    private final static long MINIMUM_TIMEOUT = 10 * 1000;
    /**
     * Application context taken in the constructor; it is used to locate the binary, copy it from
     * assets and read the shipped version string.
     */
    private final Context context;
    /**
     * Volatile so that the double-checked test in getInstance sees a fully built instance from any
     * thread.
     */
    private static volatile FFmpeg instance = null;
    /**
     * Last task started by executeAsync and only assigned there, so the running checks ask this
     * task whether its process has completed.
     */
    private FFmpegExecuteAsyncTask ffmpegExecuteAsyncTask;
    /**
     * Milliseconds allowed per command. Long.MAX_VALUE means no limit, and both getCommandResult
     * and checkAndUpdateProcess skip their timeout logic for that value.
     */
    private long timeout = Long.MAX_VALUE;
    /**
     * cancel() sets this field and each execute or executeAsync call clears it. Once it is true,
     * the stderr loop in checkAndUpdateProcess returns before handling a line.
     */
    private volatile boolean isCancelled = false;

    /**
     * Private, so instances come only from getInstance; debug logging follows what Util.isDebug
     * reports for the app context.
     */
    private FFmpeg(Context context) throws FFmpegNotSupportedException {
        this.context = context.getApplicationContext();
        Log.setDEBUG(Util.isDebug(this.context));
    }


    /**
     * Creates the instance lazily. The context passed on the first call is the one kept, and
     * contexts passed in later calls are ignored.
     */
    public static FFmpeg getInstance(Context context) throws FFmpegNotSupportedException {
        if (instance == null) {
            synchronized (FFmpeg.class) {
                if (instance == null)
                    instance = new FFmpeg(context);
            }
        }

        return instance;
    }

    /**
     * Reinstalls the binary on each call. An existing copy is deleted first, and a failed delete
     * returns false at once. After libffmpeg.so is copied from assets under the name "ffmpeg", the
     * method returns true if the file is executable or can be made executable.
     */
    public Boolean loadFFmpeg() {
        //Load FFmpeg
        String filename = "ffmpeg";
        final String dstPath = FileUtils.getFFmpeg(context);

        File ffmpegFile = new File(dstPath);

        //Check if it already exists
        boolean ffmpegFileExists = ffmpegFile.exists();

        if (ffmpegFileExists) {
            //If it exists, delete it.
            if (!ffmpegFile.delete()) {
                return false;
            }
        }

        //Check that it was deleted (or never existed) and carry on
        ffmpegFileExists = ffmpegFile.exists();
        // False here only if the delete reported success but the file is still present; then no
        // copy is tried and the final check decides.
        if (!ffmpegFileExists) {
            //Copy from assets to the data/file dir
            boolean isFileCopied = FileUtils.copyBinaryFromAssetsToData(context, "libffmpeg.so", filename);
            if(isFileCopied) {
                if (ffmpegFile.canExecute()) {
                    Log.i("FFmpeg is executable");
                    return true;
                }
                else {
                    Log.i("FFmpeg is not executable, trying to make it executable ...");
                    if (ffmpegFile.setExecutable(true)) {
                        return true;
                    }
                }
            }
        }

        // Reached when the copy failed or setExecutable refused; for example, a failed copy that
        // leaves no file yields false.
        return ffmpegFile.exists() && ffmpegFile.canExecute();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void loadBinary(FFmpegLoadBinaryResponseHandler ffmpegLoadBinaryResponseHandler) throws FFmpegNotSupportedException {
        // Runs on the caller's thread. A non-null handler gets onSuccess or onFailure and then
        // onFinish; onStart is never called here.
        Boolean isFFmpegFileLoaded = loadFFmpeg();

        if (ffmpegLoadBinaryResponseHandler != null) {
            if(isFFmpegFileLoaded) {
                ffmpegLoadBinaryResponseHandler.onSuccess();
            }
            else {
                ffmpegLoadBinaryResponseHandler.onFailure();
            }
            ffmpegLoadBinaryResponseHandler.onFinish();

        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute(Map<String, String> environmentVars, String[] inputCommands, FFmpegExecuteResponseHandler ffmpegExecuteResponseHandler) throws FFmpegCommandAlreadyRunningException {
        // Only an unfinished executeAsync task counts as running, because synchronous runs are not
        // stored in ffmpegExecuteAsyncTask.
        boolean isCommandAlreadyRunning = (ffmpegExecuteAsyncTask != null && !ffmpegExecuteAsyncTask.isProcessCompleted());
        if (isCommandAlreadyRunning) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running, you are only allowed to run single command at a time");
        }

        // Both checks throw before onStart, so a refused command gets no callbacks at all.
        if (inputCommands.length == 0) {
            throw new IllegalArgumentException("shell command cannot be empty");
        }

        // The binary path, worked out with the given environment variables (null from the
        // two-argument overload), becomes the first element of the argument array.
        String ffmpegCommand = FileUtils.getFFmpeg(context, environmentVars);
        String[] ffmpgCommandArray = new String[]{ffmpegCommand};

        // For example, the inputs {"-i", "a.mp4", "b.gif"} become {binaryPath, "-i", "a.mp4",
        // "b.gif"}.
        String[] concatenatedCommand = concatenate(ffmpgCommandArray, inputCommands);

        if (ffmpegExecuteResponseHandler != null) {
            ffmpegExecuteResponseHandler.onStart();
        }

        // Cleared just before the run, so a cancel() left over from an earlier command does not
        // stop this one at its first stderr line.
        isCancelled = false;
        // Blocks until the process exits, times out or is cancelled; progress lines reach the
        // handler during this call.
        CommandResult cmdResult = getCommandResult(concatenatedCommand, "", ffmpegExecuteResponseHandler);

        if (ffmpegExecuteResponseHandler != null) {
            // Concatenating with an empty string turns a null output into the text "null" instead
            // of passing null to the handler.
            String consoleOutput = "" + cmdResult.output;

            if (cmdResult.success) {
                ffmpegExecuteResponseHandler.onSuccess(consoleOutput);
            } else {
                ffmpegExecuteResponseHandler.onFailure(consoleOutput);
            }
            ffmpegExecuteResponseHandler.onFinish();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void executeAsync(Map<String, String> environmentVars, String[] inputCommands, FFmpegExecuteResponseHandler ffmpegExecuteResponseHandler) throws FFmpegCommandAlreadyRunningException {
        // Same checks and argument layout as execute, but the work runs in FFmpegExecuteAsyncTask
        // with the current timeout, and this method returns at once.
        boolean isCommandAlreadyRunning = (ffmpegExecuteAsyncTask != null && !ffmpegExecuteAsyncTask.isProcessCompleted());
        if (isCommandAlreadyRunning) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running, you are only allowed to run single command at a time");
        }

        if (inputCommands.length == 0) {
            throw new IllegalArgumentException("shell command cannot be empty");
        }

        String ffmpegCommand = FileUtils.getFFmpeg(context, environmentVars);
        String[] ffmpgCommandArray = new String[]{ffmpegCommand};

        String[] concatenatedCommand = concatenate(ffmpgCommandArray, inputCommands);

        isCancelled = false;
        // Stored so that isFFmpegCommandRunning, killRunningProcesses and later execute calls can
        // see it.
        ffmpegExecuteAsyncTask = new FFmpegExecuteAsyncTask(concatenatedCommand, timeout, ffmpegExecuteResponseHandler);
        ffmpegExecuteAsyncTask.execute();
    }

    /**
     * Builds an array of a's runtime component type that holds a followed by b; for example,
     * lengths 1 and 3 give a length-4 array with b starting at index 1. Using a.getClass() keeps a
     * String[] a String[] instead of an Object[].
     */
    public <T> T[] concatenate(T[] a, T[] b) {
        int aLen = a.length;
        int bLen = b.length;

        @SuppressWarnings("unchecked")
        T[] c = (T[]) Array.newInstance(a.getClass().getComponentType(), aLen + bLen);
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);

        return c;
    }

    /**
     * Runs the process
     * exits on complete or timeout
     *
     * @param ffmpgCommand                CMD for ffmpeg
     * @param consoleOutput               Output from ffmpeg
     * @param ffmpegExecuteResponseHandler Handler
     * @return the result of the command, or a failure result if it could not be run
     */
    protected CommandResult getCommandResult(String[] ffmpgCommand, String consoleOutput, FFmpegExecuteResponseHandler ffmpegExecuteResponseHandler) {
        CommandResult cmdResult;
        Process process = null;
        Timer timeoutTimer = null;

        try {

            // Start time used for both the timer delay and the deadline check in
            // checkAndUpdateProcess.
            long timeStart = System.currentTimeMillis();
            ShellCommand cmd = new ShellCommand();
            process = cmd.run(ffmpgCommand);

            // A null process becomes a failure result without any waiting.
            if (process == null) {
                cmdResult = CommandResult.getDummyFailureResponse();
            } else {
                Log.i("Running publishing updates method");
                if (timeout != Long.MAX_VALUE) {
                    // Ends the process at the timeout, so a blocked stderr read returns.
                    final Process timedProcess = process;
                    // A daemon timer thread, so it does not keep the JVM alive. The delay is the
                    // time left: a 30,000 ms timeout with 5 ms already spent gives 29,995 ms, and
                    // the value is clamped at 0.
                    timeoutTimer = new Timer(true);
                    timeoutTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Util.destroyProcess(timedProcess);
                        }
                    }, Math.max(0, timeStart + timeout - System.currentTimeMillis()));
                }
                // Returns once the process has exited, or on cancel, or throws TimeoutException,
                // which the catch below turns into a failure.
                checkAndUpdateProcess(process, timeStart, consoleOutput, ffmpegExecuteResponseHandler);
                cmdResult = CommandResult.getOutputFromProcess(process);
            }


        } catch (Exception e) {
            Log.e("Error running FFmpeg" + e.getMessage());
            cmdResult = CommandResult.getDummyFailureResponse();
        } finally {
            // The timer is cancelled first so it cannot fire after this method is done; the
            // process is then destroyed on every path, success included.
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
            Util.destroyProcess(process);
        }

        return cmdResult;
    }

    public boolean isCancelled() {
        return isCancelled;
    }


    /**
     * Only sets the flag and does not stop the process here. The stderr loop sees the flag when
     * the next line arrives and returns, after which getCommandResult destroys the process.
     */
    public void cancel() {
        isCancelled = true;
    }

    /**
     * Checks process, timeout or cancelled
     *
     * @param process                      Process executed
     * @param timeStart                    TIme the process started
     * @param output                       Output from ffmPeg
     * @param ffmpegExecuteResponseHandler Handler
     * @throws TimeoutException
     * @throws InterruptedException
     */
    private void checkAndUpdateProcess(Process process, long timeStart, String output, FFmpegExecuteResponseHandler ffmpegExecuteResponseHandler) throws TimeoutException, InterruptedException {
        // The outer loop repeats until Util.isProcessCompleted reports that the process has
        // exited, and the inner loop drains stderr line by line. Each line is logged and passed to
        // the handler's onProgress.
        while (!Util.isProcessCompleted(process)) {
            boolean completed = Util.isProcessCompleted(process);

            if (completed)
                return;


            // checking timeout
            if (timeout != Long.MAX_VALUE && System.currentTimeMillis() > timeStart + timeout) {
                throw new TimeoutException("FFmpeg timed out");
            }

            BufferedReader error;
            String line;

            try {

                // A new reader is made on each pass. readLine blocks until ffmpeg writes a line or
                // closes stderr; at the timeout the timer in getCommandResult ends the process.
                error = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                while ((line = error.readLine()) != null) {
                    //break out of the while loop on cancel
                    if (isCancelled()) {
                        // Returning instead of breaking ends both loops, so the caller goes on to
                        // collect the result and destroy the process.
                        return;
                    }

                    output += line + "\n";

                    LogUtil.controlledLog("ZEUS FFMPEG", line);

                    // The handler may be null; lines are then only logged.
                    if (ffmpegExecuteResponseHandler != null)
                        ffmpegExecuteResponseHandler.onProgress(line);

                }

            } catch (IOException e) {
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute(String[] inputCommands, FFmpegExecuteResponseHandler ffmpegExecuteResponseHandler) throws FFmpegCommandAlreadyRunningException {
        // Two-argument form that passes null environment variables to the full execute.
        execute(null, inputCommands, ffmpegExecuteResponseHandler);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void executeAsync(String[] inputCommands, FFmpegExecuteResponseHandler ffmpegExecuteResponseHandler) throws FFmpegCommandAlreadyRunningException {
        // Two-argument form that passes null environment variables to the full executeAsync.
        executeAsync(null, inputCommands, ffmpegExecuteResponseHandler);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDeviceFFmpegVersion() throws FFmpegCommandAlreadyRunningException {
        // Runs "ffmpeg -version" and waits for it. The version is the third space-separated token
        // of the output, so "ffmpeg version X ..." gives X. An empty string is returned when the
        // command fails.
        String version = "";
        ShellCommand shellCommand = new ShellCommand();
        String ffmpegCommand = FileUtils.getFFmpeg(context);
        CommandResult shellCommandResult = shellCommand.runWaitFor(new String[]{ffmpegCommand, "-version"});

        if (shellCommandResult.success) {
            String output = shellCommandResult.output;
            String[] versionNumberString = output.split(" ");
            version = versionNumberString[2];
        }
        return version;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLibraryFFmpegVersion() {
        // Version string for the binary packaged with the app, read from app resources.
        return context.getString(R.string.shipped_ffmpeg_version);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFFmpegCommandRunning() {
        // True only while the last async task's process has not completed; synchronous runs are
        // never reported here.
        return (ffmpegExecuteAsyncTask != null && !ffmpegExecuteAsyncTask.isProcessCompleted());
    }

    /**
     * Kills the process
     *
     * @return the result of killing the running async task
     */
    @Override
    public boolean killRunningProcesses() {
        // Acts only on the last async task and returns whatever Util.killAsync reports.
        return Util.killAsync(ffmpegExecuteAsyncTask);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTimeout(long timeout) {
        // Smaller values are dropped without notice: 5,000 keeps the old timeout, while 20,000
        // replaces it. The new value applies to commands started after this call.
        if (timeout >= MINIMUM_TIMEOUT) {
            this.timeout = timeout;
        }
    }


    /**
     * Runs three ffmpeg steps, cut, fast and reverse, in the input's folder, and then writes a
     * concat list through BoomerangCommands.writeInTextFile. For prefix "p" and the input
     * /d/v.mp4, the steps write /d/cut_p_v.mp4, /d/fast_p_v.mp4 and /d/reverse_p_v.mp4. It returns
     * the list path /d/boomerang_p_v.mp4.txt and the output path /d/boomerang_p_v.mp4. Both values
     * are "" when the input is missing or empty.
     */
    private Pair<String, String> createTempFilesForBoomerang(String prefix, File inFile, FFmpegExecuteResponseHandler responseHandler, boolean shouldExecuteAsync) throws Exception {
        String cutPrefix = "";
        String listPath = "";

        if (inFile.exists() && inFile.length() > 0) {
            String videoName = inFile.getName();
            final String path = inFile.getParentFile().getAbsolutePath();

            cutPrefix = "_" + prefix + "_" +videoName;

            String partialOutputPath = path + "/cut" + cutPrefix;
            String[] cutCmd = BoomerangCommands.INSTANCE.getCutCmd(inFile.getAbsolutePath(), partialOutputPath);
            if (shouldExecuteAsync) {
                executeAsync(cutCmd, responseHandler);
            } else {
                execute(cutCmd, responseHandler);
            }

            // Each step reads the file the previous one wrote, so the steps must keep this order.
            String inputPathOfCut = partialOutputPath;
            String outputPathOfCut = path + "/fast" + cutPrefix;

            String[] fastCmd = BoomerangCommands.INSTANCE.getFastCmd(inputPathOfCut, outputPathOfCut);

            if (shouldExecuteAsync) {
                executeAsync(fastCmd, responseHandler);
            } else {
                execute(fastCmd, responseHandler);
            }

            String inputOfRev = outputPathOfCut;
            String outputOfRev = path + "/reverse" + cutPrefix;
            String[] revCmd = BoomerangCommands.INSTANCE.getReverseCmd(inputOfRev, outputOfRev);
            if (shouldExecuteAsync) {
                executeAsync(revCmd, responseHandler);
            } else {
                execute(revCmd, responseHandler);
            }

            listPath = path + "/boomerang" + cutPrefix + ".txt";
            File txtFile = new File(listPath);

            // The list file is created here if it does not exist; writeInTextFile then fills it
            // with entries built from cutPrefix.
            if (!txtFile.exists()) {
                txtFile.getParentFile().mkdirs();
                txtFile.createNewFile();
            }

            BoomerangCommands.INSTANCE.writeInTextFile(cutPrefix, txtFile);
            // Returned as the output target for the final command.
            cutPrefix = path + "/boomerang" + cutPrefix;
        }

        return new Pair<>(listPath, cutPrefix);
    }

    /**
     * With shouldExecute true, every step runs synchronously and reports to the handler. With
     * false, the earlier steps run synchronously without the handler and only the final command
     * runs async with the handler. Returns the output path.
     */
    public String createBoomerang(String prefix, File inFile, FFmpegExecuteResponseHandler responseHandler, boolean shouldExecute) throws Exception {

        // Checked first so that a missing or empty input throws, instead of going on with the ""
        // paths that createTempFilesForBoomerang would return.
        if (!inFile.exists() || !(inFile.length() > 0)) {
            throw new FileNotFoundException(inFile.getAbsolutePath());
        }

        final String path = inFile.getParentFile().getAbsolutePath();
        Pair<String, String> pair;

        if (shouldExecute) {
            pair = createTempFilesForBoomerang(prefix, inFile, responseHandler, false);
        } else {
            pair = createTempFilesForBoomerang(prefix, inFile, null, false);
        }


        String outputPath = pair.second;
        // Built from the list file and the output path. When shouldExecute is false this method
        // returns before the async run ends, so the returned file may not exist yet.
        String[] cmd = BoomerangCommands.INSTANCE.getFinalCmd(pair.first, outputPath);

        if (shouldExecute) {
            execute(cmd, responseHandler);
        } else {
            executeAsync(cmd, responseHandler);
        }


        return outputPath;
    }

    /**
     * Center-crops each image to 500x500 and writes it back to the same path through
     * FileUtil.writeBitmap. It then writes a concat list that gives each image 0.5 s and runs
     * ffmpeg synchronously to produce GIF_<timeStamp>.gif in the Pictures album folder.
     */
    public void createGifSync(final List<String> uris, FFmpegExecuteResponseHandler listener,
                              String timeStamp, String notificationId) {

        BufferedWriter bufferedWriter = null;
        String listPath = "", outputPath = "";

        try {

            File mediaStorageDir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), Constants.ALBUM_NAME);

            if (!mediaStorageDir.exists())
                mediaStorageDir.mkdir();

            String path = mediaStorageDir.getAbsolutePath();
            String gifPath = path + "/GIF_" + timeStamp;
            outputPath = gifPath + ".gif";

            String itemPrefix = "gif";
            listPath = path + "/" + itemPrefix + "_" + timeStamp + ".txt";
            File videoListFile = new File(listPath);

            if (!videoListFile.exists()) {
                videoListFile.getParentFile().mkdirs();
                videoListFile.createNewFile();
            }

            // Seconds each image is shown, written as the concat "duration" line after its "file"
            // line.
            double itemTime = 0.5;

            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 1 decodes the image at full size before cropping.
            options.inSampleSize = 1;

            bufferedWriter = new BufferedWriter(new FileWriter(videoListFile));

            for (String uri : uris) {
                File file = new File(uri);

                // The first missing or empty file aborts the whole GIF; the partial list is
                // flushed and closed before the exception is thrown.
                if (!file.exists() || !(file.length() > 0)) {
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    throw new FileNotFoundException(file.getAbsolutePath());
                }

                Bitmap bitmap = BitmapFactory.decodeFile(uri, options);
                // A file that cannot be decoded is left unchanged but still listed.
                if (bitmap != null) {
                    bitmap = BitmapUtil.centerCrop(bitmap, 500, 500);
                    FileUtil.writeBitmap(bitmap, uri);
                }

                // Each single quote in a path is written as '\'' so the quoted concat entry stays
                // valid; for example, a'b.jpg becomes 'a'\''b.jpg'.
                bufferedWriter.write("file '" + uri.replace("'", "'\\''") + "'");
                bufferedWriter.newLine();
                bufferedWriter.write("duration " + itemTime);
                bufferedWriter.newLine();
            }

            bufferedWriter.flush();
            bufferedWriter.close();
        } catch (Exception e) {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException ignored) {
                }
            }
            ExceptionHandler.sendException(e);

            // On failure, the notification is looked up by id and its rich-media state is set to
            // failed with the exception message. The server is then asked to mark it deleted, and
            // the local copy is updated from the reply only when the request succeeds.
            Notification notification = Notification
                    .searchById(notificationId);

            new NotificationRichMediaHelper()
                    .handleRichMediaFailedState(notification
                            , e.getMessage());

            Request request = new Request(SyncAPI
                    .getUserUrl("/notifications/" + notificationId));

            RequestParams rps = new RequestParams();
            rps.put("status", States.status.deleted.value());

            SyncAPI syncAPI = SyncAPI.getInstance();
            String responseStr = syncAPI.put(request, rps);

            if (syncAPI.getSuccess()) {
                Notification.updateOrCreate(JsonUtil.convertJson(JsonUtil.safeJsonObject(responseStr)));
            }
            // The listener is told last, after the notification work, and no ffmpeg command runs.
            listener.onFailure(e.getMessage());
            return;
        }

        try {
            // "-safe 0" lets the list hold absolute paths, and the filter scales the output to
            // 500x500. The command runs synchronously on this thread.
            execute(new String[]{"-f", "concat", "-safe", "0", "-i", listPath, "-vf",
                            "scale=500x500", outputPath},
                    listener);
        } catch (Exception e) {
            // FFmpegCommandAlreadyRunningException from execute is reported through onFailure
            // instead of being thrown.
            ExceptionHandler.sendException(e);
            listener.onFailure(e.getMessage());
        }
    }

    public void createGif(final List<String> uris, FFmpegExecuteResponseHandler listener,
                          String timeStamp,
                          final Executor executor, String notificationId) throws Exception {
        // Runs createGifSync on the given executor and returns at once. Results arrive only
        // through the listener, and exceptions that escape createGifSync are reported, not
        // rethrown.
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    createGifSync(uris, listener, timeStamp, notificationId);
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
                return null;
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Writes a concat list of the .png and .jpg files in uris at 0.4 s each. It returns the
     * command line and the output path of an MP4 in the Pictures album. Files with other
     * extensions are skipped, and null is returned if any file is missing or empty or the writing
     * fails.
     */
    public Pair<String, String> getCreateVideoCommand(Collection<File> uris, String timeStamp) {
        BufferedWriter bufferedWriter = null;
        try {
            File mediaStorageDir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), Constants.ALBUM_NAME);
            String outputPath = "";

            if (!mediaStorageDir.exists())
                mediaStorageDir.mkdir();

            String path = mediaStorageDir.getAbsolutePath();

            String videoPath = path + "/VID_" + timeStamp;

            outputPath = videoPath + ".mp4";
            String listPrefix = "video";
            String listPath = path + "/" + listPrefix + "_" + timeStamp + ".txt";
            File videoListFile = new File(listPath);
            if (!videoListFile.exists()) {
                videoListFile.getParentFile().mkdirs();
                videoListFile.createNewFile();
            }

            double itemTime = 0.4;
            String strItemTime = "" + itemTime;
            bufferedWriter = new BufferedWriter(new FileWriter(videoListFile));

            for (File file : uris) {

                // A missing or empty file fails the whole list even when it is not an image.
                if (!file.exists() || !(file.length() > 0)) {
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    throw new FileNotFoundException(file.getAbsolutePath());
                }

                String uri = file.getAbsolutePath();
                // Matches a lower-case suffix only, so a.JPG or a.jpeg is left out.
                if (uri.endsWith(".png") || uri.endsWith(".jpg")) {
                    bufferedWriter.write("file '" + uri.replace("'", "'\\''") + "'");
                    bufferedWriter.newLine();
                    bufferedWriter.write("duration " + strItemTime);
                    bufferedWriter.newLine();
                }

            }

            bufferedWriter.flush();
            bufferedWriter.close();
            // Fits each frame within 720x1280 keeping its aspect ratio, pads it to exactly
            // 720x1280 with the picture centered, and encodes H.264 at 25 fps in yuv420p. Callers
            // make the arguments by splitting on spaces, so listPath and outputPath must not
            // contain spaces.
            String cmd = "-f concat -safe 0 -i " + listPath
                    + " -vf " +
                    "scale=720:1280:force_original_aspect_ratio=decrease,pad=720:1280:(ow-iw)/2:" +
                    "(oh-ih)/2,setsar=1"
                    + " -c:v libx264 -crf 14 -r 25 -pix_fmt yuv420p -shortest "
                    + outputPath;

            String[] sp = cmd.split(" ");
            // Callers split pair.first on spaces themselves to get the arguments.
            return new Pair<>(cmd, outputPath);
        } catch (Exception e) {
            e.printStackTrace();
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException ignored) {
                }
            }
        }

        return null;
    }

    /**
     * Starts the command asynchronously and returns the output path at once; the file is complete
     * only once the listener reports success.
     */
    public String createVideo(Collection<File> uris, FFmpegExecuteResponseHandler listener,
                              String timeStamp) throws FFmpegCommandAlreadyRunningException {
        try {

            Pair<String, String> pair = getCreateVideoCommand(uris, timeStamp);
            // A null pair throws NullPointerException here; the listener gets onFailure and
            // callers get null. FFmpegCommandAlreadyRunningException reaches the caller as declared.
            executeAsync(pair.first.split(" "), listener);
            return pair.second;
        } catch (FFmpegCommandAlreadyRunningException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFailure(e.getMessage());
        }

        return null;
    }


    /**
     * Runs the same command synchronously, so the listener's callbacks have already fired when the
     * path is returned. Any exception, including FFmpegCommandAlreadyRunningException or a null
     * pair, is printed and gives null without calling the listener.
     */
    public String createVideoSync(Collection<File> uris, FFmpegExecuteResponseHandler listener,
                                  String timeStamp) throws FFmpegCommandAlreadyRunningException {
        try {

            Pair<String, String> pair = getCreateVideoCommand(uris, timeStamp);
            execute(pair.first.split(" "), listener);
            return pair.second;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

}
