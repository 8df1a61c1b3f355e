/*
 * Builds and submits a new-event form. The first page collects a name, a place chosen through a
 * location picker dialog, start and end date-times and a hash, and an optional second page adds a
 * photographer name and email. Each submit path runs validateDetails, then createEventAPI posts
 * everything to the create_event endpoint on a background executor; on success it opens the event
 * view and closes the host activity. The date pickers write startDateVal and endDateVal,
 * setLocation writes latLng and the location text, and isDetailsPageShowing decides which checks
 * and analytics keys apply. Protected hooks such as setStatusBarColor, setTitle,
 * getEventInfoParams and getEventType can be overridden to change the colour, title and request
 * content.
 */
package com.brivora.shoto.fragments.event;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.brivora.shoto.CreateEventNativeActivity;
import com.brivora.shoto.EventViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.fragments.AbstractFragment;
import com.brivora.shoto.interfaces.LocationPickerCallback;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.SoundHelper;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.EventCreatedCallbackToCaller;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.SupportUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.tasks.ModelUpdaterTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.buttons.AlphaImageButton;
import com.brivora.shoto.views.buttons.SpinnerButton;
import com.brivora.shoto.views.dialogs.location.GenericLocationPickerDialog;
import com.brivora.shoto.views.textViews.AlphaBaseText;
import com.brivora.shoto.views.textViews.BaseEditText;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultEventFragment extends AbstractFragment implements LocationPickerCallback {
    SpinnerButton quickCreate;
    SpinnerButton doneButton;
    AlphaBaseText addDetails;
    BaseEditText name;
    BaseTextView location;
    BaseEditText shotoHash;
    BaseEditText twitterHash;
    BaseEditText photographerName;
    BaseEditText photographerEmail;
    BaseTextView startDate, endDate;
    /**
     * Values sent to the server for the event window, kept apart from the label text; these are
     * what validateDetails compares and createEventAPI sends.
     */
    String startDateVal, endDateVal;
    View firstPage, secondPage;
    View firstPageButtons;
    /**
     * Mirrors which page is visible. It is set only through showDetailsPage and read by validation
     * and by the analytics keys after a create attempt.
     */
    boolean isDetailsPageShowing;
    ViewGroup rootView;
    int colorScheme;
    /**
     * Display pattern for the two date labels only; the request values use the TimeUtil formats
     * instead.
     */
    private static String dateFormat = "EEE, dd/MM/yy, hh:mm a";
    /**
     * Both values are set from outside through their setters. Only when the flag is true and an id
     * is present does a successful create mark that notification deleted and post
     * EventCreatedCallbackToCaller.
     */
    boolean enableEventCreatedCallback = false;
    String notificationId;
    /**
     * Scratch buffer for the chained pickers: the date dialog writes the day part and the time
     * dialog appends the time before the string is parsed.
     */
    String selectedDate = "";

    /**
     * Parses a picker string in "dd-MM-yyyy HH:mm" form and reformats it with outputFormat in the
     * default locale, which here produces label text in the dateFormat pattern. A parse failure is
     * reported to ExceptionHandler.
     */
    public static String formatDate(String dateString, String outputFormat) {
        SimpleDateFormat sourceSdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        Date mDate = null;
        try {
            mDate = sourceSdf.parse(dateString);
        } catch (ParseException e) {
            ExceptionHandler.sendException(e);
        }
        SimpleDateFormat sdf = new SimpleDateFormat(outputFormat, Locale.getDefault());
        return sdf.format(mDate);
    }

    /**
     * Converts a picker string into the request value form through TimeUtil.getFormat, the same
     * path used for the default end value. If parsing fails it falls back to the current time
     * rather than an empty value, so validation will not report the date as missing.
     */
    public static String formatToGMT(String dateString) {
        String finalTime = "";
        SimpleDateFormat sourceSdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        Date mDate;
        try {
            mDate = sourceSdf.parse(dateString);
        } catch (ParseException e) {
            mDate = new Date();
            ExceptionHandler.sendException(e);
        }
        finalTime = TimeUtil.formatDate(mDate, false, TimeUtil.getFormat());
        return finalTime;
    }

    /**
     * The order of calls matters: setStatusBarColor must run before setupViews because setupViews
     * paints the status bar, the background and the button text with colorScheme, and setTitle
     * needs rootView to be assigned already.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_default_event, container, false);
        setStatusBarColor();
        setTitle();
        setupViews(rootView);
        EventBus.getDefault().register(this);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Resets the status bar to the app's blue on teardown, because setupViews recoloured it
        // with colorScheme.
        SupportUtil.setStatusBarColor(getActivity(), Util.getColor(R.color.app_blue));
        super.onDestroy();
    }

    /**
     * Only stores the accent colour; setupViews applies it later, so overriding this recolours the
     * whole screen.
     */
    protected void setStatusBarColor(){
        colorScheme = Util.getColor(R.color.app_violet);
    }

    protected void setTitle(){
        BaseTextView title = (BaseTextView)rootView.findViewById(R.id.title);
        title.setText(Util.getString(R.string.new_default_event));
    }


    /**
     * Looks up every view, styles both submit buttons with colorScheme, wires the click handlers,
     * seeds the default dates, and finally shows the first page.
     */
    @Override
    protected void setupViews(ViewGroup rootView){
        SupportUtil.setStatusBarColor(getActivity(), colorScheme);
        rootView.setBackgroundColor(colorScheme);
        name = (BaseEditText)rootView.findViewById(R.id.name);
        location = (BaseTextView)rootView.findViewById(R.id.location);
        shotoHash = (BaseEditText)rootView.findViewById(R.id.shotoHash);
        twitterHash = (BaseEditText)rootView.findViewById(R.id.twitterHash);
        photographerName = (BaseEditText)rootView.findViewById(R.id.photographerName);
        photographerEmail = (BaseEditText)rootView.findViewById(R.id.photographerEmail);
        firstPage = rootView.findViewById(R.id.firstPage);
        secondPage = rootView.findViewById(R.id.secondPage);
        firstPageButtons = rootView.findViewById(R.id.firstPageButtons);
        startDate = (BaseTextView)rootView.findViewById(R.id.startDate);
        endDate = (BaseTextView)rootView.findViewById(R.id.endDate);

        AlphaImageButton backButton = (AlphaImageButton)rootView.findViewById(R.id.backButton);
        // The back arrow first steps back from the details page to the first page. Only from the
        // first page does it pop the host's back stack, which requires the host to be a
        // CreateEventNativeActivity.
        backButton.setOnClickListener(v -> {
            if(secondPage.getVisibility() == View.VISIBLE){
                showDetailsPage(false);
            }else if(getActivity() != null){
                ((CreateEventNativeActivity)getActivity()).popBackStack();
            }
        });

        addDetails = (AlphaBaseText)rootView.findViewById(R.id.addDetails);
        quickCreate = (SpinnerButton)rootView.findViewById(R.id.quickCreate);
        doneButton = (SpinnerButton)rootView.findViewById(R.id.doneButton);
        // Both buttons start idle and enabled, with white rounded backgrounds and accent-coloured
        // text; startLoading is later called on whichever one submits.
        quickCreate.stopLoading();
        quickCreate.activate();
        quickCreate.setBackgroundResource(R.drawable.bg_white_rounded_corners);
        quickCreate.setText(Util.getString(R.string.quick_create));
        quickCreate.setTextSize(15);
        quickCreate.setTextColor(colorScheme);

        doneButton.stopLoading();
        doneButton.activate();
        doneButton.setBackgroundResource(R.drawable.bg_white_rounded_corners);
        doneButton.setText(Util.getString(R.string.done_caps));
        doneButton.setTextSize(15);
        doneButton.setTextColor(colorScheme);

        addDetails.setOnClickListener(v -> onAddDetailsClick());
        quickCreate.setOnClickListener(v -> onQuickCreateClick());
        doneButton.setOnClickListener(v -> onDoneClick());

        // Defaults the start to now and the end to the same time one day later, so a quick create
        // can be submitted without opening either picker.
        startDateVal=TimeUtil.getISODate();
        startDate.setText(TimeUtil.formatDate(new Date(),dateFormat));
        // The start picker always opens at the current date and time, not at the start already
        // chosen.
        startDate.setOnClickListener(v -> {
            Calendar mCalender = Calendar.getInstance();
            int mYear = mCalender.get(Calendar.YEAR);
            int mMonth = mCalender.get(Calendar.MONTH);
            int mDay = mCalender.get(Calendar.DAY_OF_MONTH);
            int mHour = mCalender.get(Calendar.HOUR_OF_DAY);
            int mMinute = mCalender.get(Calendar.MINUTE);
            showDateTimePicker(true, mYear, mMonth, mDay, mHour, mMinute);
        });

        Calendar endCal = Calendar.getInstance();
        endCal.add(Calendar.DATE, 1);
        endDateVal = TimeUtil.formatDate(endCal.getTime(),false, TimeUtil.getFormat());

        endDate.setText(TimeUtil.formatDate(endCal.getTime(),dateFormat));
        endDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The end picker always opens at tomorrow's date at the current time, whatever end
                // was already picked.
                Calendar mCalender = Calendar.getInstance();
                mCalender.add(Calendar.DATE, 1);
                int mYear = mCalender.get(Calendar.YEAR);
                int mMonth = mCalender.get(Calendar.MONTH);
                int mDay = mCalender.get(Calendar.DAY_OF_MONTH);
                int mHour = mCalender.get(Calendar.HOUR_OF_DAY);
                int mMinute = mCalender.get(Calendar.MINUTE);
                showDateTimePicker(false, mYear, mMonth, mDay, mHour, mMinute);
            }
        });

        location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLocationPicker();
            }
        });

        showDetailsPage(false);
    }

    /**
     * Checks run in a fixed order, and the first failure shows its toast and returns false: name,
     * location text, both date values, start before end, hash, and then, only while the details
     * page is visible, photographer name and email. The start-end check is a plain string
     * comparison, so a start that is equal to the end or sorts after it is rejected.
     */
    protected boolean validateDetails(){
        if(TextUtils.isEmpty(name.getText())){
            ToastUtil.makeShortToast(Util.getString(R.string.create_event_no_name));
            return false;
        }else if(TextUtils.isEmpty(location.getText())){
            ToastUtil.makeShortToast(Util.getString(R.string.create_event_no_location));
            return false;
        }else if(TextUtils.isEmpty(startDateVal)){
            ToastUtil.makeShortToast(Util.getString(R.string.create_event_no_start_date));
            return false;
        }else if(TextUtils.isEmpty(endDateVal)){
            ToastUtil.makeShortToast(Util.getString(R.string.create_event_no_end_date));
            return false;
        }else if(startDateVal.compareTo(endDateVal)>=0){
            ToastUtil.makeShortToast(Util.getString(R.string.create_event_date_error));
            return false;
        }else if(TextUtils.isEmpty(shotoHash.getText())){
            ToastUtil.makeShortToast(Util.getString(R.string.create_event_no_hash));
            return false;
        }else if(isDetailsPageShowing){
            if(TextUtils.isEmpty(photographerName.getText())){
                ToastUtil.makeShortToast(Util.getString(R.string.toast_valid_email_name));
                return false;
            }else{
                String email = photographerEmail.getText().toString();
                // The email must be non-blank and match Patterns.EMAIL_ADDRESS. The match runs on
                // the untrimmed text, so leading or trailing spaces make it fail.
                if(TextUtils.isEmpty(email.trim()) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()){
                    ToastUtil.makeShortToast(Util.getString(R.string.toast_valid_email_email));
                    return false;
                }
                return true;
            }
        }else{
            return true;
        }
    }

    /**
     * Swaps the two pages and their buttons together: the first page shows quick create and add
     * details, and the second shows only done.
     */
    protected void showDetailsPage(boolean b){
        isDetailsPageShowing = b;
        if(b){
            firstPage.setVisibility(View.GONE);
            secondPage.setVisibility(View.VISIBLE);

            firstPageButtons.setVisibility(View.GONE);
            doneButton.setVisibility(View.VISIBLE);
        }else{
            firstPage.setVisibility(View.VISIBLE);
            secondPage.setVisibility(View.GONE);

            firstPageButtons.setVisibility(View.VISIBLE);
            doneButton.setVisibility(View.GONE);
        }
    }

    /**
     * The first page must pass validation before the details page opens, so the second page is
     * only reached with a valid first page.
     */
    protected void onAddDetailsClick(){
        if(validateDetails()) {
            AnalyticsLib.track("caaddmore");
            showDetailsPage(true);
        }
    }

    protected void onQuickCreateClick(){
        if(validateDetails()) {
            // Add details is disabled while the request runs so the page cannot switch
            // mid-request; onPostExecute re-enables it whatever the outcome.
            addDetails.setEnabled(false);
            quickCreate.startLoading();
            createEventAPI();
        }
    }

    protected void onDoneClick(){
        if(validateDetails()) {
            addDetails.setEnabled(false);
            doneButton.startLoading();
            createEventAPI();
        }
    }

    /**
     * The photographer fields are sent even on quick create, and null text becomes an empty
     * string. If building the JSON throws, the error is reported and whatever was built so far is
     * returned.
     */
    protected JSONObject getEventInfoParams(){
        JSONObject eventInfo = new JSONObject();
        try {
            String photographerName = (this.photographerName.getText() != null) ? this.photographerName.getText().toString() : "";
            String photographerEmail = (this.photographerEmail.getText() != null) ? this.photographerEmail.getText().toString() : "";
            eventInfo.put("photographerEmail", photographerEmail);
            eventInfo.put("photographerName", photographerName);
        }catch (Exception e){
            ExceptionHandler.sendException(e);
        }
        return eventInfo;
    }

    protected void createEventAPI(){
        // The task's fields carry results from the background step to onPostExecute. responseCode
        // starts at 200, so an exception thrown before any response never triggers the 401
        // message.
        new VoidTask() {
            Envelope envelope;
            int responseCode = 200;
            boolean success = false;
            @Override
            protected Void doInBackground(Void... params) {
                // Any exception in this block, including one from reading latLng, is reported and
                // leaves success false, so onPostExecute takes the failure branch.
                try {
                    String eventName = name.getText().toString();
                    String placeName = location.getText().toString();
                    String hash = shotoHash.getText().toString();
                    String twitterHashVal = "";
                    if(twitterHash.getText() != null){
                        twitterHashVal = twitterHash.getText().toString();
                    }
                    String instagramHashVal = "";
                    JSONObject eventInfo = getEventInfoParams(); // event info

                    boolean requestSuccess = false;
                    String postResponse = "";
                    JSONArray locations = new JSONArray();
                    JSONObject locObj = new JSONObject();
                    locObj.put("started_at", startDateVal);
                    locObj.put("ended_at", endDateVal);
                    // latLng is set only by setLocation.
                    locObj.put("lat", latLng.latitude);
                    locObj.put("lng", latLng.longitude);
                    locObj.put("limit", "1000000000000");
                    locObj.put("radius", 300);
                    locObj.put("name", "");
                    locObj.put("external_id", "");
                    locations.put(locObj);

                    SyncAPI instance = SyncAPI.getInstance();
                    String api = SyncAPI.getAbsoluteUrl("web/e/create_event.json");
                    Request request = new Request(api, "");
                    RequestParams requestParams = new RequestParams();
                    requestParams.put("user_id", Constants.user_id());
                    requestParams.put("token", Constants.device_token());
                    // getEventType lets an overriding class change the event type; this class
                    // sends "public".
                    requestParams.put("event_type",getEventType());
                    requestParams.put("title", eventName);
                    requestParams.put("name", placeName);
                    requestParams.put("invite_code", hash);
                    requestParams.put("instagram_tag", instagramHashVal);
                    requestParams.put("twitter_tag", twitterHashVal);
                    requestParams.put("event_info", eventInfo);
                    requestParams.put("locations", locations);
                    requestParams.put("message", "");
                    postResponse = instance.post(request, requestParams);
                    responseCode = instance.getResponseCode();
                    // The response is parsed into an Envelope only when the sync layer reports
                    // success. The notification update then runs here, in the background step,
                    // before onPostExecute.
                    if (instance.getSuccess()) {
                        requestSuccess = true;
                    }
                    if(requestSuccess){
                        success = true;
                        JSONObject obj = JsonUtil.safeJsonObject(postResponse);
                        envelope = Envelope.createEnvelope(obj);
                        updateNotificationStatus();
                    }
                }catch (Exception e){
                    ExceptionHandler.sendException(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                addDetails.setEnabled(true);
                quickCreate.stopLoading();
                doneButton.stopLoading();
                // Success needs both the flag and a parsed envelope. The event view receives the
                // envelope id and a showTip flag, and the host activity is finished so that
                // pressing back does not return to the form.
                if(success && envelope != null){
                    SoundHelper.getInstance().playSuccess();
                    AnalyticsLib.track((isDetailsPageShowing) ? "caaddmoresuccess":"caqccorrect");
                    if(getActivity() != null) {
                        Intent intent = new Intent(getActivity(), EventViewActivityNew.class);
                        intent.putExtra(States.extras.envelopeId.value(), envelope.envelopeId);
                        intent.putExtra("showTip", true);
                        getActivity().startActivity(intent);
                        getActivity().finish();
                    }
                    if(enableEventCreatedCallback && notificationId != null){
                        EventBus.getDefault().post(new EventCreatedCallbackToCaller(envelope, notificationId));
                    }
                    try {
                        AppEventsLogger logger = AppEventsLogger.newLogger(CustomApplication.getContext());
                        logger.logEvent("Created an event");
                    }catch (Exception e){
                        ExceptionHandler.sendException(e);
                    }
                }else{
                    AnalyticsLib.track((isDetailsPageShowing) ? "caaddmoreerror":"caqcerror");
                    // A 401 is reported as the hash already existing; any other failure only
                    // resets the buttons and tracks the analytics key.
                    if(responseCode == 401){
                        ToastUtil.makeLongToast(Util.getString(R.string.create_event_error_hash_already_exists));
                    }
                }
            }
        }.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    /**
     * The dialog reports the chosen place back through setLocation, because this fragment is
     * passed in as the LocationPickerCallback.
     */
    protected void openLocationPicker(){
        GenericLocationPickerDialog dialog = new GenericLocationPickerDialog(getContext(), this);
        dialog.slideUp();
    }

    LatLng latLng;
    /**
     * Chains a date dialog into a time dialog: choosing a date opens the time dialog, and only
     * setting the time updates the label and the value. DatePicker months are zero-based, so a
     * dayOfMonth of 5 and a monthOfYear of 2 give "5-3-" followed by the year. The time dialog
     * uses a 12-hour display.
     */
    private void showDateTimePicker(final boolean isStartDate, int mYear, int mMonth, int mDay, int mHour, int mMinute) {

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        selectedDate = dayOfMonth + "-" + (monthOfYear + 1) + "-" + year;

                        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
                                new TimePickerDialog.OnTimeSetListener() {

                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay,
                                                          int minute) {

                                        // Appends unpadded values, e.g. 9 and 7 give " 9:7". The
                                        // "dd-MM-yyyy HH:mm" parsers read this form. If the time
                                        // dialog is dismissed, nothing is written.
                                        selectedDate+=" "+hourOfDay+":"+minute;

                                        // The same picker string feeds both the display label,
                                        // through formatDate, and the request value, through
                                        // formatToGMT.
                                        if (isStartDate){
                                            startDate.setText(formatDate(selectedDate,dateFormat));
                                            startDateVal = formatToGMT(selectedDate);
                                        }else{
                                            endDate.setText(formatDate(selectedDate,dateFormat));
                                            endDateVal = formatToGMT(selectedDate);
                                        }
                                    }
                                }, mHour, mMinute, false);
                        timePickerDialog.show();

                    }
                }, mYear, mMonth, mDay);
        datePickerDialog.show();

    }

    @Override
    public void setLocation(Place place) {
        if(place != null) {
            latLng = place.getLatLng();
            if (latLng == null) {
                ThreadUtil.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.makeShortToast(Util.getString(R.string.create_event_location_fetching_error_message));
                    }
                });
                return;
            }
            CharSequence loc_name = place.getName();
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    location.setText(loc_name);
                }
            });
        }
    }

    public void setEnableEventCreatedCallback(boolean enableEventCreatedCallback) {
        this.enableEventCreatedCallback = enableEventCreatedCallback;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    /**
     * Marks the originating notification deleted by setting its status through a background
     * ModelUpdaterTask. It does nothing unless the callback flag is on and an id was given, and
     * createEventAPI calls it only after a successful post.
     */
    public void updateNotificationStatus(){
        if(enableEventCreatedCallback && notificationId != null) {
            RequestParams requestParams=new RequestParams();

            requestParams.put("status",States.status.deleted.value());

            Notification notification = Notification.searchById(notificationId);

            new ModelUpdaterTask(notification,requestParams).executeBackground();
        }
    }

    /**
     * Hook whose result is sent as event_type in the create request.
     */
    protected String getEventType() {
        return "public";
    }
}
