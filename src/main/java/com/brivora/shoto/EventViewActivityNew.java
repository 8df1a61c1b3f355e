/*
 * Shows a single event (an envelope) with its photos, videos and activity. setupIntent reads the
 * event id and launch options from the extras. getData loads the envelope header from the local
 * database in the background, or falls back to getEventData to fetch it from the server, and then
 * hands off to getDetails. getDetails builds the shared assetsData list and its flags, then feeds
 * the cover view and both pager fragments. A 20-second polling executor and several event-bus
 * onEvent handlers keep the envelope fresh; they go through refreshEnvelope, which reruns getData
 * only while no load task is in flight. The task fields double as in-flight markers, and back
 * navigation shuts the poller down and cancels the tasks.
 */
package com.brivora.shoto;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.fenchtose.tooltip.Tooltip;
import com.fenchtose.tooltip.TooltipAnimation;
import com.brivora.shoto.adapters.fragments.AlbumFragmentAdapter;
import com.brivora.shoto.adapters.fragments.EventFragmentAdapter;
import com.brivora.shoto.feature.drag.DragTouchListener_1;
import com.brivora.shoto.feature.footer.AlbumFooterView;
import com.brivora.shoto.feature.footer.StickyFooterItemDecoration;
import com.brivora.shoto.fragments.AlbumAllPhotosEventsFragment;
import com.brivora.shoto.fragments.AlbumAllPhotosFragment;
import com.brivora.shoto.fragments.activities.ActivitiesFragment;
import com.brivora.shoto.fragments.activities.EventActivitiesFragment;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.cache.SocialUserCache;
import com.brivora.shoto.lib.controllers.EnvelopeSubmitController;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AssetCommentLikeEvent;
import com.brivora.shoto.lib.eventbus.events.AssetsDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.EnvelopeAssetsChangedEvent;
import com.brivora.shoto.lib.eventbus.events.EnvelopePhotoRefreshEvent;
import com.brivora.shoto.lib.eventbus.events.EnvelopeSubmittedEvent;
import com.brivora.shoto.lib.eventbus.events.EnvelopeUpdatedEvent;
import com.brivora.shoto.lib.eventbus.events.EventOBAssetsCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.activities.SubmitPhotosInEvent;
import com.brivora.shoto.lib.eventbus.events.allphotos.EnvelopeEmptyStateEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.AlbumUtil;
import com.brivora.shoto.lib.util.EnvelopeUtil;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.SupportUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.BaseAllPhotosModel;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Like;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.PhotoComment;
import com.brivora.shoto.models.SocialUser;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.pojo.EnvelopeModelState;
import com.brivora.shoto.threads.queues.HighPriorityQueue;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.tasks.FetchAssetCommentsLikesTask;
import com.brivora.shoto.threads.tasks.FetchEnvelopePhotosTask;
import com.brivora.shoto.threads.tasks.ModelUpdaterTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.threads.workers.EnvelopeFetchByIdsWorker;
import com.brivora.shoto.views.EventCoverView;
import com.brivora.shoto.views.ListCoverViewEventView;
import com.brivora.shoto.views.dialogs.contextual.DownloadMenuDialog;
import com.brivora.shoto.views.dialogs.sharing.EventPhotosUnshareDialog;
import com.brivora.shoto.views.dialogs.sharing.EventPhotosUploadDialog;
import com.brivora.shoto.views.dialogs.sharing.EventShareDialog;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.textViews.BaseTextView;
import com.brivora.shoto.views.toolTips.TooltipView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventViewActivityNew extends DetailViewActivityNew {

    /**
     * Id of the event being shown, read from the extras in setupIntent. It is used to load the
     * envelope, to build the polling request, and in onEvent(AssetsDeletedEvent) to reload it.
     */
    String envelopeId;
    EnvelopeModelState envelopeModelState;
    /**
     * Current envelope model. It is replaced by getData from the local database, by getEventData
     * from the server, and by EnvelopePhotoRefreshEvent. It stays null until a load succeeds and
     * finish clears it, which is why most paths check it first.
     */
    Envelope envelope;
    /**
     * Photos and videos of the envelope. getDetails clears and refills this same list object on a
     * background thread, and then passes it on to the fragments.
     */
    List<AssetInterface> assetsData = new ArrayList<>();
    AssetInterface coverPhoto;
    Boolean hasShared, showDefault;
    /**
     * launchedFetcher allows one photo fetch per new-assets banner tap until the next refresh
     * event resets it. launchedFirstTime makes getDetails start the initial fetch only once.
     * coverPhotoSet keeps the cover image from being replaced after the first one is set.
     * seededSocialUsers makes the first social-user batch run once per activity.
     */
    Boolean launchedFetcher = false, launchedFirstTime = false, coverPhotoSet = false, seededSocialUsers = false, showInvite = false;
    /**
     * Photo index at which getSocialUsersDetails stopped its last scan; the next scan starts from
     * here.
     */
    int lastProcessedIndex = 0;
    BaseTextView sortByAlbums, newAssetsText;
    protected BaseTextView emptyStateText;
    RelativeLayout tooltipWrapper;
    View anchor;
    DragTouchListener_1 dtl;
    Boolean hasPhotos = false;
    private ArrayList<String> eventIdList = new ArrayList<>();
    Boolean isFromOB = false;
    /**
     * getData, getDetails and getEventData assign their task field when they start it and set it
     * back to null in onPostExecute. refreshEnvelope reloads only while all four fields are null.
     */
    VoidTask getEventHeadersTask = null, getDataTask = null, filterTask = null, getEventDataTask = null;
    /**
     * Single-thread scheduler created by startEnvelopeFetch; a non-null value means polling is
     * running. onDestroy and onBackPressed shut it down and null it, so a later start builds a
     * fresh one.
     */
    ScheduledThreadPoolExecutor envelopeRefreshExecutor = null;
    /**
     * Set from envelope.isUsers() when getData loads the envelope locally.
     */
    boolean isAdmin=false;
    boolean isFooterInsideAdapter =false;

    @Override
    public void finish() {
        // Nulling the envelope first makes envelopeMatches return false, so event-bus refreshes
        // that arrive during teardown no longer start getData.
        envelope = null;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow stops the polling runnable. Without it, the scheduler thread would keep
        // queueing envelope fetches after the activity is gone.
        if (envelopeRefreshExecutor != null) {
            envelopeRefreshExecutor.shutdownNow();
            envelopeRefreshExecutor = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes one layer per press: first the options view, then editable selection mode.
        // Only when neither is open does it stop background work and leave the screen.
        if (isOptionsViewVisible) {
            toggleOptionsView();
        } else if (isEditable()) {
            dismissEditableView();
        } else {
            if (envelopeRefreshExecutor != null) {
                envelopeRefreshExecutor.shutdownNow();

                // Waits up to 1000 ms for a running poll to end. On interrupt, the thread's
                // interrupt flag is restored and the exception is reported rather than thrown.
                try {
                    envelopeRefreshExecutor.awaitTermination(1000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    ExceptionHandler.sendException(e);
                }

                envelopeRefreshExecutor = null;
            }

            // Each pending load is asked to cancel, with interruption allowed, so the tasks stop
            // working for a screen that is closing.
            if (getEventHeadersTask != null) {
                getEventHeadersTask.cancel(true);
            }

            if (getDataTask != null) {
                getDataTask.cancel(true);
            }

            if (filterTask != null) {
                filterTask.cancel(true);
            }

            // When opened from onboarding, back goes explicitly to TimelineActivity with CLEAR_TOP
            // and passes the onboarding flag along, then finishes this activity instead of using
            // the default back behaviour.
            if (isFromOB) {
                Intent intent = new Intent(EventViewActivityNew.this, TimelineActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(States.extras.onboarding.value(), isFromOB);
                startActivity(intent);
                this.finish();
            } else {
                super.onBackPressed();
            }
        }
    }


    @Override
    protected void setupIntent() {
        // With no extras at all, every field keeps its default and envelopeId stays null. In that
        // case getData loads nothing and only the poller is started.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isFooterInsideAdapter = bundle.getBoolean(States.extras.isFooterInsideAdapter.value(), false);
            // Bundle.getStringArrayList returns null when the extra is absent, so this list can
            // become null here.
            eventIdList = bundle.getStringArrayList(States.extras.albumIdList.value());
            envelopeId = bundle.getString(States.extras.envelopeId.value(), null);
            showShare = bundle.getBoolean(States.extras.showShare.value(), false);
            isFromOB = bundle.getBoolean(States.extras.onboarding.value(), false);
            showInvite = bundle.getBoolean(States.extras.showInvite.value(), false);
            comingFrom = bundle.getString("comingFrom", "");
            forceOpenActivitiesTab = bundle.getBoolean("forceOpenActivitiesTab", false);
            // Marks the next data hand-off to the photo fragment as a first pass.
            isFirstPass = true;

            AnalyticsLib.track("Opened event view", new EventProperties("eventId", envelopeId));

            // The all-photos tab is reported as the current tab only when the caller did not ask
            // to open the activities tab.
            if (!forceOpenActivitiesTab) {
                tabSwitchEvent("allphotosactivitytab");
            }
        }
    }

    @Override
    protected String getUnformattedDate() {
        // Start timestamp string of the event, or an empty string before the envelope is loaded.
        return (envelope != null) ? envelope.startedAt : "";
    }

    @Override
    protected void setCoverViewDetails(int totalPhotoCount, int totalVideoCount, long millis) {
        setTimerPeriodShare(millis);
    }

    @Override
    protected void edit() {
        if (envelope != null) {
            // For events, the edit action opens the unshare dialog for the loaded envelope.
            new EventPhotosUnshareDialog(this, envelope).slideUp();
        }
    }

    @Override
    protected void showShare() {
        if (envelope != null) {
            // The listener dismisses the dialog once members were added and tracks how many
            // contacts were invited. The advanced-settings callback does nothing.
            new EventShareDialog(EventViewActivityNew.this, envelope, new PhotosShareDialog.PhotoShareDialogListener() {
                @Override
                public void onMembersAddedInEvent(PhotosShareDialog dialog, boolean success) {
                    dialog.dismiss();
                }

                @Override
                public void shareStarted(List<Object> shareContacts) {
                    EventProperties props = new EventProperties();
                    props.put("contacts", shareContacts.size());

                    AnalyticsLib.track("invitetoevent", props);
                }

                @Override
                public void onAdvanceSettingsScreenOpened(boolean isOpened, boolean isPrivateEvent) {}
            }).show();
        }
    }


    /**
     * The null check means at most one poller exists, even though getData calls this on every
     * reload. scheduleWithFixedDelay runs the task immediately and then 20 * 1000 = 20000 ms after
     * each run finishes, so runs never overlap.
     */
    protected void startEnvelopeFetch() {
        if (envelopeRefreshExecutor == null) {
            envelopeRefreshExecutor = new ScheduledThreadPoolExecutor(1);

            envelopeRefreshExecutor.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    // The worker takes a set of ids; here it holds only this screen's envelope id.
                    Set<String> envelopeIds = new SetNotifier<String>();

                    envelopeIds.add(envelopeId);

                    HighPriorityQueue.getInstance().enqueueTask(new EnvelopeFetchByIdsWorker(envelopeIds));
                }
            }, 0, 20 * 1000, TimeUnit.MILLISECONDS);
        }
    }


    @Override
    protected void showSubmitToEventDialog() {
        // Without storage permission, this call only requests it; the dialog opens only on a call
        // made while the permission is granted.
        if (!PermissionUtil.isPermissionsGranted(this, PermissionUtil.getPermissionsStorage())) {
            PermissionUtil.requestStoragePermissions(EventViewActivityNew.this, PermissionUtil.REQUEST_STORAGE);
        } else {
            // hasPhotos comes from setButtons, which getDetails feeds with
            // envelope.hasSubmittablePhotos(). The upload dialog therefore opens only when there
            // is something to submit; otherwise a toast is shown.
            if (hasPhotos) {
                new EventPhotosUploadDialog(this, new EnvelopeSubmitController(envelope)).slideUp();
            } else {
                ToastUtil.makeLongToast(new DynamicLabel("label:toast:envelope:no_photos", Util.getString(com.brivora.shoto.R.string.toast_envelope_no_photos_yet)).getBody());
            }
        }
    }

    @Override
    protected void inflateViews() {
        super.inflateViews();
        emptyStateText = (BaseTextView) findViewById(R.id.emptyStateText);
        // The add-photos button starts hidden on this screen; setButtons can show it later.
        addPhotos.setVisibility(View.GONE);
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        albumFooterView = (AlbumFooterView) findViewById(R.id.album_footer);

        sortByAlbums = (BaseTextView) findViewById(R.id.sortByAlbums);
        sortByAlbums.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores filter type 4, applies it, and then closes both the sort panel and the
                // options panel.
                currentFilterType = 4;
                setFilter();
                toggleSortOptionsView();
                toggleOptionsView();
            }
        });
        newAssetsText = (BaseTextView) findViewById(R.id.newAssetsText);
        // A tap on the new-assets banner starts a photo fetch only if none was launched since the
        // last refresh event. The banner is hidden either way.
        newAssetsText.setOnClickListener(v -> {
            if (!launchedFetcher) {
                launchedFetcher = true;
                new FetchEnvelopePhotosTask(envelope).executeOnExecutor(AsyncTaskExecutor.getExecutor());
            }
            newAssetsText.setVisibility(View.INVISIBLE);
        });

        // Edit not available for event view
        editAlbum.setVisibility(View.GONE);

        // Before any data arrives, the empty state is hidden, the cover is reset, the tabs are set
        // up, the old assets are cleared and the spinner is started. getData and getDetails stop
        // the spinner later.
        showEmptyView(false);

        resetElement();

        setTabs();

        assetsData.clear();

        centeredLoadingScreen.startLoading();

        // Sticky footer decoration for a three-column grid.
        stickyFooterItemDecoration = new StickyFooterItemDecoration();
        stickyFooterItemDecoration.setColumnCount(3);

        tooltipWrapper = (RelativeLayout) findViewById(R.id.tooltipWrapper);
        anchor = findViewById(R.id.anchor);
        // The tooltip wrapper stays hidden until a tooltip dismissal or its button hides it again.
        tooltipWrapper.setVisibility(View.GONE);

        // If onboarding photo submissions are recorded in preferences, their submission to the
        // event is resumed here.
        if (PreferencesUtil.getEventOBPhotosSubmitted() != null) {
            EnvelopeUtil.submitToEventOB();
        }
        if (coverView instanceof EventCoverView) {
            EventCoverView eventCoverView = (EventCoverView) coverView;

            eventCoverView.setIListener(new EventCoverView.IListener() {
                @Override
                public void dataLoaded(int userCount) {
                }
            });
        }

        // Fresh state object. getDetails fills it and getMenu reads it.
        envelopeModelState = new EnvelopeModelState();
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_event_view_new;
    }

    @Override
    protected AlbumFragmentAdapter getPagerAdapter() {
        // The adapter is created once and reused; getAllPhotosFragment and
        // getFragmentForActivities read positions 0 and 1 of it.
        if (viewPagerAdapter == null) {
            viewPagerAdapter = new EventFragmentAdapter(getSupportFragmentManager());
        }
        return viewPagerAdapter;
    }

    @Override
    protected void addPhotos() {}

    /**
     * Builds the admin tooltip anchored to the anchor view inside container, with a 15 dp by 10 dp
     * white tip and a 500 ms animation. Dismissing it in any way hides the wrapper.
     */
    private void showTooltip() {
        String headline = Util.getString( R.string.tooltip_title_admin_control );
        String subhead = Util.getString( R.string.tooltip_subtitle_admin_control );

        TooltipView tv = new TooltipView(this);
        tv.setTitle(headline);
        tv.setSubtitle(subhead);
        tv.setIconResource(R.drawable.shoto_icon_event_admin_tooltip);

        final Tooltip tooltip = new Tooltip.Builder(this)
                .anchor(anchor,  1)
                .content(tv)
                .into(container)
                .withTip(new Tooltip.Tip(
                        Util.dpToPx(15),
                        Util.dpToPx(10),
                        Util.getColor( R.color.white)))
                .checkForPreDraw(true)
                .autoAdjust(true)
                .animate(new TooltipAnimation(1, 500))
                .cancelable(true)
                .withListener(new Tooltip.Listener() {
                    @Override
                    public void onDismissed() {
                        tooltipWrapper.setVisibility(View.GONE);
                    }
                })
                .show();

        // The shown flag is saved as soon as the tooltip appears, not when it is dismissed.
        PreferencesUtil.setAdminTooltipShown( true );

        tv.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLib.appOpen("admtipdis");
                tooltip.dismiss();
                tooltipWrapper.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void setFilteredData() {
        // Passes a fresh snapshot of the activity state to the photo fragment and asks it to
        // display the photos.
        getAllPhotosFragment().initDataFromActivity(getBaseAllPhotosModel());
        getAllPhotosFragment().showPhotos(true);
    }

    /**
     * Bundles the activity fields the photo fragment needs into one model. The loading screen and
     * app bar are wrapped in WeakReferences so the model does not hold those views strongly.
     */
    public BaseAllPhotosModel getBaseAllPhotosModel() {
        BaseAllPhotosModel baseAllPhotosModel = new BaseAllPhotosModel();
        baseAllPhotosModel.setAlbum(album);
        baseAllPhotosModel.setCurrentFilterType(currentFilterType);
        baseAllPhotosModel.setDeeplinkRequest(deeplinkRequest);
        baseAllPhotosModel.setFriend(friend);
        baseAllPhotosModel.setFromNotification(fromNotification);
        baseAllPhotosModel.setDisableSharing(isShareDialogShown);
        baseAllPhotosModel.setShowRequest(showRequest);
        baseAllPhotosModel.setShowShare(showShare);
        baseAllPhotosModel.setDeeplinkShare(deeplinkShare);
        baseAllPhotosModel.setShouldShowMatchedUsers(shouldShowMatchedUsers);
        baseAllPhotosModel.setCenteredLoadingScreen(new WeakReference<>(centeredLoadingScreen));
        baseAllPhotosModel.setAppBar(new WeakReference<>(appBar));
        baseAllPhotosModel.setEnvelope(envelope);
        baseAllPhotosModel.setAssetsData(assetsData);
        baseAllPhotosModel.setWallpaperMenu(wallpaperMenu);

        return baseAllPhotosModel;
    }

    @Override
    protected void showDownloadMenu() {
        new DownloadMenuDialog(this, envelope).slideUp();
    }

    public Boolean resetElement() {
        // Resets the cover view and always returns true.
        coverView.resetElement();
        return true;
    }

    @Override
    protected void setProgressViewGroup() {

    }

    @Override
    protected int getMenu() {
        // The not-started menu is used before the start time or after the end time. For example,
        // an event that started an hour ago and ends tomorrow has started = true and ended =
        // false, so it gets menu_event_activity. A null state also gives menu_event_activity.
        if(envelopeModelState != null) {
            if (!envelopeModelState.isEventStarted() || envelopeModelState.isEventEnded()) {
                return R.menu.menu_event_not_started_activity;
            }
        }
        return R.menu.menu_event_activity;
    }

    @Override
    public void submitPhotosInEvent() {
        showSubmitToEventDialog();
    }

    @Override
    protected void shareAndRequestPhotos() {

    }

    @Override
    protected void hidePhotos(final Set<AssetInterface> assets) {
        // Hides assets on a background executor. Each asset is hidden locally and tracked, and
        // only assets where isUsers() holds also send status "hidden" to the server through
        // ModelUpdaterTask.
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... params) {
                for (AssetInterface asset : assets) {
                    asset.hide();

                    AnalyticsLib.removedPhoto(asset.getAssetId());

                    if (asset.isUsers()) {
                        RequestParams requestParams = new RequestParams();

                        requestParams.put("status", "hidden");

                        new ModelUpdaterTask((Model) asset, requestParams).executeBackground();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void avoid) {
                super.onPostExecute(avoid);
                // After hiding, the photo fragment is told. Then EnvelopeAssetsChangedEvent makes
                // refreshEnvelope reload once no load is in flight, and onBackPressed closes the
                // open layer, such as selection mode.
                getAllPhotosFragment().onFilesHide();
                if(envelope != null) {
                    EventBus.getDefault().post(new EnvelopeAssetsChangedEvent(envelope.envelopeId));
                }
                onBackPressed();
            }
        }.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    @Override
    public void showMapView() {
        // Reads the id from the loaded envelope, so it expects getData or getEventData to have set
        // the envelope.
        String envelopeId = envelope.envelopeId;
        Intent intent = new Intent(this, MapActivity.class);
        intent.putExtra(States.extras.envelopeId.value(), envelopeId);
        startActivity(intent);
    }

    @Override
    protected void showEmptyView(boolean show) {
        // Showing the empty state also posts the current model state on the event bus and
        // refreshes the menu. Hiding it only toggles the fragment's empty view.
        if(show){
            final EnvelopeEmptyStateEvent envelopeEmptyStateEvent = new EnvelopeEmptyStateEvent(envelopeModelState);
            EventBus.getDefault().post(envelopeEmptyStateEvent);
            invalidateOptionsMenu();
        }
        ((AlbumAllPhotosEventsFragment)getAllPhotosFragment()).toggleEmptyView(show);
    }

    public void setButtons(Boolean hasPhotos, Boolean hasShared, Boolean showDefault) {
        // Stores the flags; hasShared alone decides whether the edit and add buttons are visible.
        // getDetails passes the submittable, submitted and downloaded flags, in that order.
        this.hasPhotos = hasPhotos;
        this.showDefault = showDefault;
        this.hasShared = hasShared;

        if (hasShared) {
            editAlbum.setVisibility(View.VISIBLE);
            addPhotos.setVisibility(View.VISIBLE);
        } else {
            editAlbum.setVisibility(View.GONE);
            addPhotos.setVisibility(View.GONE);
        }
    }

    /**
     * Server fallback used when the envelope is not in the local database. It requests /envelopes
     * with ids set to envelopeId; if several objects come back, the last one parsed becomes the
     * envelope.
     */
    protected void getEventData() {
        getEventDataTask = new VoidTask() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    SyncAPI api = SyncAPI.getInstance();

                    String envelopesUrl = SyncAPI.getUserUrlV2("/envelopes");

                    String url = envelopesUrl + "?" + SyncAPI.parameterize("ids", new String[]{envelopeId});

                    String jsonString = api.get(new Request(url, "user/envelope"));

                    // On an unsuccessful response the envelope stays null. A JSON error is
                    // reported and not rethrown.
                    if (api.getSuccess()) {
                        JSONArray data = JsonUtil.safeJsonArray(jsonString);

                        for (int i = 0; i < data.length(); i++) {
                            JSONObject jsonObject = data.getJSONObject(i);

                            envelope = Envelope.createEnvelope(jsonObject);
                        }
                    }
                } catch (JSONException e) {
                    ExceptionHandler.sendException(e);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void voyd) {
                super.onPostExecute(voyd);
                // getDetails runs even when the fetch failed; with a null envelope it only clears
                // its task marker and refreshes the menu.
                getDetails();
                getEventDataTask = null;
            }
        };

        getEventDataTask.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    /**
     * Header load. The background step reads the envelope and its active counts from the local
     * database. The UI step then sets the title, subtitle, countdown, hashtag and cover details
     * before calling getDetails.
     */
    @Override
    protected void getData() {
        getEventHeadersTask = new VoidTask() {
            JSONArray albumIds = null;

            int totalPhotoCount = 0;
            int totalVideoCount = 0;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                if (envelopeId != null) {
                    // Loads the envelope from the local database. If the id is unknown the task
                    // returns early, so the views are left untouched.
                    envelope = Envelope.searchById(envelopeId);

                    if (envelope == null) {
                        return null;
                    }

                    // Admin status comes from whether the envelope belongs to the current user.
                    isAdmin = envelope.isUsers();

                    coverView.setEnvelope(envelope);

                    // The default background is applied only until getDetails sets a real cover
                    // image.
                    if (!coverPhotoSet) {
                        coverView.setBackgroundDefault();
                    }

                    albumIds = envelope.getEnvelopeAlbumIds();

                    totalPhotoCount = envelope.getActivePhotoCount();
                    totalVideoCount = envelope.getActiveVideoCount();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void params) {
                super.onPostExecute(params);
                // The empty view is hidden before new data is shown; getDetails shows it again if
                // there are no assets.
                showEmptyView(false);
                if (envelope != null) {
                    setText(totalPhotoCount, totalVideoCount);
                    // A live event counts down to its end on the cover; 0 (or an event without times) hides the countdown.
                    boolean live = envelope.startedAt != null && envelope.endedAt != null && envelope.startedAt.compareTo(TimeUtil.getISODate()) < 0;
                    // For example, a live event ending in two hours gives a timeDiff of 7,200,000
                    // ms, and setTimerPeriodShare starts the countdown. An event that has not
                    // started gets 0 and no timer.
                    setCoverViewDetails(totalPhotoCount, totalVideoCount, live ?
                            (long) TimeUtil.timeDiff(envelope.endedAt, TimeUtil.getISODate(), TimeUnit.MILLISECONDS) : 0);

                    // The event code is shown as a hashtag: it is lowercased and its first letter
                    // capitalised, so "SUMMER" becomes "#Summer". An empty code is skipped, which
                    // also keeps setCharAt(0) from failing.
                    if (!TextUtils.isEmpty(envelope.code)) {
                        StringBuilder sb = new StringBuilder(envelope.code.toLowerCase());
                        sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
                        String str = sb.toString();
                        ((ListCoverViewEventView)coverView).setHashCode("#" + str);
                    }

                    coverView.setDetailsAsync();
                    centeredLoadingScreen.stopLoading();
                    getDetails();
                } else if (envelopeId != null) {
                    getEventData();
                }

                // The periodic fetch starts even if the envelope was not found locally, in which
                // case getEventData loads it from the server.
                startEnvelopeFetch();
                // Clearing the marker lets refreshEnvelope start getData again.
                getEventHeadersTask = null;
            }
        };

        getEventHeadersTask.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }


    /**
     * Detail load. The background step rebuilds assetsData and computes the ownership flags,
     * cover, likes, comments, friends and event-timing state. The UI step applies them to the
     * cover, buttons, fragments and download button, then handles the pending share and invite
     * requests.
     */
    protected void getDetails() {
        getDataTask = new VoidTask() {
            int totalPhotoCount = 0, totalVideoCount = 0, totalLocationsCount = 0;
            HashMap<String, Friend> friendHash;
            HashArrayList<String, Like> likes;
            HashArrayList<String, PhotoComment> commentHash;
            Boolean hasSubmittableImages = false, hasSubmittedImages = false, hasDownloadedImages = false;
            List<Photo> photos = null;

            @Override
            protected Void doInBackground(Void... voids) {
                if (envelope != null) {
                    friendHash = new HashMap<>();
                    photos = envelope.getPhotos();

                    // Null lists become empty lists so the size and isEmpty calls below work.
                    if (photos == null) {
                        photos = new ArrayList<>();
                    }

                    List<Video> videos = envelope.getVideos();

                    if (videos == null) {
                        videos = new ArrayList<>();
                    }

                    assetsData.clear();

                    if (photos != null) {
                        assetsData.addAll(photos);
                    }

                    if (videos != null) {
                        assetsData.addAll(videos);
                    }

                    // Sorts by getStartedAt in descending order by comparing rhs to lhs. For
                    // example, start strings "A" < "B" put the asset with "B" first, so the newest
                    // assets lead the list.
                    Collections.sort(assetsData, new Comparator<AssetInterface>() {
                        @Override
                        public int compare(AssetInterface lhs, AssetInterface rhs) {
                            return rhs.getStartedAt().compareTo(lhs.getStartedAt());
                        }
                    });

                    // Sorts each asset into the user's own or someone else's; an asset with a null
                    // userId counts as someone else's. The loop stops as soon as both flags are
                    // true.
                    for (AssetInterface asset : assetsData) {
                        if (asset.getUserId() != null && asset.getUserId().equals(Constants.user_id())) {
                            hasSubmittedImages = true;
                        } else {
                            hasDownloadedImages = true;
                        }

                        if (hasSubmittedImages && hasDownloadedImages) {
                            break;
                        }
                    }

                    totalPhotoCount = photos.size();
                    totalVideoCount = videos.size();

                    // The cover is the envelope's chosen cover photo if it has one, otherwise the
                    // first entry of getPhotos() (not the sorted list), otherwise null.
                    AssetInterface coverPhotoTemp = envelope.getCoverPhoto();

                    if (coverPhotoTemp != null) {
                        coverPhoto = coverPhotoTemp;
                    } else {
                        coverPhoto = photos.isEmpty() ? null : photos.get(0);
                    }

                    List<Envelope.Location> locationList = envelope.getLocationList();

                    if (locationList != null) {
                        totalLocationsCount = locationList.size();
                    }

                    likes = AlbumUtil.getLikes(photos);

                    commentHash = AlbumUtil.getComments(photos);

                    // Collects the userId of every comment not made by the current user. These ids
                    // are first matched against active Friend rows; ids found there are removed,
                    // so only the rest are looked up among temporary event friends in preferences.
                    Set<String> phoneNumbers = new HashSet<>();

                    for (PhotoComment comment : commentHash.flatten()) {
                        if (comment.userId != null && !comment.isUsers()) {
                            phoneNumbers.add(comment.userId);
                        }
                    }

                    for (Friend friend : ModelUtil.searchIn(Friend.class, "OtherId", "Status = 'active'", new ModelUtil.ParamsList(phoneNumbers))) {
                        friendHash.put(friend.otherId, friend);
                        phoneNumbers.remove(friend.otherId);
                    }

                    for (String phoneNumber : phoneNumbers) {
                        Friend temp = PreferencesUtil.getTemporaryEventFriend(phoneNumber);

                        if (temp != null) {
                            friendHash.put(temp.otherId, temp);
                        }
                    }

                    hasSubmittableImages = envelope.hasSubmittablePhotos();

                    // The first batch of social-user lookups runs here on the background thread,
                    // because fetchSocialUsers makes a blocking network request.
                    if (!seededSocialUsers) {
                        getSocialUsersDetails(true);
                        seededSocialUsers = true;
                    }

                    // Both flags compare the parsed start and end times against the current ISO
                    // time.
                    Boolean eventStarted = TimeUtil.stringToDate(envelope.startedAt).before(TimeUtil.stringToDate(TimeUtil.getISODate()));
                    Boolean eventEnded = TimeUtil.stringToDate(envelope.endedAt).before(TimeUtil.stringToDate(TimeUtil.getISODate()));
                    envelopeModelState.setEventStarted(eventStarted);
                    envelopeModelState.setEventEnded(eventEnded);
                    envelopeModelState.setEventHasPhotos(assetsData.size() == 0 ? true : false);

                    // Only for an event with no assets: local photos and videos created after the
                    // envelope's createdAt are counted, and the flag is set to whether that count
                    // is zero.
                    if(assetsData.size() == 0) {
                        boolean haveClickedAnyPhotoAfterEventHasStarted = (new Select().from(Photo.class).where("CREATEDAT<>'' and createdAt > ?", envelope.createdAt).count() +
                                new Select().from(Video.class).where("CREATEDAT<>'' and createdAt > ?", envelope.createdAt).count()) == 0 ? true : false;
                        envelopeModelState.setHaveClickedAnyPhotoAfterEventHasStarted(haveClickedAnyPhotoAfterEventHasStarted);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void voyd) {
                super.onPostExecute(voyd);

                if (envelope != null) {
                    // The cover image is set once per activity: photos use the medium size and
                    // other assets the thumbnail size.
                    if (coverPhoto != null && !coverPhotoSet) {
                        if (coverPhoto instanceof Photo) {
                            coverView.setBackground(coverPhoto, BaseImageView.size.medium);
                        } else {
                            coverView.setBackground(coverPhoto, BaseImageView.size.thumbnail);
                        }

                        coverPhotoSet = true;
                    }

                    setButtons(hasSubmittableImages, hasSubmittedImages, hasDownloadedImages);

                    // The activities fragment gets both the list and a set built from the same
                    // assets.
                    SetNotifier<AssetInterface> assets = new SetNotifier<>();
                    assets.addAll(assetsData);

                    ((EventActivitiesFragment)getFragmentForActivities()).setEnvelope(envelope);
                    ((AlbumAllPhotosEventsFragment)getAllPhotosFragment()).setEnvelope(envelope);

                    getFragmentForActivities().setData(comingFrom, album, assetsData, assets, matchedFriends, myAssetCount, 0, forceOpenActivitiesTab, false, false, false, "");

                    if (hasDownloadedImages) {
                        download.setVisibility(View.VISIBLE);
                    } else {
                        download.setVisibility(View.GONE);
                    }

                    // The first photo fetch runs once; later fetches come from taps on the
                    // new-assets banner.
                    if (!launchedFirstTime) {
                        launchedFirstTime = true;
                        (new FetchEnvelopePhotosTask(envelope)).executeOnExecutor(AsyncTaskExecutor.getExecutor());
                    }

                    // With no assets, the empty state and the member-text animation are shown.
                    // Otherwise isFirstPass is reset and the data goes to the photo fragment.
                    if (assetsData == null || assetsData.isEmpty()) {
                        showEmptyView(true);
                        ((EventCoverView) coverView).startMembersTextHideAnimation();
                    } else {
                        isFirstPass = true;
                        setFilteredData();
                    }

                    // Share and invite requests from the extras are consumed by clearing their
                    // flags, so later reloads do not open them again.
                    if (showShare) {
                        showShare = false;
                        showSubmitToEventDialog();
                    }

                    if (showInvite) {
                        showInvite = false;
                        String url = envelope.generateUrl();
                        States.inviteSourceType.envelope.value();
                        SupportUtil.shareWithOtherApps(EventViewActivityNew.this, url);
                    }

                    // The tooltip step is posted 500 ms later on the UI thread.
                    ThreadUtil.postToUiThreadDelayed( new Runnable() {
                        @Override
                        public void run() {
                            setupAndShowTooltip();
                        }
                    }, 500 );

                    (new FetchAssetCommentsLikesTask(assetsData)).executeOnExecutor(AsyncTaskExecutor.getExecutor());

                    centeredLoadingScreen.stopLoading();
                }

                // The marker is cleared even when the envelope is null, so refreshEnvelope can
                // retry.
                getDataTask = null;

                invalidateMenu();
            }
        };

        getDataTask.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    protected void setText(int totalPhotoCount, int totalVideoCount) {
        setEnvelopeName();
        setEnvelopeDescription(totalPhotoCount, totalVideoCount);
    }

    protected void setEnvelopeName() {
        coverView.setCoverTitle(envelope.title);
        setToolbarTitle(envelope.title);
    }

    protected void setEnvelopeDescription(int totalPhotoCount, int totalVideoCount) {
        coverView.setCoverSubtitle(getAssetCountsTextWithDate(totalPhotoCount, totalVideoCount));
    }

    /**
     * Builds the date range, a space, the dot string, a space and the asset counts; when the
     * counts text is empty, only the date range is returned.
     */
    private String getAssetCountsTextWithDate(int totalPhotoCount, int totalVideoCount) {
        String dateText = envelope.getDateRange();
        String assetCountText = Util.getAssetCountsText(totalPhotoCount, totalVideoCount);

        if (!TextUtils.isEmpty(assetCountText)) {
            String dateWithDot = dateText + " " + Util.getString(R.string.dot) + " ";
            dateText = dateWithDot + assetCountText;
        }

        return dateText;
    }

    /**
     * Collects up to 100 non-blank socialUserIds, scanning forward (order true) or backward from
     * lastProcessedIndex, stores where it stopped, and fetches them if any were found. For
     * example, starting at 0 with an id on every photo, it breaks at i = 99, so lastProcessedIndex
     * becomes 99; a full scan leaves i at photos.size(). It makes a blocking network call, so it
     * must run off the UI thread.
     */
    protected void getSocialUsersDetails(boolean order) {
        JSONArray socialUsersIds = new JSONArray();
        List<Photo> photos = envelope.getPhotos();

        int i, count = 0;

        if (order) {
            for (i = lastProcessedIndex; i < photos.size(); i++) {
                Photo photo = photos.get(i);

                if (photo.socialUserId != null && !photo.socialUserId.trim().isEmpty()) {
                    socialUsersIds.put(photo.socialUserId);
                    count++;
                }

                // Each request is capped at 100 ids.
                if (count == 100) {
                    break;
                }
            }
        } else {
            for (i = lastProcessedIndex; i >= 0; i--) {
                Photo photo = photos.get(i);

                if (photo.socialUserId != null && !photo.socialUserId.trim().isEmpty()) {
                    socialUsersIds.put(photo.socialUserId);
                    count++;
                }

                if (count == 100) {
                    break;
                }
            }
        }

        lastProcessedIndex = i;

        // Nothing is requested when no photo in the scanned range has a social user id.
        if (socialUsersIds.length() == 0) {
            return;
        }

        fetchSocialUsers(socialUsersIds);
    }

    /**
     * Posts the ids to v2/social_users.json. On success, each object is saved through
     * SocialUser.updateOrCreate and cached by its id. A malformed element is reported and skipped,
     * and any other failure is reported without being thrown.
     */
    private void fetchSocialUsers(JSONArray socialUserIds) {
        try {
            SyncAPI api = SyncAPI.getInstance();
            String url = SyncAPI.getAbsoluteUrl("v2/social_users.json");
            Request req = new Request(url, "");

            RequestParams requestParams = new RequestParams();
            requestParams.put("ids", socialUserIds);

            String result = api.post(req, requestParams);
            SocialUserCache socialUserCache = SocialUserCache.getInstance();

            if (api.getSuccess()) {
                JSONArray data = JsonUtil.safeJsonArray(result);

                for (int i = 0; i < data.length(); i++) {
                    try {
                        JSONObject object = data.getJSONObject(i);

                        SocialUser socialUser = SocialUser.updateOrCreate(object);
                        socialUserCache.put(socialUser.socialUserId, socialUser);
                    } catch (JSONException e) {
                        ExceptionHandler.sendException(e);
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }


    protected Boolean envelopeMatches(String envelopeId) {
        // False when the id is null, the envelope is not loaded, or the ids differ.
        return envelopeId != null && envelope != null && envelope.envelopeId.equals(envelopeId);
    }

    protected void refreshEnvelope(String envelopeId) {
        if (envelopeMatches(envelopeId)) {
            // A refresh that arrives while any load is in flight is dropped, not queued. getData
            // is posted so the load starts from the UI thread, whichever thread delivered the
            // event.
            if (getEventHeadersTask == null && getDataTask == null && filterTask == null && getEventDataTask == null) {
                ThreadUtil.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getData();
                    }
                });
            }
        }
    }

    public void onEvent(final EnvelopePhotoRefreshEvent envelopePhotoRefreshEvent) {
        // Swaps in the refreshed envelope without reloading the lists; the new assets reach the
        // screen only after the banner tap fetches them.
        if (envelopeMatches(envelopePhotoRefreshEvent.getEnvelope().envelopeId)) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    envelope = envelopePhotoRefreshEvent.getEnvelope();
                    LogUtil.controlledLog( "NOX", "got EnvelopePhotoRefreshEvent" );

                    int count = envelopePhotoRefreshEvent.getNewAssetsCount();

                    // A positive count of new assets resets launchedFetcher and shows the banner
                    // whose tap fetches them.
                    if (count > 0) {
                        launchedFetcher = false;
                        newAssetsText.setVisibility(View.VISIBLE);
                        newAssetsText.setText(new DynamicLabel("label:envelope:live_update:title", Util.getString( R.string.event_live_update_banner_text), new DynamicLabel.Context("count", Integer.toString(count))).getBody());
                    }
                }
            });
        }
    }

    public void onEvent(EnvelopeUpdatedEvent envelopeUpdatedEvent) {
        refreshEnvelope(envelopeUpdatedEvent.getEnvelopeId());
    }

    public void onEvent(EnvelopeSubmittedEvent envelopeSubmittedEvent) {
        if (envelopeSubmittedEvent.isSuccess()) {
            refreshEnvelope(envelopeSubmittedEvent.getEnvelopeId());
        }
    }

    public void onEvent(AssetCommentLikeEvent assetCommentLikeEvent) {
        refreshEnvelope(assetCommentLikeEvent.getEnvelopeId());
    }

    public void onEvent(EnvelopeAssetsChangedEvent envelopeAssetsChangedEvent) {
        refreshEnvelope(envelopeAssetsChangedEvent.getEnvelopeId());
    }

    public void onEvent(AssetsDeletedEvent assetsDeletedEvent) {
        // This event carries no envelope id here, so the screen reloads its own envelope whenever
        // one is loaded.
        if(envelope != null) {
            refreshEnvelope(envelopeId);
        }
    }

    public void onEvent(EventOBAssetsCreatedEvent eventApiReadyEvent) {
        // Resumes onboarding photo submission on the UI thread once the onboarding assets exist.
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                EnvelopeUtil.submitToEventOB();
            }
        });
    }

    @Override
    protected int getLongPressOptionsMenu() {
        return R.menu.menu_assets_editable_event;
    }

    @Override
    public void invalidateMenu() {
        invalidateOptionsMenu();
    }

    @Override
    public void onAssetsSelected(final Set<AssetInterface> assets) {
        // Only in editable filter mode: the toolbar shows the selection count, for example 3
        // selected assets give "3 " followed by the selected string. dataChanged runs in either
        // case.
        if (isEditableFilter()) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    if (assets != null && isEditable() && getSupportActionBar() != null) {
                        String toolBarText = assets.size() + " " + Util.getString(R.string.selected);
                        toolbarTitle.setText(toolBarText);
                    }

                    dataChanged();
                }
            });
        }
    }

    @Override
    public void toggleViewPager(boolean allowSwipe) {
        viewPager.setPagingEnabled(allowSwipe);
    }

    @Override
    public boolean getEditableFilter() {
        return isEditableFilter();
    }

    @Override
    protected String getPageTitle() {
        return "";
    }

    @Override
    public void showMemberTextHideAnimation() {
        ((EventCoverView) coverView).startMembersTextHideAnimation();
    }

    @Override
    protected ActivitiesFragment getFragmentForActivities() {
        // Position 1 of the pager adapter, so getPagerAdapter must have created the adapter before
        // this is called.
        return (ActivitiesFragment) viewPagerAdapter.getItem(1);
    }

    @Override
    protected AlbumAllPhotosFragment getAllPhotosFragment() {
        // Position 0 of the pager adapter, cast to the event variant of the photo fragment.
        return (AlbumAllPhotosEventsFragment) viewPagerAdapter.getItem(0);
    }

    public void onEvent(SubmitPhotosInEvent submitPhotosInEvent) {
        showSubmitToEventDialog();
    }

    private void setupAndShowTooltip() {}

    @Override
    protected void setTimerPeriodShare(long millis) {
        // The timer is shown and set only for a positive remaining time; the 0 that getData passes
        // for events that are not live hides it.
        coverView.timerVisibility(millis > 0);
        if (millis > 0) coverView.setTimer(millis);
    }

}
