/*
 * Sends blocking HTTP requests to the app's API through one static OkHttp client and turns each
 * reply into its body string, plus a success flag and status code kept on the instance. URL
 * helpers build endpoints from the configured base URL and the current user or device id. The get,
 * post, put, delete and upload methods attach cached device headers, run the call on the calling
 * thread, and all end in cleanReturn. cleanReturn records success and, when given a live Context,
 * can block on a retry dialog shown on the UI thread. Static helpers such as asyncPost and
 * inviteUser run these blocking calls on a background executor and report to callbacks. Each call
 * overwrites success and responseCode, so read them on the same instance right after the call.
 */
package com.brivora.shoto.lib.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.InviteUserCallback;
import com.brivora.shoto.interfaces.ResponseHandler;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.NetworkRequestFailure;
import com.brivora.shoto.lib.eventbus.events.UserNameChangedEvent;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.InvitedUser;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncAPI {

    /**
     * Shared by every instance and built lazily by the constructor. setReadTimeOut and
     * resetReadTimeOut replace it, so a changed timeout applies to every later request from any
     * instance until it is reset.
     */
    static OkHttpClient client;
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType IMAGE = MediaType.parse("image/jpeg");
    public static final MediaType VIDEO = MediaType.parse("video/mp4");

    /**
     * Milliseconds. They are passed to buildOkHttpClient with TimeUnit.MILLISECONDS, so 60000
     * gives a 60 second read timeout and 10000 a 10 second connect timeout.
     */
    public static final int TIMEOUT_READ = 60000;
    public static final int TIMEOUT_CONNECT = 10000;

    public static final int FILEWRITE_TIMEOUT_CONNECT = 100;
    public static final int FILEUPLOAD_TIMEOUT_READ = 100;
    public static final int FILEUPLOAD_TIMEOUT_CONNECT = 100;

    /**
     * Read once when the class loads. Every URL helper prefixes this value, so a change to
     * Constants.getAPIUrl after loading is not seen.
     */
    static private final String BASE_URL = Constants.getAPIUrl();
    /**
     * The result of the most recent getSuccess(Response) call on this instance. It starts as
     * false, so it reads as failure before any request has run.
     */
    private Boolean success = false;
    /**
     * Built on the first getHeaders or getHeadersFaceTag call that finds a device token. It is
     * then reused for every later request on this instance, including the backgrounded flag
     * captured at that moment.
     */
    Headers headers;
    private int responseCode;

    /**
     * Creates the shared client only if none exists yet, so a client installed by setReadTimeOut
     * is kept.
     */
    protected SyncAPI() {
        if (client == null) {
            client = getClient();
        }
    }

    /**
     * Returns a new instance on each call, so the success flag, response code and cached headers
     * are never shared between callers.
     */
    public static SyncAPI getInstance() {
        return new SyncAPI();
    }

    //Used to format array params into a single HTTP format
    public static String parameterize(String name, String[] array) {
        // The [] suffix is written percent-encoded and the values are appended as given, without
        // encoding. For example, name "ids" with {"1","2"} gives "ids%5B%5D=1&ids%5B%5D=2". An
        // empty array gives "".
        String q = "";
        if (array.length > 0) {
            q += name + "%5B%5D=" + array[0];
            for (int i = 1; i < array.length; i++) {
                q += "&" + name + "%5B%5D=" + array[i];
            }
        }
        return q;
    }

    public static String getAbsoluteUrl(String relativeUrl) {
        return BASE_URL + relativeUrl;
    }

    public static String getUserUrl(String urlSuffix) {
        return getUserUrl(urlSuffix, ".json");
    }


    public static String getUserUrlV2(String urlSuffix) {
        return getUserUrlV2(urlSuffix, ".json");
    }

    //URL merger albums
    public static String mergeAlbum(String urlSuffix) {
        return getUserUrlMergeAlbum(urlSuffix, ".json");
    }

    public static String getUrlV2(String urlSuffix) {
        return getAbsoluteUrl("v2/" + urlSuffix + ".json");
    }

    public static String getDynamicUserUrl(String userId, String urlSuffix) {
        return getAbsoluteUrl("users/" + userId + urlSuffix + ".json");
    }

    /**
     * For example, suffix "/invites" gives BASE_URL + "v2/users/<user id>/invites.json". The
     * suffix must begin with "/" because no separator is added after the id.
     */
    public static String getUserUrlV2(String urlSuffix, String extension) {
        return getAbsoluteUrl("v2/users/" + Constants.user_id() + urlSuffix + extension);
    }

    public static String getUserUrlMergeAlbum(String urlSuffix, String extension) {
        return getAbsoluteUrl("users/" + Constants.user_id() + urlSuffix + extension);
    }

    public static String getDeviceUrlV2(String urlSuffix) {
        return getAbsoluteUrl("v2/devices/" + Constants.device_id() + urlSuffix + ".json");
    }

    public static String getDeviceCreateUrl() {
        return getAbsoluteUrl("v2/devices.json");
    }

    /**
     * Same as getUserUrlMergeAlbum, but without the "v2/" prefix that getUserUrlV2 uses.
     */
    public static String getUserUrl(String urlSuffix, String extension) {
        return getAbsoluteUrl("users/" + Constants.user_id() + urlSuffix + extension);
    }

    public static String getAvatarUrl(String userId) {
        return getAbsoluteUrl("v2/users/" + userId + "/avatar.jpg");
    }

    public static String getUnshareUrl(String photoId, String albumId) {
        return getAbsoluteUrl("v2/users/" + photoId + "/shares/" + albumId);
    }

    /**
     * Passes an empty extension so that ".json" does not land after the token query parameter.
     */
    public static String viewEnvelopesUrl() {
        return getUserUrl("/envelopes?token=" + Constants.device_token(), "");
    }

    /**
     * Runs the blocking post on the AsyncTaskExecutor and then calls exactly one of onSuccess or
     * onFailure. No Context is passed, so no retry dialog can appear.
     */
    public static void asyncPost(final Request request, final RequestParams params,
                                 final ResponseHandler responseHandler) {

        VoidTask post = new VoidTask() {

            SyncAPI api;
            String response;

            @Override
            protected Void doInBackground(Void... arg0) {
                api = SyncAPI.getInstance();
                response = api.post(request, params);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // success is read from the instance that made the call, so it reflects this
                // request only. On success the handler gets the raw body string, which may be
                // null.
                if (api.getSuccess()) {
                    responseHandler.onSuccess(response);
                } else {
                    responseHandler.onFailure();
                }
            }

        };
        post.executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }

    public static void asyncPut(final Request request, final RequestParams params,
                                final ResponseHandler responseHandler) {

        VoidTask put = new VoidTask() {

            SyncAPI api;
            String response;

            @Override
            protected Void doInBackground(Void... arg0) {
                api = SyncAPI.getInstance();
                response = api.put(request, params, null);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (api.getSuccess()) {
                    responseHandler.onSuccess(response);
                } else {
                    responseHandler.onFailure();
                }
            }

        };
        put.executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }

    /**
     * Reports an item to the current user's item_flags endpoint. The outcome reaches
     * responseHandler through asyncPost.
     */
    public static void flagItem(String itemType, String itemId, ResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("item_type", itemType);
        params.put("item_id", itemId);
        asyncPost(new Request(SyncAPI.getUserUrl("/item_flags")), params, responseHandler);
    }

    /**
     * Each invited contact's id becomes a key mapped to an empty JSON array. Duplicate ids
     * collapse into one key, and an exception on one entry is reported and that entry skipped.
     */
    public static void inviteUser(List<InvitedUser> invited, String albumId, boolean invite_all, final InviteUserCallback cb) {
        RequestParams params = new RequestParams();

        JSONObject contactsData = new JSONObject();
        for (int i = 0; i < invited.size(); i++) {
            try {
                contactsData.put(invited.get(i).contactId, new JSONArray());
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }
        }
        // The same contacts object is sent under both "contacts" and "invite". invite_all is added
        // only when it is true, never sent as false.
        params.put("v3", true);
        params.put("contacts", contactsData);
        params.put("invite", contactsData);
        if (invite_all) {
            params.put("invite_all", true);
        }
        // The album id and its analytics event are added only for album invites. The "inviteshare"
        // event below is tracked on every call.
        if (albumId != null) {
            params.put("album_id", albumId);
            AnalyticsLib.track("Invited contacts to album", new EventProperties("contacts", contactsData.toString(), "album", albumId));
        }
        final String url = SyncAPI.getUserUrlV2("/invites");
        AnalyticsLib.track("inviteshare", new EventProperties("medium", "sms"));

        // A successful body is parsed with JsonUtil.safeJsonObject before it reaches the callback.
        // Any failure, including a non-2xx status, goes to cb.onFailure.
        asyncPost(new Request(url), params, new ResponseHandler() {

            @Override
            public void onSuccess(String data) {
                cb.gotResponse(JsonUtil.safeJsonObject(data));
            }

            @Override
            public void onFailure() {
                cb.onFailure();
            }
        });
    }

    /**
     * Builds the same contacts map as inviteUser, but always sets invite_all and does not send the
     * "invite" key.
     */
    public static void inviteAllContacts(List<InvitedUser> invited, String albumId, final InviteUserCallback cb) {
        RequestParams params = new RequestParams();

        JSONObject contactsData = new JSONObject();
        for (int i = 0; i < invited.size(); i++) {
            try {
                contactsData.put(invited.get(i).contactId, new JSONArray());
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }
        }
        params.put("v3", true);
        params.put("invite_all", true);
        params.put("contacts", contactsData);
        if (albumId != null) {
            params.put("album_id", albumId);
            AnalyticsLib.track("Invited contacts to album", new EventProperties("contacts", contactsData.toString(), "album", albumId));
        }
        final String url = SyncAPI.getUserUrlV2("/invites");
        AnalyticsLib.track("Inviting all contacts", new EventProperties("contactIds", contactsData.toString()));

        asyncPost(new Request(url), params, new ResponseHandler() {

            @Override
            public void onSuccess(String data) {
                cb.gotResponse(JsonUtil.safeJsonObject(data));
            }

            @Override
            public void onFailure() {
                cb.onFailure();
            }
        });
    }

    /**
     * Builds a client with the default timeouts; resetReadTimeOut uses it to restore the shared
     * client.
     */
    protected static OkHttpClient getClient() {
        return buildOkHttpClient(TIMEOUT_READ, TIMEOUT_CONNECT);
    }

    private static OkHttpClient buildOkHttpClient(final int readTimeout, final int connectTimeout) {
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
        builder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
        // In OkHttp a write timeout of 0 means none, so large request bodies are never cut off
        // while being written.
        builder.writeTimeout(0, TimeUnit.MILLISECONDS);
        // Every request on the shared client passes through the gzip interceptor. uploadMultipart
        // builds a copy without it.
        builder.interceptors().add(new GzipRequestInterceptor());
        return builder.build();
    }

    /**
     * Replaces the shared client for every instance, keeping the default connect timeout. Callers
     * must call resetReadTimeOut to go back to the 60 second read timeout.
     */
    public static void setReadTimeOut(final int readTimeout) {
        client = buildOkHttpClient(readTimeout, TIMEOUT_CONNECT);
    }

    public static void resetReadTimeOut() {
        client = getClient();
    }

    /**
     * Fetches the user's v2 record in the background and stores a non-empty "name" in preferences.
     * A missing or empty name leaves the stored name unchanged.
     */
    public static void updateUserProfile() {
        VoidTask task = new VoidTask() {
            @Override
            protected Void doInBackground(Void... arg0) {
                String url = SyncAPI.getUserUrlV2("");
                SyncAPI api = getInstance();
                String result = api.get(new Request(url));

                // Only the JSON parse is guarded. A failed request or a parse error simply leaves
                // the preference as it was.
                if (api.getSuccess()) {
                    try {
                        JSONObject json = new JSONObject(result);
                        String name = JsonUtil.safeJsonString(json, "name");
                        if (!TextUtils.isEmpty(name)) {
                            PreferencesUtil.updateName(name);
                        }
                    } catch (JSONException e) {
                        ExceptionHandler.sendException(e);
                    }

                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Posted even when the fetch failed, so listeners must reread the stored name
                // rather than assume it changed.
                EventBus.getDefault().post(new UserNameChangedEvent(Constants.user_id()));
            }

        };
        task.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    /**
     * Returns null for a missing body or when reading it throws. A body can be read only once, so
     * a second call on the same body does not return its text.
     */
    private String getBody(ResponseBody responseBody) {
        String bodyString = null;
        if (responseBody != null) {
            try {
                bodyString = responseBody.string();
            } catch (Exception e) {
                //ignore
            }
        }
        return bodyString;
    }

    /**
     * Returns null on an IOException, such as no network or a timeout. Later steps treat null as a
     * failed request with response code 0.
     */
    private Response getResponse(okhttp3.Request request) {
        Response response = null;
        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            ExceptionHandler.sendException(e);
        }
        return response;
    }

    private RequestBody getRequestBody(RequestParams json) {
        return RequestBody.create(JSON, json.getBody());
    }

    private RequestBody getRequestBody(JSONObject json) {
        return RequestBody.create(JSON, json.toString());
    }

    private RequestBody getRequestBody(JSONArray json) {
        return RequestBody.create(JSON, json.toString());
    }

    private RequestBody getRequestBodyImage(byte[] image) {
        return RequestBody.create(IMAGE, image);
    }

    private RequestBody getRequestBodyVideo(byte[] video) {
        return RequestBody.create(VIDEO, video);
    }


    /**
     * Sends the same request again and passes the new response back through cleanReturn with the
     * same context, so the user can be offered a retry again after each failure.
     */
    private String retryAction(final okhttp3.Request request, final WeakReference<Context> context) {
        Response response = getResponse(request);
        return cleanReturn(response, request, context);
    }

    /**
     * Sets success and responseCode and returns the body text. When the request failed and a
     * Context is still alive, it can block the calling thread until the user picks Retry or
     * Cancel, so it must not run on the UI thread in that case.
     */
    private String cleanReturn(Response response, final okhttp3.Request request, final WeakReference<Context> context) {
        ResponseBody body = null;
        if (response != null) {
            body = response.body();
        }
        try {
            getSuccess(response);
            // With no Context, or one already collected, a failure just returns the body without
            // asking the user.
            if (!getSuccess() && context != null && context.get() != null) {
                final Context ctx = context.get();
                // A finishing Activity cannot host a dialog, so the failure is returned without
                // prompting.
                if (ctx instanceof Activity && ((Activity) ctx).isFinishing()) {
                    return getBody(body);
                }
                // Used as a one-shot latch. The permit taken here makes the second acquire below
                // wait until a dialog button, or the error path, releases it.
                final Semaphore semaphore = new Semaphore(1);
                final AtomicBoolean didRetry = new AtomicBoolean(false);
                semaphore.acquireUninterruptibly();

                // The dialog must be built and shown on the UI thread, while this method waits on
                // its own background thread.
                ThreadUtil.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final AlertDialog dialog = new AlertDialog.Builder(ctx)
                                    .setMessage(Util.getString(R.string.network_failure_alert_text))
                                    .setPositiveButton(Util.getString(R.string.signup_progress_retry), new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            didRetry.set(true);
                                            semaphore.release();
                                        }
                                    })
                                    .setNegativeButton(Util.getString(R.string.cancel), new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            didRetry.set(false);
                                            semaphore.release();
                                        }
                                    })
                                    .create();
                            // Back and outside taps are disabled, so only the two buttons can
                            // release the waiting thread.
                            dialog.setCancelable(false);
                            dialog.show();
                        } catch (Exception e) {
                            ExceptionHandler.sendException(e);
                            didRetry.set(false);
                            semaphore.release();
                        }

                    }
                });
                // Blocks here until a button or the error path releases the permit. didRetry is
                // then settled.
                semaphore.acquireUninterruptibly();
                if (didRetry.get()) {

                    // Retry returns the result of a fresh request. Cancel falls through and
                    // returns the failed response's body.
                    return retryAction(request, context);
                }

            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
        // Returned for both successes and declined failures, so callers must check getSuccess
        // rather than a null body to tell them apart.
        return getBody(body);
    }

    public String get(Request request) {
        request.setMethod("get");
        okhttp3.Request okRequest = new okhttp3.Request.Builder().headers(getHeaders()).url(request.getUrl()).get().build();
        Response response = getResponse(okRequest);
        return cleanReturn(response, okRequest, null);
    }

    /**
     * "?" is always appended, even when the parameter string is empty. For example, URL
     * ".../items.json" and params "a=1" give ".../items.json?a=1".
     */
    public String get(Request request, RequestParams params) {
        String fullURL;
        request.setMethod("get");
        String paramStr = params.getParamString();
        fullURL = request.getUrl() + "?" + paramStr;
        okhttp3.Request okRequest = new okhttp3.Request.Builder().headers(getHeaders()).url(fullURL).get().build();
        Response response = getResponse(okRequest);
        return cleanReturn(response, okRequest, null);
    }

    /**
     * The array's JSON text is placed after "?" as given, with no key name.
     */
    public String get(Request request, JSONArray params) {
        String fullURL;
        request.setMethod("get");
        String paramStr = params.toString();
        fullURL = request.getUrl() + "?" + paramStr;
        okhttp3.Request okRequest = new okhttp3.Request.Builder().headers(getHeaders()).url(fullURL).get().build();
        Response response = getResponse(okRequest);
        return cleanReturn(response, okRequest, null);
    }

    public String delete(Request request) {
        request.setMethod("delete");
        okhttp3.Request okRequest = new okhttp3.Request.Builder().headers(getHeaders()).url(request.getUrl()).delete().build();
        Response response = getResponse(okRequest);
        return cleanReturn(response, okRequest, null);
    }

    public String delete(Request request, RequestParams params) {
        String fullURL;
        request.setMethod("delete");
        String paramStr = params.getParamString();
        fullURL = request.getUrl() + "?" + paramStr;
        okhttp3.Request okRequest = new okhttp3.Request.Builder().headers(getHeaders()).url(fullURL).delete().build();
        Response response = getResponse(okRequest);
        return cleanReturn(response, okRequest, null);
    }

    public String delete(final Request request, final WeakReference<Context> context) {
        request.setMethod("delete");
        okhttp3.Request okRequest = new okhttp3.Request.Builder().headers(getHeaders()).url(request.getUrl()).delete().build();
        Response response = getResponse(okRequest);
        return cleanReturn(response, okRequest, context);
    }

    /**
     * Unlike the other query builders, this one adds "?" only when there are parameters, so empty
     * params leave the URL unchanged.
     */
    public String delete(final Request request, RequestParams params, final WeakReference<Context> context) {
        request.setMethod("delete");
        String paramStr = params.getParamString();
        String url;
        url = request.getUrl();
        paramStr = !paramStr.isEmpty() ? "?" + paramStr : "";
        url += paramStr;
        okhttp3.Request okRequest = new okhttp3.Request.Builder().headers(getHeaders()).url(url).delete().build();
        Response response = getResponse(okRequest);
        return cleanReturn(response, okRequest, context);
    }

    public String post(final Request request, JSONObject params) {
        request.setMethod("post");
        okhttp3.Request okRequest = new okhttp3.Request.Builder().headers(getHeaders()).url(request.getUrl()).post(getRequestBody(params)).build();
        Response response = getResponse(okRequest);
        return cleanReturn(response, okRequest, null);
    }

    public String post(final Request request, JSONObject params, final WeakReference<Context> context) {
        request.setMethod("post");
        okhttp3.Request okRequest = new okhttp3.Request.Builder().headers(getHeaders()).url(request.getUrl()).post(getRequestBody(params)).build();
        Response response = getResponse(okRequest);
        return cleanReturn(response, okRequest, context);
    }

    public String post(Request request, JSONArray params) {
        request.setMethod("post");
        okhttp3.Request okRequest = new okhttp3.Request.Builder().headers(getHeaders()).url(request.getUrl()).post(getRequestBody(params)).build();
        Response response = getResponse(okRequest);
        return cleanReturn(response, okRequest, null);
    }

    public String post(Request request, RequestParams params) {
        request.setMethod("post");
        okhttp3.Request okRequest = new okhttp3.Request.Builder().headers(getHeaders()).url(request.getUrl()).post(getRequestBody(params)).build();
        Response response = getResponse(okRequest);
        return cleanReturn(response, okRequest, null);
    }

    /**
     * Sends the same JSON body as post, but takes its headers from getHeadersFaceTag.
     */
    public String postFaceTag(Request request, RequestParams params) {
        request.setMethod("post");
        okhttp3.Request okRequest = new okhttp3.Request.Builder().headers(getHeadersFaceTag()).url(request.getUrl()).post(getRequestBody(params)).build();
        Response response = getResponse(okRequest);
        return cleanReturn(response, okRequest, null);
    }

    public String post(final Request request, RequestParams params, final WeakReference<Context> context) {
        request.setMethod("post");
        okhttp3.Request okRequest = new okhttp3.Request.Builder().headers(getHeaders()).url(request.getUrl()).post(getRequestBody(params)).build();
        Response response = getResponse(okRequest);
        return cleanReturn(response, okRequest, context);
    }

    public String put(final Request request, JSONObject params) {
        request.setMethod("put");
        okhttp3.Request okRequest = new okhttp3.Request.Builder().headers(getHeaders()).url(request.getUrl()).put(getRequestBody(params)).build();
        Response response = getResponse(okRequest);
        return cleanReturn(response, okRequest, null);
    }

    public String put(Request request, RequestParams params) {
        request.setMethod("put");
        okhttp3.Request okRequest = new okhttp3.Request.Builder().headers(getHeaders()).url(request.getUrl()).put(getRequestBody(params)).build();
        Response response = getResponse(okRequest);
        return cleanReturn(response, okRequest, null);
    }

    public String put(final Request request, RequestParams params, final WeakReference<Context> context) {
        request.setMethod("put");
        okhttp3.Request okRequest = new okhttp3.Request.Builder().headers(getHeaders()).url(request.getUrl()).put(getRequestBody(params)).build();
        Response response = getResponse(okRequest);
        return cleanReturn(response, okRequest, context);
    }

    public String patch(final Request request, RequestParams params) {
        request.setMethod("patch");
        okhttp3.Request okRequest = new okhttp3.Request.Builder().headers(getHeaders()).url(request.getUrl()).put(getRequestBody(params)).build();
        Response response = getResponse(okRequest);
        return cleanReturn(response, okRequest, null);
    }

    /**
     * Registers this device with a JSON body of app, locale and push details. It is built without
     * the device-token headers that the other requests carry.
     */
    public String postDevice(Request request) {

        RequestParams device = new RequestParams();
        device.put("udid", Util.getDeviceId());
        device.put("info_platform", "android");
        device.put("info_bundle", CustomApplication.getContext().getPackageName());
        device.put("info_version", Util.getFullVersion());
        device.put("info_notifications_version", "1.2.0");
        device.put("info_locale", PreferencesUtil.getLocale());
        device.put("info_timezone", TimeUtil.getCurrentTimezoneOffset());

        SharedPreferences prefs = Util.getGCMPreferences(CustomApplication.getContext());
        // Each push id is sent only when it is stored in preferences, so a device with neither
        // registration posts without those keys.
        String oneSignalId = prefs.getString("n_unique_id", null);
        String gcmId = prefs.getString("registration_id", null);
        if (oneSignalId != null) {
            device.put("onesignal_player_id", oneSignalId);
        }
        if (gcmId != null) {
            device.put("push_token", gcmId);
        }
        request.setMethod("post");
        okhttp3.Request okRequest = new okhttp3.Request.Builder().url(request.getUrl()).post(getRequestBody(device)).build();
        Response response = getResponse(okRequest);
        return cleanReturn(response, okRequest, null);
    }

    /**
     * Fetches one photo of the current user as JSON and leaves success and responseCode set on
     * this instance.
     */
    public String getPhoto(String photoId) {
        String url = getAbsoluteUrl("users/" + Constants.user_id() + "/photos/" + photoId + ".json");
        Request request = new Request(url, "users/photos");
        request.setMethod("get");
        return this.get(request);
    }

    /**
     * Sends the raw bytes as the whole body of a PUT to the given URL, typed image/jpeg.
     * uploadVideo does the same with video/mp4.
     */
    public String uploadImage(String url, byte[] photo) {
        Request request = new Request(url, "upload");
        request.setMethod("put");

        okhttp3.Request okRequest = new okhttp3.Request.Builder().headers(getHeaders()).url(request.getUrl()).put(getRequestBodyImage(photo)).build();
        Response response = getResponse(okRequest);
        return cleanReturn(response, okRequest, null);
    }

    public String uploadVideo(String url, byte[] video) {
        Request request = new Request(url, "upload");
        request.setMethod("put");

        okhttp3.Request okRequest = new okhttp3.Request.Builder().headers(getHeaders()).url(request.getUrl()).put(getRequestBodyVideo(video)).build();
        Response response = getResponse(okRequest);
        return cleanReturn(response, okRequest, null);
    }

    public Boolean getSuccess() {
        return success;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Only 200, 201 and 204 count as success. For example, 304 or 404 is a failure, and a null
     * response is a failure with code 0.
     */
    public Boolean getSuccess(Response response) {
        Boolean passed = false;
        responseCode = 0;
        if (response != null) {
            responseCode = response.code();
            passed = responseCode == 200 || responseCode == 201 || responseCode == 204;

            if (!passed) {
                try {
                    // Reading the body for the log consumes it, so in this case the body text is
                    // no longer available to the caller.
                    LogUtil.controlledLog("NETWORK", "FAILED WITH: " + response.code() + " | " + response.body().string() + " | " + response.message() + " | " + response.request().url());
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
            }
        }

        // Every failure, including a null response, posts a NetworkRequestFailure event named by
        // the runtime class, so subclasses report under their own name.
        if (!passed) {
            EventBus.getDefault().post(new NetworkRequestFailure(this.getClass().getSimpleName()));
        }

        success = passed;
        return success;
    }

    /**
     * Returns null while no device token exists. Once built, the headers stay fixed for this
     * instance's lifetime.
     */
    public Headers getHeaders() {
        if (headers == null && Constants.device_token() != null) {
            Headers.Builder builder = new Headers.Builder()
                    .add("X-Device-Token", Constants.device_token())
                    .add("X-App-Platform", "android")
                    .add("X-App-Version", Constants.getAppVersion());
            // The backgrounded header is added only if the app was in the background when the
            // headers were first built on this instance.
            if (Util.inBackground()) {
                builder.add("X-App-Backgrounded", PreferencesUtil.getAppLastBackgrounded());
            }
            headers = builder.build();
        }
        return headers;
    }

    /**
     * Builds the same headers as getHeaders and shares the same cached field, so whichever of the
     * two runs first fixes the headers for both.
     */
    public Headers getHeadersFaceTag() {
        if (headers == null && Constants.device_token() != null) {
            Headers.Builder builder = new Headers.Builder()
                    .add("X-Device-Token", Constants.device_token())
                    .add("X-App-Platform", "android")
                    .add("X-App-Version", Constants.getAppVersion());
            if (Util.inBackground()) {
                builder.add("X-App-Backgrounded", PreferencesUtil.getAppLastBackgrounded());
            }
            headers = builder.build();
        }
        return headers;
    }

    private void toggleExecution(boolean pauseExecution) {
        GlobalCache.getInstance().setShouldPauseExecution(pauseExecution);
    }

    /**
     * Posts file as a multipart form to the endpoint named in data (s3_region_endpoint), with the
     * signed fields from data and target as the key, as AssetUploadDataProvider does. The form is
     * sent uncompressed. Only 200, 201 and 204 count as success.
     */
    public boolean uploadMultipart(String target, JSONObject data, File file) {
        // Every signed field comes from data through safeJsonString, and target is used as the
        // object key. The file part is streamed from disk as application/octet-stream.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("key", target)
                .addFormDataPart("acl", JsonUtil.safeJsonString(data, "acl"))
                .addFormDataPart("Content-Type", "multipart/form-data")
                .addFormDataPart("X-Amz-Credential", JsonUtil.safeJsonString(data, "x_amz_credential"))
                .addFormDataPart("X-Amz-Algorithm", JsonUtil.safeJsonString(data, "x_amz_algorithm"))
                .addFormDataPart("X-Amz-Date", JsonUtil.safeJsonString(data, "x_amz_date"))
                .addFormDataPart("Policy", JsonUtil.safeJsonString(data, "policy"))
                .addFormDataPart("X-Amz-Signature", JsonUtil.safeJsonString(data, "x_amz_signature"))
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        okhttp3.Request okRequest = new okhttp3.Request.Builder().url(JsonUtil.safeJsonString(data, "s3_region_endpoint")).post(body).build();
        // newBuilder copies the client's settings and interceptor list, so clearing the list here
        // leaves the shared client's gzip interceptor in place.
        OkHttpClient.Builder plain = client.newBuilder();
        plain.interceptors().clear();
        Response response = null;
        try {
            response = plain.build().newCall(okRequest).execute();
        } catch (IOException e) {
            ExceptionHandler.sendException(e);
        }
        // The body text is discarded. The call is made only to set success and responseCode, and a
        // null context means no retry dialog is shown.
        cleanReturn(response, okRequest, null);
        return getSuccess();
    }


}
