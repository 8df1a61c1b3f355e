/*
 * Works out which screen to open for a launch from a deep link, push payload or Branch referral,
 * showing a loading screen until another activity takes over. When the launch intent has no
 * forcedParse extra and onboarding is complete, onStart opens a Branch session, merges its
 * referral parameters into the activity's own intent and passes that intent to determineRoute.
 * When onboarding is not complete, the original URI goes to MainActivity and this activity
 * finishes. determineRoute runs on a background executor: it turns the link host and path into
 * extras, checks them in a fixed priority order against locally stored models, and then opens a
 * screen. joinEvent runs when an event code has no local match; it asks the server to join and
 * opens the event if the call succeeds.
 */
package com.brivora.shoto;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivora.shoto.lib.CalculatedConstants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.EnvelopeCreatedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.Base62Util;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.InviteUtil;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.threads.queues.LongQueue;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.threads.workers.UserImporterWorker;
import com.brivora.shoto.views.CenteredLoadingScreen;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most routes end by starting another activity. Some only look up invite details, queue a worker
 * or start nothing.
 */
public class RoutingActivity extends AbstractFragmentActivity {

    /**
     * Set from the launching intent's forcedParse extra. When true, onCreate routes straight from
     * that intent and onStart skips both the Branch session and the MainActivity hand-off, so the
     * launch is handled only once.
     */
    private boolean forcedParse = false;

    /**
     * Opens a screen in one of two ways. Model-backed screens are started by runnables posted to
     * the UI thread from inside doInBackground. Fallback screens are assigned to the task's intent
     * field and started in onPostExecute. Only the second kind gets the push extra. A null
     * inputIntent is allowed: extras become empty and the URI becomes null.
     */
    private void determineRoute(final Intent inputIntent) {
        new VoidTask() {
            // Written only in doInBackground and read in onPostExecute. It stays null when a
            // branch navigates through a posted runnable or does nothing, and then onPostExecute
            // starts nothing.
            Intent intent;

            @Override
            protected Void doInBackground(Void... params) {
                Bundle extras = inputIntent != null ? inputIntent.getExtras() : null;
                // An empty bundle is used when there are no extras, so the reads and writes below
                // need no null checks. URI-derived values are added to this same bundle.
                if (extras == null) {
                    extras = new Bundle();
                }
                Uri uri = inputIntent != null ? inputIntent.getData() : null;

                // Any exception while parsing the link is reported and routing continues with
                // whatever extras were already stored, so a malformed link still falls through to
                // a default screen.
                try {
                    if (uri != null) {
                        AnalyticsLib.appOpenUrl(uri.toString());
                        // Translate the deep link host and path into extras
                        final String linkHost = uri.getHost() != null ? uri.getHost() : "";
                        List<String> linkPath = uri.getPathSegments() != null ? uri.getPathSegments() : new ArrayList<String>();
                        // The host selects the kind of target and the first path segment carries
                        // its code. For example, a URI with host e and first segment X is stored
                        // as the envelope code X, which the envelope branch below then handles.
                        switch (linkHost) {
                            case "n":
                                if (!linkPath.isEmpty()) {
                                    String notificationCode = linkPath.get(0);
                                    if (notificationCode != null && !notificationCode.isEmpty()) {
                                        extras.putString(States.extras.notificationCode.value(), notificationCode);
                                    }
                                }
                                break;
                            case "e":
                                if (!linkPath.isEmpty()) {
                                    String envelopeCode = linkPath.get(0);
                                    if (envelopeCode != null && !envelopeCode.isEmpty()) {
                                        extras.putString(States.extras.envelopeCode.value(), envelopeCode);
                                    }
                                }
                                break;
                            case "f":
                                if (!linkPath.isEmpty()) {
                                    String friendId = linkPath.get(0);
                                    // The segment is decoded with Base62Util before it is stored,
                                    // and only a non-empty result is kept. Notification and
                                    // envelope codes above are stored raw.
                                    friendId = Base62Util.toString(friendId);
                                    if (!friendId.isEmpty()) {
                                        extras.putString(States.extras.friendId.value(), friendId);
                                    }
                                }
                                break;
                            case "a":
                                if (!linkPath.isEmpty()) {
                                    String publicAlbumId = linkPath.get(0);
                                    if (publicAlbumId != null && !publicAlbumId.isEmpty()) {
                                        // The raw segment is kept as invite_code so that, when no
                                        // local album or trip matches the decoded id, the invite
                                        // lookup further down can still use it.
                                        extras.putString("invite_code", publicAlbumId);
                                    }
                                    String anyAlbumId = Base62Util.toString(publicAlbumId);
                                    if (!anyAlbumId.isEmpty()) {
                                        extras.putString(States.extras.albumId.value(), anyAlbumId);
                                    }
                                    // Only links with a second segment are checked against trips.
                                    // With a single segment, the decoded id always stays an album
                                    // id.
                                    if (linkPath.size() > 1) {
                                        // The decoded id may belong to a trip rather than an album
                                        Trip trip = Trip.searchById(anyAlbumId);
                                        if (trip != null) {
                                            extras.putString(States.extras.tripId.value(), anyAlbumId);
                                            // The album id is removed so that later branches,
                                            // which test albumId before tripId, route to the trip
                                            // instead.
                                            extras.remove(States.extras.albumId.value());
                                        }
                                        String subPath = linkPath.get(1);
                                        // The request and share sub-paths become boolean extras
                                        // that send routing into the first branch below.
                                        if ("request".equals(subPath)) {
                                            extras.putBoolean(States.extras.deeplinkRequest.value(), true);
                                        } else if ("share".equals(subPath)) {
                                            extras.putBoolean(States.extras.deeplinkShare.value(), true);
                                        }
                                    }
                                }
                                break;
                            case "t":
                                if (!linkPath.isEmpty()) {
                                    String publicAlbumId = linkPath.get(0);
                                    if (publicAlbumId != null && !publicAlbumId.isEmpty()) {
                                        extras.putString("invite_code", publicAlbumId);
                                    }
                                    // Trip links are decoded straight into tripId without checking
                                    // whether a trip exists, and the raw segment again serves as a
                                    // fallback invite code.
                                    String anyAlbumId = Base62Util.toString(publicAlbumId);
                                    if (!anyAlbumId.isEmpty()) {
                                        extras.putString(States.extras.tripId.value(), anyAlbumId);
                                    }
                                }
                                break;
                            case "i":
                                if (!linkPath.isEmpty()) {
                                    String publicAlbumId = linkPath.get(0);
                                    if (publicAlbumId != null && !publicAlbumId.isEmpty()) {
                                        // Invite links carry only a raw invite code, so unless
                                        // other ids are present they reach the general
                                        // getInviteDetails branch.
                                        extras.putString("invite_code", publicAlbumId);
                                    }
                                }
                                break;
                            case "open":
                                if (!linkPath.isEmpty()) {
                                    String view = linkPath.get(0);
                                    if (view != null && !view.isEmpty()) {
                                        // The view name is routed by the view switch below.
                                        extras.putString("view", view);
                                    }
                                }
                                break;
                            case "enable_backup":
                                // These three hosts have no path. They set dlink, which the final
                                // switch maps to a screen, and are checked only after every
                                // id-based branch.
                                extras.putString("dlink", "enable_backup");
                                break;
                            case "import_photos":
                                extras.putString("dlink", "import_photos");
                                break;
                            case "invite_facebook_friends":
                                extras.putString("dlink", "invite_facebook_friends");
                                break;
                        }
                    }
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }

                // alert is read only from incoming extras, as a push payload would provide it. It
                // gates push analytics and supplies the body for envelope analytics.
                String alert = extras.getString("alert", null);
                final String dlink = extras.getString("dlink", "");
                final String view = extras.getString("view", "");
                final String notiCode = extras.getString(States.extras.notificationCode.value(), "");
                final String envelopeCode = extras.getString(States.extras.envelopeCode.value(), "");
                final String eventInviteCode = extras.getString("event_invite_code", "");
                final String friendId = extras.getString(States.extras.friendId.value(), "");
                final String albumId = extras.getString(States.extras.albumId.value(), "");
                final String tripId = extras.getString(States.extras.tripId.value(), "");
                final String inviteCode = extras.getString("invite_code", "");
                final Boolean showRequest = extras.getBoolean(States.extras.deeplinkRequest.value(), false);
                final Boolean showShare = extras.getBoolean(States.extras.deeplinkShare.value(), false);
                final boolean submit_photo = extras.getBoolean("submit_photo", false);


                // Priority order: a request or share flag, then the notification code, envelope
                // code, friend id, album id, trip id, invite code, view and finally dlink. Only
                // the first non-empty match is handled.
                if (showRequest || showShare) {
                    // Trip ids are checked before album ids, which matches the a-link case that
                    // swaps albumId for tripId when a trip is found.
                    if (!TextUtils.isEmpty(tripId)) {
                        final Trip trip = Trip.searchById(tripId);
                        if (trip != null) {
                            // The id is copied into a final local so the posted runnable can
                            // capture it. The screen is started on the UI thread while this method
                            // is still running in the background.
                            final String id = trip.tripId;
                            ThreadUtil.postToUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(RoutingActivity.this, TripViewActivityNew.class);
                                    intent.putExtra(States.extras.tripId.value(), id);
                                    intent.putExtra(States.extras.deeplinkRequest.value(), showRequest);
                                    intent.putExtra(States.extras.deeplinkShare.value(), showShare);
                                    startActivity(intent);
                                }
                            });
                        }
                    } else if (!TextUtils.isEmpty(albumId)) {
                        final Album album = Album.searchByAlbumId(albumId);
                        if (album != null) {
                            final String id = album.albumId;
                            ThreadUtil.postToUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(RoutingActivity.this, AlbumViewActivityNew.class);
                                    intent.putExtra(States.extras.albumId.value(), id);
                                    intent.putExtra(States.extras.deeplinkRequest.value(), showRequest);
                                    intent.putExtra(States.extras.deeplinkShare.value(), showShare);
                                    startActivity(intent);
                                }
                            });
                        } else if (!inviteCode.isEmpty()) {
                            ThreadUtil.postToUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The album is not stored locally, so the raw link code is
                                    // used to fetch public album invite details, passing this
                                    // activity as the context.
                                    InviteUtil.getInstance().getPublicAlbumInviteDetails(inviteCode, RoutingActivity.this);
                                }
                            });
                        } else {
                            // The timeline is assigned to the intent field rather than started
                            // here, so onPostExecute starts it with the push flag.
                            intent = new Intent(RoutingActivity.this, TimelineActivity.class);
                        }
                    }
                    else {
                        intent = new Intent(RoutingActivity.this, TimelineActivity.class);
                    }
                } else
                    if (!TextUtils.isEmpty(notiCode)) {
                    // The local search runs first, and Notification.getByCode is tried only when
                    // it returns nothing.
                    Notification notification = Notification.searchByCode(notiCode);
                    if (notification == null) {
                        notification = Notification.getByCode(notiCode);
                    }
                    if (notification != null) {
                        // Open-from-push analytics are sent only when the extras carry alert text.
                        if (alert != null) {
                            AnalyticsLib.appOpenPush(notiCode, alert, notification.subjectId, notification.kind);
                        }
                        final Notification notification1 = notification;
                        ThreadUtil.postToUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The notification decides its own destination screen.
                                notification1.startIntent(RoutingActivity.this);
                            }
                        });
                    } else {
                        intent = new Intent(RoutingActivity.this, TimelineActivity.class);
                        // The timeline receives every extra, including the notification code that
                        // could not be resolved.
                        intent.putExtras(extras);
                    }
                } else if (!envelopeCode.isEmpty()) {
                    // Passed to joinEvent, which adds it to the request body only when it is
                    // non-empty.
                    String eventInviteCodes = eventInviteCode;
                    if (eventInviteCodes == null) {
                        eventInviteCodes = "";
                    }
                    // A locally known envelope opens its event screen directly. Otherwise
                    // joinEvent asks the server, and that call's result decides whether a screen
                    // opens.
                    Envelope envelope = Envelope.searchByCode(envelopeCode);
                    if (envelope != null) {
                        String body = alert != null ? alert : "";
                        AnalyticsLib.track("App Open (DLink Events)", new EventProperties(
                                "code", envelopeCode,
                                "body", body,
                                "subject_id", envelope.envelopeId,
                                "kind", ""
                        ));
                        final Envelope envelope1 = envelope;
                        ThreadUtil.postToUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(RoutingActivity.this, EventViewActivityNew.class);
                                intent.putExtra(States.extras.envelopeId.value(), envelope1.envelopeId);
                                // The submit_photo extra becomes showShare on the event screen.
                                intent.putExtra(States.extras.showShare.value(), submit_photo);
                                startActivity(intent);
                            }
                        });
                    }
                    if (envelope == null) {
                        joinEvent(envelopeCode, eventInviteCodes, submit_photo);
                    }
                } else if (!friendId.isEmpty()) {
                    // The id is matched against the other-user id first and then against the
                    // friend id itself.
                    Friend friend = Friend.searchByOtherId(friendId);
                    if (friend == null) {
                        friend = Friend.searchById(friendId);
                    }
                    if (friend != null) {
                        final String id = friend.friendId;
                        ThreadUtil.postToUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(RoutingActivity.this, UserProfileViewActivity.class);
                                intent.putExtra(States.extras.friendId.value(), id);
                                startActivity(intent);
                            }
                        });
                    }
                    // An unknown friend opens no screen here. Instead, a user importer worker is
                    // queued on the long-running queue.
                    if (friend == null) {
                        UserImporterWorker userImporterWorker = new UserImporterWorker();
                        LongQueue.getInstance().enqueueTask(userImporterWorker);
                    }
                } else if (!albumId.isEmpty()) {
                    // This branch is reached only without request or share flags, so the album
                    // screen opens without them.
                    Album album = Album.searchByAlbumId(albumId);
                    if (album != null) {
                        final String id = album.albumId;
                        ThreadUtil.postToUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(RoutingActivity.this, AlbumViewActivityNew.class);
                                intent.putExtra(States.extras.albumId.value(), id);
                                startActivity(intent);
                            }
                        });
                    } else if (!inviteCode.isEmpty()) {
                        // This falls back to the public album invite lookup with the raw link
                        // code, the same way the request and share branch does.
                        ThreadUtil.postToUiThread(new Runnable() {
                            @Override
                            public void run() {
                                InviteUtil.getInstance().getPublicAlbumInviteDetails(inviteCode, RoutingActivity.this);
                            }
                        });
                    }
                } else if (!tripId.isEmpty()) {
                    // This is reached for t-links, and for a-links whose decoded id matched a
                    // trip.
                    Trip trip = Trip.searchById(tripId);
                    if (trip != null) {
                        final String id = trip.tripId;
                        ThreadUtil.postToUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(RoutingActivity.this, TripViewActivityNew.class);
                                intent.putExtra(States.extras.tripId.value(), id);
                                startActivity(intent);
                            }
                        });
                    } else if (!inviteCode.isEmpty()) {
                        ThreadUtil.postToUiThread(new Runnable() {
                            @Override
                            public void run() {
                                InviteUtil.getInstance().getPublicAlbumInviteDetails(inviteCode, RoutingActivity.this);
                            }
                        });
                    }
                } else if (!inviteCode.isEmpty()) {
                    ThreadUtil.postToUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A code with no accompanying id uses the general invite lookup rather
                            // than the public album one.
                            InviteUtil.getInstance().getInviteDetails(inviteCode, RoutingActivity.this);
                        }
                    });
                } else if (!TextUtils.isEmpty(view)) {
                    // Every named view except settings and create_event opens the timeline with
                    // all extras, including view, passed along. An unknown view opens the timeline
                    // without the extras.
                    switch (view) {
                        case "album_match":
                            intent = new Intent(RoutingActivity.this, TimelineActivity.class);
                            intent.putExtras(extras);
                            break;
                        case "timeline":
                            intent = new Intent(RoutingActivity.this, TimelineActivity.class);
                            intent.putExtras(extras);
                            break;
                        case "friends":
                            intent = new Intent(RoutingActivity.this, TimelineActivity.class);
                            intent.putExtras(extras);
                            break;
                        case "profile":
                            intent = new Intent(RoutingActivity.this, TimelineActivity.class);
                            intent.putExtras(extras);
                            break;
                        case "settings":
                            intent = new Intent(RoutingActivity.this, SettingsActivity.class);
                            intent.putExtras(extras);
                            break;
                        case "events":
                            intent = new Intent(RoutingActivity.this, TimelineActivity.class);
                            intent.putExtras(extras);
                            break;
                        case "create_event":
                            intent = new Intent(RoutingActivity.this, CreateEventNativeActivity.class);
                            intent.putExtras(extras);
                            break;
                        case "attend_event":
                            intent = new Intent(RoutingActivity.this, TimelineActivity.class);
                            intent.putExtras(extras);
                            break;
                        case "invite":
                            intent = new Intent(RoutingActivity.this, TimelineActivity.class);
                            intent.putExtras(extras);
                            break;
                        default:
                            intent = new Intent(RoutingActivity.this, TimelineActivity.class);
                    }
                } else {
                    // This switch is also the fallback when nothing else matched: an empty dlink
                    // reaches the default case and opens a bare timeline.
                    switch (dlink) {
                        case "timeline":
                            intent = new Intent(RoutingActivity.this, TimelineActivity.class);
                            intent.putExtras(extras);
                            break;
                        case "web":
                            intent = new Intent(RoutingActivity.this, WebViewActivity.class);
                            intent.putExtras(extras);
                            break;
                        case "enable_backup":
                            intent = new Intent(RoutingActivity.this, SettingsActivity.class);
                            // The flag is set before putExtras so it is included in what the
                            // intent receives.
                            extras.putBoolean(States.extras.enable_backup.value(), true);
                            intent.putExtras(extras);
                            break;
                        case "import_photos":
                            intent = new Intent(RoutingActivity.this, TimelineActivity.class);
                            // The view is forced to timeline, and the flag is added before the
                            // extras are attached.
                            extras.putString("view", "timeline");
                            extras.putBoolean(States.extras.import_photos.value(), true);
                            intent.putExtras(extras);
                            break;
                        case "invite_facebook_friends":
                            intent = new Intent(RoutingActivity.this, TimelineActivity.class);
                            intent.putExtras(extras);
                            break;
                        default:
                            intent = new Intent(RoutingActivity.this, TimelineActivity.class);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void voids) {
                if (intent != null) {
                    // Only intents started here carry the push flag. Screens opened by posted
                    // runnables do not.
                    intent.putExtra(States.extras.push.value(), true);
                    startActivity(intent);
                }
            }
        }.executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }

    /**
     * Posts the event code, plus the invite code when it is non-empty, to the join endpoint, then
     * acts on the HTTP status. On 200 it stores the envelope and builds a joined toast. On 404 and
     * 429 it shows only a toast. Any other status leaves toast null and success false, so
     * onPostExecute does nothing.
     */
    private void joinEvent(final String code, final String event_invite_code, final boolean submit_photo) {
        new VoidTask() {
            // Fields written in doInBackground and read in onPostExecute, so results cross from
            // the background thread to the UI thread without being passed as parameters.
            String toast;
            Boolean success = false;
            Envelope envelope;

            @Override
            protected Void doInBackground(Void... params) {
                SyncAPI syncApi = SyncAPI.getInstance();

                JSONObject postBody = new JSONObject();
                try {
                    postBody.put("code", code);
                    // The invite code is optional and left out of the body when it is empty.
                    if (!TextUtils.isEmpty(event_invite_code)) {
                        postBody.put("event_invite_code", event_invite_code);
                    }
                } catch (JSONException e) {
                    ExceptionHandler.sendException(e);
                }

                Request request = new Request(SyncAPI.getUserUrlV2("/envelopes/join"), "envelopes/join");
                String jsonResponse = syncApi.post(request, postBody);
                // The status is read from the shared SyncAPI instance right after the post and
                // drives the switch below.
                int responseCode = syncApi.getResponseCode();
                switch (responseCode) {
                    case 200:
                        AnalyticsLib.joinedEvent(code);
                        success = true;
                        // The response body is converted to a map and saved with
                        // Envelope.updateOrCreate, which supplies the title for the toast and the
                        // id for navigation.
                        Map<String, Object> envelopeData = JsonUtil.convertJson(JsonUtil.safeJsonObject(jsonResponse));
                        envelope = Envelope.updateOrCreate(envelopeData);
                        // DynamicLabel puts the envelope title into the joined message under the
                        // key title.
                        toast = new DynamicLabel("", Util.getString(R.string.toast_envelope_joined),
                                new DynamicLabel.Context("title", envelope.title)).getBody();
                        break;
                    case 404:
                        toast = Util.getString(R.string.toast_envelope_no_match);
                        break;
                    case 429:
                        toast = Util.getString(R.string.toast_envelope_try_count);
                        break;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void voids) {
                super.onPostExecute(voids);
                if (toast != null) {
                    ToastUtil.makeShortToast(toast);
                }
                // success is set only in the 200 case, which also assigns the envelope, so
                // envelope is non-null here.
                if (success) {
                    Intent intent = new Intent(RoutingActivity.this, EventViewActivityNew.class);
                    intent.putExtra(States.extras.envelopeId.value(), envelope.envelopeId);
                    intent.putExtra(States.extras.showShare.value(), submit_photo);
                    startActivity(intent);
                }
                // Other listeners are told about the joined envelope. This happens only after a
                // 200 response, because that is the only case that assigns envelope.
                if (envelope != null) {
                    EventBus.getDefault().post(new EnvelopeCreatedEvent(envelope.envelopeId, false));
                }
            }
        }.executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called on the shared CalculatedConstants before the layout is set. The return value is
        // not used here.
        CalculatedConstants.getInstance().getStatusBarHeight();
        setContentView(R.layout.activity_routing);

        CenteredLoadingScreen loadingScreen = (CenteredLoadingScreen) findViewById(R.id.loadingScreen);
        // The spinner keeps running, because this activity never stops it and stays visible until
        // another screen opens.
        loadingScreen.startLoading();

        // Trips are refreshed only for users who have finished onboarding and only when the cache
        // has not fetched trip data yet, so route lookups by trip can see fresh data.
        if (PreferencesUtil.getOnboardingState(States.onboardingStage.complete) && !GlobalCache.getInstance().hasFetchedTripData()) {
            GlobalCache.getInstance().refreshTrips();
        }

        // Reset on every create so that a recreated activity reflects only its current intent.
        forcedParse = false;
        if (getIntent() != null) {
            forcedParse = getIntent().getBooleanExtra("forcedParse", false);
        }

        // A forced parse routes immediately from the launch intent. onStart then skips both Branch
        // and the MainActivity hand-off.
        if (forcedParse) {
            determineRoute(getIntent());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Branch is used only after onboarding is complete. Users who have not finished onboarding
        // are sent to MainActivity in the else-branch.
        if (!forcedParse && PreferencesUtil.getOnboardingState() == States.onboardingStage.complete.value()) {
            // The session is started with the launch URI and this activity. The callback runs once
            // initialization finishes and always ends in determineRoute.
            AnalyticsLib.getBranch().initSession(new Branch.BranchReferralInitListener() {
                @Override
                public void onInitFinished(JSONObject referringParams, BranchError error) {
                    if (error == null) {
                        String deeplink = JsonUtil.safeJsonString(referringParams, "deeplink");
                        String eventInviteCode = JsonUtil.safeJsonString(referringParams, "event_invite_code");
                        Boolean submitPhoto = JsonUtil.safeJsonBool(referringParams, "submit_photo");
                        String inviteCode = JsonUtil.safeJsonString(referringParams, "invite_code");
                        if (submitPhoto == null) submitPhoto = false;

                        LogUtil.controlledLog("NOX", "deeplink " + deeplink);

                        // Referral parameters are written into the activity's own intent, so
                        // determineRoute reads them the same way as extras or a URI from a normal
                        // launch.
                        Intent intent = getIntent();
                        if (!deeplink.isEmpty() && PreferencesUtil.getOnboardingState() == States.onboardingStage.complete.value()) {
                            // A Branch deeplink replaces the launch URI, so its host and path
                            // drive the link parsing in determineRoute.
                            intent.setData(Uri.parse(deeplink));
                        }

                        if (!eventInviteCode.isEmpty() && PreferencesUtil.getOnboardingState() == States.onboardingStage.complete.value()) {
                            intent.putExtra("event_invite_code", eventInviteCode);
                        }

                        if (!inviteCode.isEmpty() && PreferencesUtil.getOnboardingState() == States.onboardingStage.complete.value()) {
                            intent.putExtra("invite_code", inviteCode);
                        }

                        // submit_photo is added only when true, because determineRoute reads it
                        // with a default of false.
                        if (submitPhoto) {
                            intent.putExtra("submit_photo", submitPhoto);
                        }

                        determineRoute(intent);
                    } else {
                        // If Branch reports an error, routing falls back to the unmodified launch
                        // intent.
                        determineRoute(getIntent());
                    }
                }
            }, getIntent().getData(), this);
        } else if (!forcedParse) {
            // Users who have not finished onboarding go to MainActivity with the original URI.
            // Calling finish removes this activity from the back stack.
            Intent intent = new Intent(this, MainActivity.class);
            intent.setData(getIntent().getData());
            startActivity(intent);
            finish();
        }
    }

}
