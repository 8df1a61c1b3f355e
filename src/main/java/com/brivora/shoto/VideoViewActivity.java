/*
 * Plays one video full screen from one of three sources chosen in getData: an encrypted file
 * served by an embedded local HTTP server, a Video record looked up by id on a background
 * executor, or a plain file path. For encrypted files, HTTPServer decrypts the file on each
 * request and answers byte-range requests so the player can seek. A random path token decides
 * which requests it serves. When the activity pauses during encrypted playback, it clears the
 * global authenticated flag. On resume it shows a PIN or pattern dialog, according to the
 * hidden-protection preference; leaving that dialog posts HiddenVerificationErrorEvent, which this
 * activity receives and finishes on. The server is stopped on back and on destroy.
 */
package com.brivora.shoto;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.brivora.shoto.interfaces.HiddenPhotosVerificationCallback;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.HiddenVerificationErrorEvent;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.HideUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.CenteredLoadingScreen;
import com.brivora.shoto.views.hidephoto.VerifyHiddenPatternDialog;
import com.brivora.shoto.views.hidephoto.VerifyHiddenPinDialog;
import com.brivora.shoto.views.images.BaseImageView;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoViewActivity extends AbstractFragmentActivity implements HiddenPhotosVerificationCallback {

    private VideoView videoView;

    CenteredLoadingScreen centeredLoadingScreen;

    private MediaController mediaControls;
    private int position = 0;
    private boolean encrypted = false;
    private boolean wasPaused = false;

    String videoId;
    String videoName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayout());

        setupViews();
        // Missing keys fall back to empty strings and false; the extras are read after setupViews
        // because getData needs the video view ready.
        videoId = getIntent().getExtras().getString(States.extras.videoIds.value(), "");
        videoName = getIntent().getExtras().getString(States.extras.video_name.value(), "");
        encrypted = getIntent().getExtras().getBoolean(States.extras.encrypted.value(), false);

        getData();

        EventBus.getDefault().register(this);
    }

    protected void setupViews() {
        centeredLoadingScreen = findViewById(R.id.loadingScreen);
        centeredLoadingScreen.startLoading();

        findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // One controller is created and attached, so the player shows standard play, pause and
        // seek controls.
        if (mediaControls == null) {
            mediaControls = new MediaController(this);
        }

        videoView = findViewById(R.id.videoView);

        try {
            videoView.setMediaController(mediaControls);
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }

        videoView.requestFocus();
        // The loading indicator stays up until the player is prepared, and playback begins there.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
                centeredLoadingScreen.stopLoading();
            }
        });
        // Returning true marks the error as handled, so the player does not go on to report
        // completion; the user sees a toast and the screen closes.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                ThreadUtil.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.makeShortToast(Util.getString(R.string.unable_to_open));
                        finish();
                    }
                });

                return true;
            }
        });
    }

    protected void getData() {
        // Encrypted videos skip the database lookup and stream through the local server instead.
        if(encrypted) {
            playEncrypted();
        } else {
            new VoidTask() {
                Video video = null;
                @Override
                protected Void doInBackground(Void... params) {
                    if(videoId != null){
                        video = Video.searchById(videoId);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // When no record is found, videoName is used as a local path; when both are
                    // missing, nothing is played.
                    if(video != null){
                        setVideo(video, BaseImageView.size.medium);
                    } else if(!TextUtils.isEmpty(videoName)){
                        setVideoPath(videoName);
                    }
                }
            }.executeOnExecutor(ListAdapterExecutor.getExecutor());
        }
    }

    public void setVideo(Video video, BaseImageView.size s) {
        String videoUrl;
        if (video.isUsers()) {
            if (video.uploaded() && TextUtils.isEmpty(video.name)) {
                videoUrl = video.getUrl(s);
            } else {
                videoUrl = "file://" + video.name;
            }
        } else {
            videoUrl = video.getUrl(s);
        }

        // The envelope id is appended as a query string only to URLs on the app's API host.
        String envelopeId = GlobalCache.getInstance().getEnvelopePhotoIds().get(video.videoId);
        if (envelopeId != null && videoUrl.contains(Constants.getAPIUrl())) {
            RequestParams params = new RequestParams();
            params.put("envelope_id", envelopeId);
            videoUrl = videoUrl + "?" + params.getParamString();
        }
        videoView.setVideoURI(Uri.parse(videoUrl));
        videoView.start();
    }

    public void setVideoPath(String videoPath){
        String path = "file://" + videoPath;
        videoView.setVideoURI(Uri.parse(path));
        videoView.start();
    }

    /**
     * Leaving an encrypted video sets the authenticated flag back to true and stops the local
     * server.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (encrypted) {
            encrypted = false;
            GlobalCache.getInstance().setIsAuthenticated(true);

            if(encryptServer != null) {
                encryptServer.stop();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        wasPaused = true;
        // Clearing the flag makes onResume ask for verification before the encrypted video is
        // shown again.
        if (encrypted) {
            GlobalCache.getInstance().setIsAuthenticated(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The prompt appears only after a pause, when not authenticated and when no verification
        // dialog is already showing. Protection type 1 asks for a PIN, type 2 for a pattern, and
        // any other type asks for nothing.
        if (wasPaused && !GlobalCache.getInstance().getIsAuthenticated() && !GlobalCache.getInstance().getIsShowingHiddenVerification()) {
            if (PreferencesUtil.getHiddenProtectedType() == 1) {
                new VerifyHiddenPinDialog(this, this, false).slideUp();
            } else if (PreferencesUtil.getHiddenProtectedType() == 2) {
                new VerifyHiddenPatternDialog(this, this, false).slideUp();
            }
        }

        wasPaused = true;
    }

    @Override
    public void onVerificationSuccess() {
    }

    @Override
    public void onVerificationError() {
    }

    /**
     * Posting the event reaches this activity's own onEvent, which finishes it.
     */
    @Override
    public void onVerificationExited() {
        EventBus.getDefault().post(new HiddenVerificationErrorEvent());
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The playback position is saved under "Position" and restored by seekTo in
        // onRestoreInstanceState.
        savedInstanceState.putInt("Position", videoView.getCurrentPosition());
        videoView.pause();
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        position = savedInstanceState.getInt("Position");
        videoView.seekTo(position);
    }

    /**
     * Wraps a stream so that an optional fixed header at its start is skipped before reading.
     */
    public class InputStreamEncrypted extends InputStream {

        InputStream encrypted;

        public InputStreamEncrypted(InputStream inputStream) {
            try {
                // The first 11 bytes are read and compared with a fixed marker; if they do not
                // match, reset rewinds the stream so those bytes are kept.
                int header = 11;
                byte key[] = new byte[header];
                inputStream.read(key);
                if (!"HelloLikaci".equals(new String(key, "UTF-8"))) {
                    inputStream.reset();
                }
            } catch (IOException e) {
                ExceptionHandler.sendException(e);
            }
            encrypted = inputStream;
        }

        @Override
        public int read() throws IOException {
            return encrypted.read();
        }

        @Override
        public int available() throws IOException {
            return encrypted.available();
        }

    }

    private HTTPServer encryptServer;

    /**
     * The player is pointed at the secret path on the local server, which decrypts the file when
     * the player requests it.
     */
    public void playEncrypted() {
        try {
            if(encryptServer == null) {
                // Created once on a free port chosen by the system; the URL uses the port the server reports.
                encryptServer= new HTTPServer(0);
            }
            int port = encryptServer.getListeningPort();
            Uri video = Uri.parse("http://localhost:" + port + encryptServer.accessPath);
            videoView.setVideoURI(video);
        } catch (IOException e){
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * 128 random bits rendered in hexadecimal, up to 32 characters long.
     */
    private static String newAccessToken() {
        return new BigInteger(128, new SecureRandom()).toString(16);
    }

    public class HTTPServer extends NanoHTTPD {

        /**
         * Chosen once per server instance, so only the URL built in playEncrypted can fetch the
         * video.
         */
        private final String accessPath = "/" + newAccessToken();

        public HTTPServer(int port) throws IOException {
            // Only reachable from this device, the decrypted video is served to the local player
            super("localhost", port);
            // Starts listening at once, with a 5000 ms socket read timeout and a non-daemon
            // thread.
            start(5000, false);
        }

        @Override
        public Response serve(IHTTPSession session) {
            Response response = null;
            // Any request to another path gets an empty 403 response.
            if (!accessPath.equals(session.getUri())) {
                return newFixedLengthResponse(Response.Status.FORBIDDEN, NanoHTTPD.MIME_PLAINTEXT, "");
            }
            try {
                // Each request opens a fresh decrypted stream, and available() is taken as the
                // full file size.
                InputStream file = HideUtil.getDecryptedFileStream(VideoViewActivity.this, videoName);
                int fileSize = file.available();

                String range = session.getHeaders().get("range");
                if(range == null) {
                    response = newFixedLengthResponse(Response.Status.OK, "video/mp4", file, Long.valueOf(fileSize));
                } else {
                    // Only the start offset is used, and the response always runs to the end. For
                    // example, "bytes=1000-" with a size of 5000 skips 1000 bytes, sends 4000 and
                    // reports "bytes 1000-4999/5000".
                    Pattern pattern = Pattern.compile("bytes=(\\d+)-(\\d*)");
                    Matcher matcher = pattern.matcher(range);
                    matcher.find();
                    long startOffset = 0;
                    try {
                        startOffset = Long.parseLong(matcher.group(1));
                    } catch (Exception e){
                        ExceptionHandler.sendException(e);
                    }
                    file.skip(startOffset);

                    response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, "video/mp4", file, fileSize - startOffset);
                    // The end of a content range is the index of the last byte
                    response.addHeader("Content-Range", String.format("bytes %d-%d/%d", startOffset, fileSize - 1, fileSize));
                }
            } catch (IOException e) {
                ExceptionHandler.sendException(e);
            }
            return response;
        }

    }

    /**
     * Verification was abandoned, so the flag is cleared before finishing so that back-press
     * handling does not mark the session as authenticated.
     */
    public void onEvent(HiddenVerificationErrorEvent event){
        encrypted = false;
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops the local server here too, in case the activity ends without a back press.
        if (encryptServer != null) {
            encryptServer.stop();
        }
        super.onDestroy();
    }

    protected int getLayout(){
        return R.layout.activity_video_view;
    }
}
