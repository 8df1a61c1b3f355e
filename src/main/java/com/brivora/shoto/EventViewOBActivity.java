/*
 * Shows an event to a guest who has no account yet, driving its loading through background tasks
 * on ListAdapterExecutor. getData reads the envelope locally and, if it or its album ids are
 * missing, hands off to getEventData; either path ends in getDetails. getDetails builds the sorted
 * asset list, header counts and buttons, then starts the batch fetch of missing photos and videos
 * once. Edit, download, map and the second submit tap open a phone-verification overlay. The
 * pickedPhonePhotos set is shared between the phone-photo grid adapter and keepPickedPhonePhotos,
 * which saves the picks before that overlay opens.
 */
package com.brivora.shoto;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;

import com.brivora.shoto.adapters.lists.data.PhotoAdapterData;
import com.brivora.shoto.adapters.lists.envelopes.EventOBSubmitPhotosAdapter;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.SoundHelper;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.EnvelopeUpdatedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.AlbumUtil;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Like;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.PhotoComment;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.onboarding.WelcomeActivity;
import com.brivora.shoto.receivers.BackgroundLocalDiscoveryService;
import com.brivora.shoto.threads.queues.LowPriorityQueue;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.threads.tasks.FetchAssetCommentsLikesTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.threads.workers.Worker;
import com.brivora.shoto.views.ListCoverViewEventView;
import com.brivora.shoto.views.PhoneVerificationView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event view shown during onboarding, before the user has an account. Submit first lists the
 * phone's photos to pick from; edit, submit, download and map actions open phone registration.
 */
public class EventViewOBActivity extends EventViewActivity{

    PhoneVerificationView phoneVerificationView;
    View signupWrapper;
    /**
     * Set inside the queued worker, so the country list is requested on the first opening of
     * registration and skipped on later ones.
     */
    boolean fetchedCountries=false;
    /**
     * Stays null until showPhonePhotos builds the grid; the submit click uses null to tell a first
     * tap from a later one.
     */
    EventOBSubmitPhotosAdapter phonePhotosAdapter;
    /**
     * Handed to the grid adapter in showPhonePhotos and read by keepPickedPhonePhotos, so both
     * work on the same picks.
     */
    SetNotifier<AssetInterface> pickedPhonePhotos = new SetNotifier<>();
    /**
     * True once the discovery service has read the phone's photos with storage allowed; it stops
     * the submit click from starting another read.
     */
    boolean phonePhotosRead;

    /**
     * Opens the phone-verification overlay over the event; every guest action that needs an
     * account ends here.
     */
    protected void openRegistration(){
        signupWrapper.setVisibility(View.VISIBLE);
        phoneVerificationView.setVisibility(View.VISIBLE);
        phoneVerificationView.showKeyboard();

        //country list stuff
        LowPriorityQueue.getInstance().enqueueTask(new Worker() {
            @Override
            public void run() {
                if(!fetchedCountries){
                    fetchedCountries=true;
                    Util.getCountryList();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        // The base setup runs first, so views and intent data exist before the discovery service
        // starts.
        super.onCreate(savedInstanceState);
        startService();
    }

    @Override
    public void onBackPressed() {
        // A visible overlay is closed first; only a back press with the overlay hidden leaves the
        // screen.
        if(signupWrapper.getVisibility()== View.VISIBLE){
            signupWrapper.setVisibility(View.GONE);
            phoneVerificationView.setVisibility(View.GONE);
            phoneVerificationView.hideKeyboard();
        }
        else{
            // The welcome screen is started before the base back handling, so leaving the event
            // returns the guest to onboarding.
            startActivity(new Intent(this, WelcomeActivity.class));
            super.onBackPressed();
        }
    }

    /**
     * Without extras, envelopeId keeps its old value and isFirstPass is left alone; with extras
     * but no id, envelopeId becomes null yet isFirstPass is still set.
     */
    protected void setupIntent(){
        Bundle extras = getIntent().getExtras();
        if(extras!=null){
            envelopeId = extras.getString(States.extras.envelopeId.value(), null);
            isFirstPass=true;
        }
    }

    protected void edit(){
        openRegistration();
    }

    protected void showSubmitToEventDialog(){
        openRegistration();
    }

    /**
     * Also called from getData once the envelope is found; Android delivers the second start to
     * the running service rather than creating another one.
     */
    private void startService(){
        startService(new Intent(this, BackgroundLocalDiscoveryService.class));
    }

    /********************
     * VIEWS
     *********************/
    protected void setupViews(){
        super.setupViews();


        // The fetcher is launched at most once through launchedFetcher, but the text is hidden on
        // every tap.
        newAssetsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!launchedFetcher) {
                    launchedFetcher = true;
                    fetchPhotos();
                }
                newAssetsText.setVisibility(View.INVISIBLE);
            }
        });

        //Submit button
        submitButton.setText(Util.getString(R.string.ob_event_submit_text));
        // With storage allowed from the start, the discovery service has read the phone's photos with it.
        phonePhotosRead = PermissionUtil.isPermissionsGranted(this, PermissionUtil.getPermissionsStorage());
        // The first tap lists the phone's photos to pick from, asking for storage first when it
        // isn't allowed yet; the next keeps the picks for submission after sign-up and opens
        // registration, since submitting needs an account.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundHelper.getInstance().playTap();
                // The three checks run in order while no grid exists. Without storage, permission
                // is asked and onRequestPermissionsResult continues. With storage and discovered
                // photos, the grid is shown. With storage but no read yet, the photos are read.
                if (phonePhotosAdapter == null && !PermissionUtil.isPermissionsGranted(EventViewOBActivity.this, PermissionUtil.getPermissionsStorage())) {
                    PermissionUtil.requestStoragePermissions(EventViewOBActivity.this, PermissionUtil.REQUEST_STORAGE);
                    return;
                }
                // If the service found no photos and they were already read, the tap falls through
                // and opens registration with nothing picked.
                if (phonePhotosAdapter == null && showPhonePhotos()) {
                    return;
                }
                // Storage allowed from the system settings: the photos weren't read with it yet.
                if (phonePhotosAdapter == null && !phonePhotosRead) {
                    readPhonePhotos();
                    return;
                }
                // Once the grid exists, each tap saves the picks and opens registration.
                keepPickedPhonePhotos();
                openRegistration();
            }
        });

        //phone verification stuff
        signupWrapper = findViewById(R.id.signupWrapper);
        // Hidden until an action calls openRegistration.
        signupWrapper.setVisibility(View.GONE);
        // Tapping the backdrop closes the overlay the same way a back press does.
        signupWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signupWrapper.setVisibility(View.GONE);
                phoneVerificationView.setVisibility(View.GONE);
                phoneVerificationView.hideKeyboard();
            }
        });

        // Assigned after the listeners above, which only read it when they fire, so it is set by
        // then.
        phoneVerificationView = (PhoneVerificationView) findViewById(R.id.phoneVerificationView);
        phoneVerificationView.clearFocus();
        phoneVerificationView.setVisibility(View.GONE);

    }

    /**
     * Once storage is allowed, the phone's photos are read again and listed, as the first Submit
     * tap lists them. Other results are handled as on the event view.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a granted storage request leads to the read; any other request or a denial goes to
        // the base handling.
        if (requestCode == PermissionUtil.REQUEST_STORAGE && PermissionUtil.isPermissionsGranted(this, permissions)) {
            readPhonePhotos();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Reads the phone's photos again, now that storage is allowed, and lists them.
     */
    private void readPhonePhotos(){
        // Set before the task starts, so a submit tap during the read does not start a second one.
        phonePhotosRead = true;
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... params) {
                // seedAll runs on DialogLoaderExecutor; the grid is built only after it returns.
                BackgroundLocalDiscoveryService.getInstance().seedAll();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // The boolean result is ignored; if no photos were found, the screen stays as it
                // was.
                showPhonePhotos();
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    /**
     * Shows the photos BackgroundLocalDiscoveryService found on the phone, by day, in the grid.
     * Returns false when it has found none.
     */
    private boolean showPhonePhotos(){
        // Photos are grouped into day buckets keyed by midnight-aligned time, with newer days
        // first; each bucket becomes an expandable header in the grid.
        BackgroundLocalDiscoveryService service = BackgroundLocalDiscoveryService.getInstance();
        if (service == null || service.getPhotosOnPhone() == null || service.getPhotosOnPhone().isEmpty()) {
            return false;
        }
        HashArrayList<Object, AssetInterface> days = new HashArrayList<>();
        List<Object> orderedDays = new ArrayList<>();
        // Iterates over a copy of the values, not over the service's map itself.
        for (JSONObject json : new ArrayList<>(service.getPhotosOnPhone().values())) {
            Photo photo = new Photo();
            // The short keys n, sa and i fill name, start time and the MediaStore id that
            // keepPickedPhonePhotos later saves.
            photo.name = JsonUtil.safeJsonString(json, "n");
            photo.startedAt = JsonUtil.safeJsonString(json, "sa");
            photo.localId = JsonUtil.safeJsonInt(json, "i");
            long taken = TimeUtil.longFromISODate(photo.startedAt);
            // Rounds the time down to a multiple of ONE_DAY; with ONE_DAY as 10 units, a time of
            // 27 falls in the bucket keyed 20, as does 20 and 29. The boxed Long serves as the map
            // key.
            Long day = taken - taken % TimeUtil.ONE_DAY;
            // The first photo of a day records that day once in orderedDays, giving a list of
            // distinct days to sort.
            if (days.get(day) == null) {
                orderedDays.add(day);
            }
            days.put(day, photo);
        }
        // Descending order puts the newest day at the top of the grid.
        Collections.sort(orderedDays, Collections.reverseOrder());
        PhotoAdapterData data = new PhotoAdapterData();
        data.setAssetHash(days);
        data.setOrderedCategories(orderedDays);
        phonePhotosAdapter = new EventOBSubmitPhotosAdapter();
        final GridLayoutManager grid = new GridLayoutManager(this, Util.getNumberOfGridColumns());
        grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Headers fill a whole row and photos take one cell; the adapter check returns 1
                // for every position if another adapter is set on the list later.
                return recyclerView.getAdapter() == phonePhotosAdapter && phonePhotosAdapter.getItemViewType(position) == EventOBSubmitPhotosAdapter.VIEW_TYPE_EXPANDABLE_HEADER ? grid.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(grid);
        recyclerView.setAdapter(phonePhotosAdapter);
        // The set the adapter receives is the same set keepPickedPhonePhotos reads.
        phonePhotosAdapter.setData(data, pickedPhonePhotos);
        return true;
    }

    /**
     * Stores the picked photos' MediaStore ids with the event, as PhotoCreatorWorker and
     * EnvelopeUtil.submitToEventOB read them once the guest has signed up.
     */
    private void keepPickedPhonePhotos(){
        // With nothing picked, any earlier saved submission is left unchanged.
        if (pickedPhonePhotos.isEmpty()) {
            return;
        }
        JSONArray ids = new JSONArray();
        for (AssetInterface photo : pickedPhonePhotos) {
            // The cast expects the picks to be the Photo objects built in showPhonePhotos.
            ids.put(((Photo) photo).localId);
        }
        try {
            // Saved as an object holding envelope_id and a data array of ids; picking photos 12
            // and 40 stores data as [12,40].
            PreferencesUtil.setEventOBPhotosSubmitted(new JSONObject().put("envelope_id", envelopeId).put("data", ids));
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }
    }

    @Override
    protected void showDownloadMenu(){
        openRegistration();
    }

    /**
     * getData calls this last in every case; here it does nothing, so no extra envelope fetch
     * follows.
     */
    @Override
    protected void startEnvelopeFetch(){

    }

    @Override
    public void showMapView(){
        openRegistration();
    }

    public void setButtons(Boolean hasSubmittablePhotos, Boolean hasSubmittedPhotos, Boolean hasDownloadablePhotos){
        super.setButtons(hasSubmittablePhotos, hasSubmittedPhotos, hasDownloadablePhotos);
        // The submit button stays fully lit whatever the base class decides, since guests always
        // get the submit path.
        submitButton.dimOut(false);
    }


    /********************
     * DATA
     *********************/
    //fetch the envelope from the network on a background thread
    protected void getEventData(){
        // Loads the envelope by id from the network when there is no local copy or it has no
        // album ids. If the array holds several envelopes, the last one wins. On failure, envelope
        // keeps its old value and getDetails still runs.
        getEventDataTask = new VoidTask(){
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    SyncAPI api = SyncAPI.getInstance();
                    String url = SyncAPI.getUserUrlV2("/envelopes");

                    // The ids parameter carries only this event's id.
                    url+="?"+ SyncAPI.parameterize("ids", new String[]{envelopeId});
                    String response = api.get(new Request(url, "user/envelope"));

                    // On a failed request the envelope is left as it was.
                    if(api.getSuccess()) {
                        JSONArray resp = JsonUtil.safeJsonArray(response);
                        for(int i = 0; i < resp.length(); i++){
                            JSONObject t = resp.getJSONObject(i);
                            envelope = Envelope.createEnvelope(t);
                        }
                    }
                }
                catch(org.json.JSONException e){
                    ExceptionHandler.sendException(e);
                }
                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Runs even when no envelope was loaded; getDetails then only clears its task
                // field.
                getDetails();
                // Cleared after the work finishes, so the field is non-null only while the task
                // runs.
                getEventDataTask=null;
            }

        };
        getEventDataTask.executeOnExecutor(ListAdapterExecutor.getExecutor());
    }

    protected void getData(){
        // Reads the envelope from the local store and fills the header. If no envelope with this
        // id exists, it is fetched from the server, and details load from that result.
        getEventHeadersTask = new VoidTask() {

            JSONArray albumIds = null;
            int photosCount=0;
            int videosCount=0;
            @Override
            protected Void doInBackground(Void... params) {
                //look up the envelope in the background
                if (envelopeId != null) {
                    // A missing id skips the lookup and leaves the envelope null for
                    // onPostExecute.
                    envelope = Envelope.searchById(envelopeId);

                    if(envelope!=null){
                        coverView.setEnvelope(envelope);
                        if(!coverPhotoSet) {
                            coverView.setBackgroundDefault();
                        }
                        // Album ids and counts are read here, off the UI thread, and used in
                        // onPostExecute.
                        albumIds = envelope.getEnvelopeAlbumIds();
                        photosCount = envelope.getActivePhotoCount();
                        videosCount = envelope.getActiveVideoCount();
                    }
                }
                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // The empty view is hidden before anything loads; getDetails shows it again if the
                // event has no assets.
                showEmptyView(false);

                if(envelope != null) {
                    startService();
                    setText(photosCount, videosCount);

                    if(!TextUtils.isEmpty(envelope.code)) {
                        // Lowercases the code and capitalises its first letter: code WINTER
                        // becomes #Winter on the cover.
                        StringBuilder sb = new StringBuilder(envelope.code.toLowerCase());
                        sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
                        String hashCodeString = sb.toString();
                        ((ListCoverViewEventView) coverView).setHashCode("#" + hashCodeString);
                    }

                    centeredLoadingScreen.stopLoading();

                    // An envelope without album ids is reloaded from the network before details;
                    // otherwise details load at once.
                    if(albumIds==null || albumIds.length()==0){
                        getEventData();
                    }
                    else{
                        getDetails();
                    }
                }
                else if (envelopeId != null) {
                    // No local copy but a known id: the envelope is fetched, and getDetails
                    // follows from that task.
                    getEventData();
                }
                startEnvelopeFetch();
                getEventHeadersTask=null;
            }
        };
        getEventHeadersTask.executeOnExecutor(ListAdapterExecutor.getExecutor());
    }

    protected void getDetails(){
        // Fields are filled in doInBackground and read in onPostExecute; when the envelope is null
        // they keep their defaults and only the task field is cleared.
        getDataTask = new VoidTask() {

            int photosCount=0;
            int videosCount=0;
            int locationsCount=0;
            Boolean hasSubmittablePhotos=false;
            Boolean hasSubmittedPhotos=false;
            Boolean hasDownloadablePhotos=false;
            HashArrayList<String, Like> likes;
            HashArrayList<String, PhotoComment> commentHash;
            AssetInterface coverPhoto=null;
            HashMap<String,Friend> friendHash;
            List<Photo> photosData=null;

            @Override
            protected Void doInBackground(Void... params) {
                if (envelope != null) {
                    friendHash = new HashMap<>();
                    photosData = envelope.getPhotos();
                    if(photosData==null){
                        photosData=new ArrayList<Photo>();
                    }

                    List<Video> videosData = envelope.getVideos();
                    if(videosData==null){
                        videosData=new ArrayList<Video>();
                    }



                    //combine photos and videos
                    assetsData.clear();
                    if(photosData!=null) {
                        assetsData.addAll(photosData);
                    }
                    if(videosData!=null){
                        assetsData.addAll(videosData);
                    }

                    //resort mixed photos and videos by started_at desc
                    Collections.sort(assetsData, new Comparator<AssetInterface>() {
                        @Override
                        public int compare(AssetInterface a1, AssetInterface a2) {
                            if (a1 == null || TextUtils.isEmpty(a1.getStartedAt())) {
                                return (a2 == null || TextUtils.isEmpty(a2.getStartedAt())) ? 0 : -1;
                            } else if (a2 == null || TextUtils.isEmpty(a2.getStartedAt())) {
                                return 1;
                            }
                            return a2.getStartedAt().compareTo(a1.getStartedAt());
                        }
                    });

                    // Any asset by the current user counts as submitted, any other as
                    // downloadable; the loop stops once both are found.
                    for(AssetInterface a: assetsData){
                        if(a.getUserId() != null && a.getUserId().equals(Constants.user_id())){
                            hasSubmittedPhotos=true;
                        }
                        else{
                            hasDownloadablePhotos=true;
                        }
                        if(hasSubmittedPhotos && hasDownloadablePhotos){
                            break;
                        }
                    }

                    //get Like Hash and cover photo
                    photosCount = photosData.size();
                    videosCount = videosData.size();
                    coverPhoto = envelope.getCoverPhoto();
                    if(coverPhoto==null){
                        // Without a set cover, the first photo in the envelope's own photo order
                        // is used, before the sort above.
                        coverPhoto = photosData.isEmpty() ? null : photosData.get(0);
                    }

                    List<Envelope.Location> locations = envelope.getLocationList();
                    if(locations!=null) {
                        locationsCount = locations.size();
                    }
                    likes = AlbumUtil.getLikes(photosData);
                    commentHash = AlbumUtil.getComments(photosData);
                    Set<String> missingFriends= new HashSet<>();

                    // Only commenters other than the current user need friend records for display.
                    for(PhotoComment p : commentHash.flatten()){
                        if(p.userId != null && !p.isUsers()){
                            missingFriends.add(p.userId);
                        }
                    }

                    //look thru db for other people
                    List<Friend> friends = ModelUtil.searchIn(Friend.class, "OtherId", "Status = 'active'", new ModelUtil.ParamsList(missingFriends));

                    for(Friend f : friends){
                        friendHash.put(f.otherId,f);
                        missingFriends.remove(f.otherId);
                    }


                    //look thru temporary friends
                    for(String s : missingFriends){
                        Friend f = PreferencesUtil.getTemporaryEventFriend(s);
                        if(f!=null){
                            friendHash.put(f.otherId,f);
                        }
                    }


                    hasSubmittablePhotos = envelope.hasSubmittablePhotos();

                    // The social user lookup runs once per activity, not on every reload.
                    if(!seededSocialUsers) {
                        getSocialUsersDetails(true);
                        seededSocialUsers=true;
                    }
                }
                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if(envelope!=null){
                    if (coverPhoto!=null && !coverPhotoSet) {
                        coverView.setBackground(coverPhoto);
                        coverPhotoSet=true;
                    }

                    setButtons(hasSubmittablePhotos, hasSubmittedPhotos, hasDownloadablePhotos);
                    // Download is enabled only when someone else's assets exist; otherwise it is
                    // disabled and drawn at half opacity.
                    if(hasDownloadablePhotos) {
                        download.setEnabled(true);
                        download.setAlpha(1.0f);

                    }
                    else{
                        download.setEnabled(false);
                        download.setAlpha(.5f);
                    }

                    setText(photosCount, videosCount);

                    // The batch fetch of missing assets starts only on the first successful
                    // details load.
                    if(!launchedFirstTime) {
                        launchedFirstTime=true;
                        fetchPhotos();
                    }

                    if(assetsData==null || assetsData.isEmpty()){
                        showEmptyView(true);
                    }
                    else{
                        setFilteredData();
                    }

                    // Comments and likes for the shown assets load on a separate executor after
                    // the list is set.
                    new FetchAssetCommentsLikesTask(assetsData).executeOnExecutor(AsyncTaskExecutor.getExecutor());
                    centeredLoadingScreen.stopLoading();

                }
                getDataTask=null;
            }
        };
        getDataTask.executeOnExecutor(ListAdapterExecutor.getExecutor());
    }


    /**
     * Returns true when a batch was requested, false when nothing is missing. Runs the network
     * call on the calling thread.
     */
    public Boolean fetchPhotos(Envelope tmpEnvelope, List<String> activePhotoIds, List<String> activeVideoIds){
        Boolean morePhotos = false;
        JSONArray photoIds = tmpEnvelope.getPhotoIds();
        JSONArray videoIds = tmpEnvelope.getVideoIds();
        Set<String> photoHash;
        JSONArray photoIdsToIngest;
        JSONArray videoIdsToIngest;
        // One request holds at most 50 ids, photos and videos together.
        int max = 50; //batch size
        int fetchCount = 0;

        // Work happens only when fewer ids are active than the envelope lists; if the counts
        // match, nothing is fetched.
        if(activePhotoIds.size() < photoIds.length() || activeVideoIds.size() < videoIds.length()){
            photoHash = new HashSet<>();
            photoHash.addAll(activePhotoIds);
            photoHash.addAll(activeVideoIds);
            photoIdsToIngest = new JSONArray();
            videoIdsToIngest = new JSONArray();
            try {
                // Example: with 70 missing photos, the first 50 fill the batch and the video loop
                // is skipped; with 10 missing photos, up to 40 videos join them.
                for (int i = 0; i < photoIds.length(); i++) {
                    String id = photoIds.getString(i);
                    if (!photoHash.contains(id)) {
                        photoIdsToIngest.put(id);
                        fetchCount++;
                    }
                    //break on batch max
                    if(fetchCount==max){
                        break;
                    }
                }

                //add videos to the batch if room is left
                if(photoIdsToIngest.length()<max){
                    for (int j = 0; j < videoIds.length(); j++){
                        String id = videoIds.getString(j);
                        if (!photoHash.contains(id)) {
                            videoIdsToIngest.put(id);
                            fetchCount++;
                        }
                        //break on batch max
                        if(fetchCount==max){
                            break;
                        }
                    }
                }
            }
            catch(org.json.JSONException e){
                ExceptionHandler.sendException(e);
            }

            if(fetchCount>0) {
                fetchPhotos(photoIdsToIngest, videoIdsToIngest);
            }
        }

        // morePhotos is never changed, so the result is simply whether a batch was requested.
        return fetchCount>0 ? true : morePhotos;
    }


    /**
     * Posts the ids synchronously; on success each photo and video is saved and mapped to this
     * envelope in GlobalCache, and the returned friends are stored as temporary event friends for
     * getDetails.
     */
    public void fetchPhotos(JSONArray photoIds, JSONArray videoIds) {
        SyncAPI api = SyncAPI.getInstance();
        RequestParams params = new RequestParams();
        params.put("envelope_id", envelopeId);
        params.put("photo_ids", photoIds);
        if(videoIds!=null && videoIds.length()>0) {
            params.put("video_ids", videoIds);
        }
        String url = SyncAPI.getAbsoluteUrl("v2/envelopes/event_info.json");
        Request r1 = new Request(url, "");
        String responseString = api.post(r1, params);
        if (api.getSuccess()) {
            JSONObject resp = JsonUtil.safeJsonObject(responseString);
            JSONArray photos = JsonUtil.safeJsonArray(resp, "photos");
            // A response without videos is treated as an empty list.
            JSONArray videos = resp.has("videos") ? JsonUtil.safeJsonArray(resp, "videos") : new JSONArray();
            JSONArray friends = JsonUtil.safeJsonArray(resp, "friends");
            Photo p;
            Video v;

            try {
                for (int i = 0; i < photos.length(); i++) {
                    p = Photo.updateOrCreate(JsonUtil.convertJson(photos.getJSONObject(i)));
                    GlobalCache.getInstance().getEnvelopePhotoIds().put(p.photoId, envelopeId);
                }
                for (int i2 = 0; i2 < videos.length(); i2++) {
                    v = Video.updateOrCreate(JsonUtil.convertJson(videos.getJSONObject(i2)));
                    GlobalCache.getInstance().getEnvelopePhotoIds().put(v.videoId, envelopeId);
                }
                for (int i3 = 0; i3 < friends.length(); i3++) {
                    // Each friend gets a generated avatar before being saved, as the server data
                    // carries none.
                    friends.getJSONObject(i3).put("avatarEnum", Friend.generateAvatar());
                }
                PreferencesUtil.setTemporaryEventFriends(friends);
            } catch (JSONException e) {
                ExceptionHandler.sendException(e);
            }
        }
    }

    /**
     * Repeats batch fetches until one requests nothing or the active ids are the same as after the
     * last pass, so ids the server never returns cannot cause an endless loop.
     */
    private void fetchPhotos(){
        new VoidTask(){

            List<String> currentPhotoIds, currentVideoIds;

            @Override
            protected Void doInBackground(Void... params) {
                Boolean requestMore=true;
                List<String> lastPhotoIds=null;
                while(requestMore) {
                    currentPhotoIds = envelope.getActivePhotoIds();
                    currentVideoIds = envelope.getActiveVideoIds();
                    List<String> combinedIds = new ArrayList<>();
                    combinedIds.addAll(currentPhotoIds);
                    combinedIds.addAll(currentVideoIds);

                    // Example: 40 active ids before a batch and still 40 after it means the fetch
                    // added nothing, so the loop ends.
                    if(combinedIds.equals(lastPhotoIds)){
                        //stop if nothing new was added since the last pass
                        break;
                    }


                    requestMore = fetchPhotos(envelope, currentPhotoIds, currentVideoIds);
                    if (requestMore) {
                        // Publishing progress runs onProgressUpdate on the UI thread after each
                        // batch that was requested.
                        super.publishProgress();
                    }
                    lastPhotoIds=combinedIds;
                }
                return null;
            }
            protected void onProgressUpdate(Void... values) {
                try {
                    // The event carries the envelope id, so listeners can refresh this event after
                    // each batch.
                    EventBus.getDefault().post(new EnvelopeUpdatedEvent(envelope.envelopeId));
                }
                catch(Exception e){
                    ExceptionHandler.sendException(e);
                }
            }
        }.executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }

    @Override
    protected int getLayout(){
        return R.layout.activity_event_view_ob;
    }
}
