/*
 * Shows a web page in a WebView and turns certain URLs into native actions: opening the Play Store
 * listing, showing an invite-contacts dialog, flagging Drive or Dropbox sync as active, joining an
 * event by code, or moving on when a "/done" URL is reached. The page comes from the launching
 * intent's "url" extra, or the legal page if there is none. URL checks run once for the starting
 * URL in setupWebView and again for each later navigation through processUrl. Joining an event
 * runs a background task that either finds a matching local envelope or asks the server, then
 * shows a toast, posts bus events and opens the event screen. The activity registers on the
 * EventBus in onCreate and reacts to done-button and invite-finished events.
 */
package com.brivora.shoto;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.activeandroid.query.Select;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.BackFromWebViewActivity;
import com.brivora.shoto.lib.eventbus.events.DoneButtonEvent;
import com.brivora.shoto.lib.eventbus.events.EnvelopeCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.InviteContactFinishedEvent;
import com.brivora.shoto.lib.eventbus.events.OnGoogleDriveActiveEvent;
import com.brivora.shoto.lib.eventbus.events.SpecialEventWebpageSubmittedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.CenteredLoadingScreen;
import com.brivora.shoto.views.actionBars.BaseToolbar;
import com.brivora.shoto.views.dialogs.InviteContactsDialog;
import com.brivora.shoto.views.textViews.BaseTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends AbstractAppCompatActivity {
    protected WebView webView;
    /**
     * Page loaded when the intent carries no "url" extra.
     */
    final String TERMS_CONDITIONS = "http://www.legalpages.example/legal.html";
    /**
     * Set by determineUrl when the "fromPush" key is present, whatever its value; close() then
     * starts the timeline before finishing.
     */
    Boolean fromPush = false;
    BaseTextView actionBarTitle;
    ProgressBar progressBar;
    /**
     * Stays null until setLoading first runs, so stopLoading must only follow a setLoading call.
     */
    CenteredLoadingScreen centeredLoadingScreen = null;
    /**
     * Makes the invite-finished handler load the invitation page and schedule nextPhase at most
     * once per activity instance.
     */
    boolean handledInviteContactCallback = false;
    /**
     * Read from the "user-agent" extra; when null or empty the WebView keeps its default agent.
     */
    String userAgent = null;
    /**
     * Resolved starting URL, not the current page; isGoogleDriveLink reads it when the window
     * detaches.
     */
    String url = "";

    protected void stopLoading() {
        centeredLoadingScreen.stopLoading();
    }

    /**
     * Called from the WebChromeClient with the page load progress.
     */
    protected void progress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    protected void showProgress(Boolean truth) {
        if (truth) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The overlay is built once, fills the wrapper layout and is reused; later calls only restart
     * its animation.
     */
    protected void setLoading() {
        if (centeredLoadingScreen == null) {
            centeredLoadingScreen = new CenteredLoadingScreen(this);
            RelativeLayout wrapper = (RelativeLayout) findViewById(R.id.wrapper);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            centeredLoadingScreen.setLayoutParams(params);
            wrapper.addView(centeredLoadingScreen);
        }
        centeredLoadingScreen.startLoading();
    }

    protected void setTitle(String text) {
        actionBarTitle.setText(text);
    }

    /**
     * Finishes first, then tells subscribers the web flow is complete; used after a done URL, a
     * successful join and the invite callback.
     */
    protected void nextPhase() {
        finish();
        EventBus.getDefault().post(new SpecialEventWebpageSubmittedEvent());
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // getLayout can be overridden, but that layout must still provide the webview, toolbar,
        // title and progress views looked up below.
        setContentView(getLayout());
        EventBus.getDefault().register(this);

        progressBar = (ProgressBar) findViewById(R.id.assetsPieChart);

        setupActionBar();
        if (getIntent() != null && getIntent().getExtras() != null) {
            userAgent = getIntent().getStringExtra("user-agent");
        }

        // determineUrl also sets fromPush, so it must run before close() can behave correctly.
        url = determineUrl();

        setupWebView(url);
    }

    protected String determineUrl() {
        Bundle extras = getIntent().getExtras();
        String url = TERMS_CONDITIONS;
        if (extras != null) {
            if (extras.containsKey("url")) {
                url = extras.getString("url");
                if (!(url.contains("http://") || url.contains("https://"))) {
                    url = "http://" + url;
                }
            }
            if (extras.containsKey("fromPush")) {
                fromPush = true;
            }
        }

        return url;
    }

    /**
     * Posts BackFromWebViewActivity on both paths, after finish has been requested.
     */
    public void close() {
        if (fromPush) {
            startActivity(new Intent(this, TimelineActivity.class));
            this.finish();
        } else {
            this.finish();
        }
        EventBus.getDefault().post(new BackFromWebViewActivity());
    }

    @Override
    public void onBackPressed() {
        this.close();
    }

    /**
     * Both substrings may appear anywhere in the URL; a true result means the Play Store was
     * opened and the page should not load.
     */
    protected Boolean checkPlayStoreUrl(String url) {
        if (url.contains("play.google.com") && url.contains("com.brivora.shoto")) {
            Util.openPlayStore(this);
            return true;
        }
        return false;
    }

    /**
     * Returns true when the WebView must not load the URL itself. Checks run in a fixed order and
     * the first match wins. Drive and Dropbox sign-in URLs set their sync flag but still return
     * false, so the page loads. A done URL calls nextPhase and also returns false.
     */
    protected boolean processUrl(WebView view, String url) {
        if (checkPlayStoreUrl(url)) {
            return true;
        }
        if (this.isShowInviteContactsUrl(url)) {
            showInviteContacts();
            return true;
        }
        if (this.isGDriveSignin(url)) {
            PreferencesUtil.setDriveSyncActive(true);
            return false;
        }
        if (this.isDropboxSignin(url)) {
            PreferencesUtil.setDropboxSyncActive(true);
            return false;
        }

        if (this.isJoinEventUrl(url)) {
            try {
                // The code is the last path segment with any query stripped, so
                // ".../e/ABC12?src=mail" yields "ABC12". Failures are reported and the URL is
                // still consumed.
                String[] splitUrl = url.split("/");
                String code = splitUrl[splitUrl.length - 1];
                if (!TextUtils.isEmpty(code)) {
                    code = code.split("\\?")[0]; // remove query strings

                    joinEvent(code);
                }
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }
            return true;
        }
        if (isDoneUrl(url)) {
            nextPhase();
        }
        return false;
    }

    protected void setCallbacks() {
        // Every navigation goes through processUrl, and the progress bar is shown while a page
        // loads and hidden when it finishes.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return processUrl(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                showProgress(false);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showProgress(true);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });
    }

    protected void setupWebView(String url) {
        webView = (WebView) findViewById(R.id.webview);
        if (!TextUtils.isEmpty(this.userAgent)) {
            webView.getSettings().setUserAgentString(userAgent);
        }
        setCallbacks();
        // JavaScript is enabled for every page, including ones opened from the intent extra.
        webView.getSettings().setJavaScriptEnabled(true);

        // The first loadUrl does not pass through shouldOverrideUrlLoading, so the Play Store,
        // invite and join checks are repeated here. Drive, Dropbox and done URLs get no special
        // handling when they are the starting page.
        if (!checkPlayStoreUrl(url)) {
            webView.loadUrl(url);

            if (isShowInviteContactsUrl(url)) {
                showInviteContacts();
            } else if (isJoinEventUrl(url)) {
                try {
                    String[] splitUrl = url.split("/");
                    String code = splitUrl[splitUrl.length - 1];
                    if (!TextUtils.isEmpty(code)) {
                        code = code.split("\\?")[0]; // remove query strings

                        joinEvent(code);
                    }
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
            }
        } else {
            // A Play Store starting URL opens the store and closes this screen without loading
            // anything.
            close();
        }

        // Downloads are not saved here; the URL is handed to whichever app handles ACTION_VIEW.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                progress(progress);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fields of the anonymous task carry results from doInBackground to onPostExecute on the UI
     * thread.
     */
    protected void joinEvent(final String CODE) {
        new VoidTask() {
            Envelope e;
            String toast;
            Boolean success = false;
            boolean hasAlreadyJoined = false;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setLoading();
            }

            @Override
            protected Void doInBackground(Void... params) {
                SyncAPI s = SyncAPI.getInstance();
                JSONObject json = new JSONObject();


                // An active local envelope with the same code means the user already joined, and
                // no request is sent.
                e = new Select().from(Envelope.class).where("Status = ? AND Code = ?", States.status.active.value(), CODE).executeSingle();

                // check if the user has already joined this event before, in which case, we just open the event
                if (e != null) {
                    hasAlreadyJoined = true;
                }

                if (!hasAlreadyJoined) {
                    try {
                        json.put("code", CODE);
                    } catch (JSONException e) {
                        ExceptionHandler.sendException(e);
                    }

                    String response = s.post(new Request(SyncAPI.getUserUrlV2("/envelopes/join"), "envelopes/join"), json);
                    // Any status other than 200, 404 or 429 leaves toast null and success false,
                    // so nothing is shown and no screen opens.
                    switch (s.getResponseCode()) {
                        case 200:
                            AnalyticsLib.joinedEvent(CODE);
                            success = true;
                            e = Envelope.updateOrCreate(JsonUtil.convertJson(JsonUtil.safeJsonObject(response)));
                            // Fills the joined-event message with the envelope title, taken from
                            // the envelope just created or updated.
                            DynamicLabel label = new DynamicLabel("", Util.getString(R.string.toast_envelope_joined), new DynamicLabel.Context("title", e.title));
                            toast = label.getBody();
                            break;
                        case 404:
                            toast = Util.getString(R.string.toast_envelope_no_match);
                            break;
                        case 429:
                            toast = Util.getString(R.string.toast_envelope_try_count);
                            break;
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
                stopLoading();

                // The already-joined case is decided here on the UI thread, and its message
                // replaces any toast chosen earlier.
                if (hasAlreadyJoined) {
                    toast = Util.getString(R.string.toast_event_already_subscribed);
                    success = true;
                }

                if (toast != null) {
                    ToastUtil.makeShortToast(toast);
                }
                // Sent for both fresh joins and already-joined envelopes, with false as the second
                // argument.
                if (e != null) {
                    EventBus.getDefault().post(new EnvelopeCreatedEvent(e.envelopeId, false));
                }
                if (success) {
                    // go to the activity
                    Intent intent;
                    intent = new Intent(WebViewActivity.this, EventViewActivityNew.class);
                    intent.putExtra(States.extras.envelopeId.value(), e.envelopeId);
                    startActivity(intent);

                    // Finishes this screen and posts SpecialEventWebpageSubmittedEvent after the
                    // event screen has been started.
                    WebViewActivity.this.nextPhase();
                }
            }
        }.executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }

    protected Boolean isDoneUrl(String url) {
        if (url.contains("/done")) {
            return true;
        }
        return false;
    }

    protected Boolean isShowInviteContactsUrl(String url) {
        if (url.contains("/special_campaign/show_contacts")) {
            return true;
        }
        return false;
    }

    protected Boolean isJoinEventUrl(String url) {
        if (url.contains("shoto://e/")) {
            return true;
        }
        return false;
    }

    protected Boolean isGDriveSignin(String url) {
        // Unlike isGoogleDriveLink, this needs "picker" and no leading slash.
        if (url.contains("social/gdrive/picker")) {
            return true;
        }
        return false;
    }

    protected Boolean isDropboxSignin(String url) {
        return (url.contains("social/dropbox/picker"));
    }

    protected void showInviteContacts() {
        // Without contact permission, an alert explains the denial and points to the settings page
        // instead of opening the dialog.
        if (!PermissionUtil.isPermissionsGranted(this, PermissionUtil.getPermissionsContact())) {
            PermissionUtil.showPermissionsAlertDialog(this, Util.getString(R.string.permission_contact_denied_message) + " " + Util.getString(R.string.permission_settings_page_choose_permission));
        } else {
            new InviteContactsDialog(this).slideUp();
        }
    }

    @SuppressWarnings("All")
    protected void setupActionBar() {
        final BaseToolbar toolbar = (BaseToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        actionBarTitle = (BaseTextView) findViewById(R.id.actionBarTitle);
    }

    protected int getLayout() {
        return R.layout.activity_webview;
    }

    @SuppressWarnings("unused")
    public void onEvent(DoneButtonEvent event) {
        // The finish and slide-down transition are posted to the UI thread through ThreadUtil.
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
                overridePendingTransition(R.anim.hold, R.anim.slide_down);
            }
        });
    }

    @SuppressWarnings("unused")
    public void onEvent(InviteContactFinishedEvent event) {
        if (!handledInviteContactCallback) {
            // For example, a count of 3 loads the deep-link base plus
            // "special_campaign/invitation?count=3&user_id=" and the current user id.
            String baseUrl = Constants.getDeepLinkUrl() + "special_campaign/invitation";
            String url = baseUrl + "?count=" + event.getCount() + "&user_id=" + Constants.user_id();
            webView.loadUrl(url);
            handledInviteContactCallback = true;

            // go to next phase
            ThreadUtil.postToUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    nextPhase();
                }
            }, 100);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Looks at the starting URL, so the event fires even if the user has since navigated
        // elsewhere.
        if (isGoogleDriveLink()) {
            EventBus.getDefault().post(new OnGoogleDriveActiveEvent());
        }
    }

    boolean isGoogleDriveLink() {
        return url.contains("/social/gdrive/");
    }
}
