/*
 * Lets the signed-in user edit their name, email, home location, date of birth, gender and avatar.
 * onCreate fills the form from cached preferences at once, then fetches the user record in the
 * background, writes it to preferences and refreshes the fields from there. Save checks the email,
 * starts a background PUT and closes the screen without waiting for the result. Event-bus
 * handlers, registered from onCreate to onDestroy, update the form when the location, name,
 * avatar, upload state or picked date changes. The dob, gender, name and email fields are shared
 * by the UI thread, the date event and both background tasks.
 */
package com.brivora.shoto;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.HomeLocationUpdatedEvent;
import com.brivora.shoto.lib.eventbus.events.UnsharedEvent;
import com.brivora.shoto.lib.eventbus.events.UserAvatarChangeInitiateEvent;
import com.brivora.shoto.lib.eventbus.events.UserAvatarChangedEvent;
import com.brivora.shoto.lib.eventbus.events.UserNameChangedEvent;
import com.brivora.shoto.lib.eventbus.events.profile.DobSelectedEvent;
import com.brivora.shoto.lib.eventbus.events.profile.ProfileUploadEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.threads.workers.PhotoCreatorWorker;
import com.brivora.shoto.views.ProfilePickerView;
import com.brivora.shoto.views.actionBars.BaseToolbar;
import com.brivora.shoto.views.dialogFragments.DatePickerFragment;
import com.brivora.shoto.views.dialogs.contextual.ProfilePickerDialog;
import com.brivora.shoto.views.dialogs.location.HomeLocationPickerDialog;
import com.brivora.shoto.views.images.BaseAppCompatImageView;
import com.brivora.shoto.views.images.ProfileAvatarIconView;
import com.brivora.shoto.views.textViews.BaseEditText;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends AbstractAppCompatActivity {


    /**
     * Codes held in the gender field; updateGender colours the two labels from them, and only MALE
     * and FEMALE are ever sent to the server.
     */
    public static final int MALE = 0;
    public static final int FEMALE = 1;
    public static final int DEFAULT = 2;

    /**
     * Compared with ProfileUploadEvent.getUploadState(): only UPLOADING starts the avatar spinner,
     * and any other value stops it.
     */
    public static final int UPLOADING = 0;
    public static final int NOT_UPLOADING = 1;

    /**
     * Male, Female, Default
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Gender {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ProfileUploadStatus {
    }

    /**
     * Static, so one value is shared by every instance; it starts as NOT_UPLOADING (1).
     */
    public static @ProfileUploadStatus
    int PROFILE_UPLOAD_STATUS = 1;

    BaseToolbar toolbar;
    BaseEditText etName;
    BaseEditText etEmail;
    BaseTextView etLocation;
    BaseTextView tvMale;
    BaseTextView tvFemale;
    /**
     * Starts empty, so a save without a picked date leaves dob out of the payload; a picked date
     * is stored as dd/MM/yyyy.
     */
    String dob = "";
    BaseTextView tvDob;
    FrameLayout fmCamera;
    ProfileAvatarIconView profileAvatarIconView;
    BaseAppCompatImageView imageCamera;
    BaseAppCompatImageView editCamera;
    BaseTextView btnSave;
    /**
     * Set by the fetch task from the server and again by Save from the trimmed field text, just
     * before the upload reads them.
     */
    String name;
    String email;
    String TAG = getClass().getSimpleName();
    boolean sharingIsVisible = false;
    /**
     * Stays DEFAULT until the server or a label tap sets it; with DEFAULT the upload sends no
     * gender key.
     */
    int gender = DEFAULT;
    AssetInterface assetInterface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        initViews();
        updateGender(DEFAULT);
        getData();
        setData();
        setListener();
        EventBus.getDefault().register(this);
    }

    private void initViews() {
        etName = (BaseEditText) findViewById(R.id.et_name);
        etEmail = (BaseEditText) findViewById(R.id.et_email);
        etLocation = (BaseTextView) findViewById(R.id.et_location);
        tvDob = (BaseTextView) findViewById(R.id.tv_dob);
        tvMale = (BaseTextView) findViewById(R.id.tv_male);
        tvFemale = (BaseTextView) findViewById(R.id.tv_female);
        fmCamera = (FrameLayout) findViewById(R.id.fm_camera);
        imageCamera = (BaseAppCompatImageView) findViewById(R.id.image_camera);
        editCamera = (BaseAppCompatImageView) findViewById(R.id.edit_camera);
        profileAvatarIconView = (ProfileAvatarIconView) findViewById(R.id.avatarIcon);
        toolbar = (BaseToolbar) findViewById(R.id.toolbar);
        btnSave = (BaseTextView) findViewById(R.id.btn_save);
    }

    /**
     * Loads the user record from SyncAPI.getUserUrlV2(""). On success it copies name, email, dob
     * and gender into the fields and preferences, mapping "m" to MALE, "f" to FEMALE and anything
     * else to DEFAULT. onPostExecute then refills the form from preferences, so a failed request
     * leaves the cached values on screen.
     */
    private void getData() {

        new VoidTask() {
            @Override
            protected Void doInBackground(Void... voids) {

                final SyncAPI api = SyncAPI.getInstance();
                final String url = SyncAPI.getUserUrlV2("");
                final String r = api.get(new Request(url));
                if (api.getSuccess()) {

                    try {

                        final JSONObject data = new JSONObject(r);
                        name = JsonUtil.safeJsonString(data, "name");
                        email = JsonUtil.safeJsonString(data, "email");
                        dob = JsonUtil.safeJsonString(data, "dob");
                        // This local string shadows the int field, which is why the branches below
                        // qualify the field with EditProfileActivity.this.
                        final String gender = JsonUtil.safeJsonString(data, "gender");

                        if (gender.equals("m")) {

                            EditProfileActivity.this.gender = MALE;

                        } else if (gender.equals("f")) {

                            EditProfileActivity.this.gender = FEMALE;

                        } else {

                            EditProfileActivity.this.gender = DEFAULT;
                        }

                        PreferencesUtil.updateNameForce(name);
                        PreferencesUtil.updateEmailOnly(email);
                        PreferencesUtil.setDob(dob);
                        // The raw server string is stored here, not the int code.
                        PreferencesUtil.setGender(gender);

                    } catch (JSONException e) {

                        ExceptionHandler.sendException(e);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // These read back from preferences, not from the fields set above.
                setValidName();
                setValidDob();
                setValidEmail();
                // If the request failed, the field still holds its earlier value, so the current
                // choice is simply repainted.
                updateGender(gender);
            }
        }.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    /**
     * Fills the form synchronously from cached preferences so it is populated before the fetch
     * returns. When a name is already known, the keyboard stays hidden and the name field gives up
     * focus, with the cursor placed after the last character.
     */
    private void setData() {

        final String name = PreferencesUtil.getName();
        if (name.length() > 0) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams
                    .SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            etName.clearFocus();
        }
        etName.setText(name);
        etName.setSelection(name.length());
        setHome();
        setValidEmail();
        setAvatar();
        setValidDob();
        // The toolbar becomes the action bar with an empty title, and the layout's own views carry
        // the heading.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

    }

    private void setListener() {

        toolbar.setNavigationOnClickListener(view -> {

            onBackPressed();

        });
        etLocation.setOnClickListener(view -> {

            new HomeLocationPickerDialog(this).slideUp();

        });
        // Checks the shared ProfilePickerView.IS_UPLOADING flag and shows a toast instead of the
        // picker while an avatar upload runs; the event handlers below clear that flag.
        fmCamera.setOnClickListener(view -> {

            if (ProfilePickerView.IS_UPLOADING.get()) {

                Toast.makeText(EditProfileActivity.this, Util.getString(R.string
                        .profile_picture_is_uploading), Toast.LENGTH_SHORT)
                        .show();
            } else {
                new ProfilePickerDialog(this).slideUp();
            }
        });

        profileAvatarIconView.setOnClickListener(view -> {

            openProfileInSingleImage();

        });

        // Both values are trimmed. An empty email is accepted, while a non-empty one must pass
        // Util.isValidEmail, or a toast appears and the screen stays open.
        btnSave.setOnClickListener(view -> {

            email = etEmail.getText().toString().trim();
            name = etName.getText().toString().trim();
            if (!email.isEmpty()) {
                if (!Util.isValidEmail(email)) {
                    Toast.makeText(this, Util.getString(R.string.invalid_email), Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
            }

            // finish() runs straight after the task starts, so the result is never shown here; the
            // task keeps reading this activity's fields after it closes.
            uploadProfileInfoToServer();
            finish();
        });

        tvDob.setOnClickListener(view -> {

            new DatePickerFragment().show(getSupportFragmentManager(), "datePicker");

        });
        tvMale.setOnClickListener(view -> {

            updateGender(MALE);
            AnalyticsLib.track("genderenter");

        });

        tvFemale.setOnClickListener(view -> {

            updateGender(FEMALE);
            AnalyticsLib.track("genderenter");
        });

        // Unlike fmCamera, this opens the picker without checking the uploading flag.
        editCamera.setOnClickListener(view -> {

            new ProfilePickerDialog(EditProfileActivity.this).slideUp();
            AnalyticsLib.track("cameratap");
        });

        // afterTextChanged also fires for setText calls made by setData and setValidName, so
        // filling the form in code is tracked too; the email watcher below behaves the same way.
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                AnalyticsLib.track("nameenter");
            }
        });

        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                AnalyticsLib.track("emailenter");
            }
        });
    }

    /**
     * With no stored avatar id, only the placeholder camera image shows. Otherwise the avatar and
     * its edit badge show and the avatar is loaded from the API.
     */
    private void setAvatar() {

        if (PreferencesUtil.getAvatarId().isEmpty()) {

            profileAvatarIconView.setVisibility(View.GONE);
            editCamera.setVisibility(View.GONE);
            imageCamera.setVisibility(View.VISIBLE);

        } else {

            profileAvatarIconView.setVisibility(View.VISIBLE);
            editCamera.setVisibility(View.VISIBLE);
            imageCamera.setVisibility(View.GONE);
            profileAvatarIconView.setAvatarFromApi();

        }

    }

    /**
     * Writes the preference only when the name differs from the stored one, so repeating the same
     * name does nothing.
     */
    private void updateName(String name) {

        final String currentName = PreferencesUtil.getName();

        if (!currentName.equals(name)) {

            PreferencesUtil.updateName(name);
        }
    }

    /**
     * An unchanged email is skipped; a changed but invalid email shows a toast and leaves the
     * stored email as it was.
     */
    private void updateEmail(String email) {

        final String currentEmail = PreferencesUtil.getEmail();

        if (!currentEmail.equals(email)) {

            if (Util.isValidEmail(email)) {

                PreferencesUtil.updateEmail(email);

            } else {

                Toast.makeText(this, Util.getString(R.string.invalid_email), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Shows the city from the stored home-location JSON. With no location or an empty city, the
     * enter-location hint is set; with no location, the existing text is left in place.
     */
    private void setHome() {

        String city = "";
        final JSONObject location = PreferencesUtil.getHomeLocation();

        if (location != null) {

            city = JsonUtil.safeJsonString(location, "city");
            etLocation.setText(city);

        }

        if (city.isEmpty()) {

            String hl = Util.getString(R.string.enter_location);
            etLocation.setHint(hl);

        }
    }

    /**
     * Stores the code, then gives the chosen label the normal text colour and the other the hint
     * colour; DEFAULT greys both. Any other value is stored but repaints nothing.
     */
    private void updateGender(@Gender int gender) {

        this.gender = gender;
        final int textColor = Util.getColor(R.color.light_black_text);
        final int hintColor = Util.getColor(R.color.profile_hint);

        switch (gender) {

            case MALE:

                tvMale.setTextColor(textColor);
                tvFemale.setTextColor(hintColor);
                break;
            case FEMALE:

                tvFemale.setTextColor(textColor);
                tvMale.setTextColor(hintColor);
                break;
            case DEFAULT:

                tvMale.setTextColor(hintColor);
                tvFemale.setTextColor(hintColor);
                break;
        }
    }

    /**
     * Only MALE gives "m"; FEMALE and DEFAULT both give "f", and DEFAULT is never sent.
     */
    public String getGenderText() {

        if (gender == MALE) {

            return "m";

        } else {

            return "f";
        }
    }

    /**
     * Builds the PUT body from the fields: dob only when it is set, gender only when it is not
     * DEFAULT, then name and email. The email sent is the field text as it stands, while on
     * success the trimmed email field is what goes to preferences. A JSONException ends the task
     * before the PUT.
     */
    public void uploadProfileInfoToServer() {

        new VoidTask() {
            @Override
            protected Void doInBackground(Void... voids) {

                final SyncAPI api = SyncAPI.getInstance();
                final String url = SyncAPI.getUserUrlV2("");
                final JSONObject data = new JSONObject();

                try {
                    // A dob that is empty or reads "null" in any letter case is left out of the
                    // payload so that no blank or text is sent as a date.
                    if (!dob.isEmpty() && !dob.equalsIgnoreCase("null")) {

                        data.put("dob", dob);
                    }

                    if (gender != DEFAULT) {
                        data.put("gender", getGenderText());
                    }
                    data.put("name", name);
                    data.put("email", etEmail.getText().toString());

                    api.put(new Request(url), data);
                    if (api.getSuccess()) {
                        PreferencesUtil.updateNameForce(name);
                        PreferencesUtil.updateEmailOnly(email);
                        // The stored dob is overwritten only when there is a value, so an empty
                        // dob keeps the earlier one.
                        if (!dob.isEmpty()) {
                            PreferencesUtil.setDob(dob);
                        }

                    }

                } catch (JSONException e) {
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Posted whether the PUT succeeded or not; listeners compare the id with
                // Constants.user_id() and re-read the name from preferences.
                EventBus.getDefault().post(new UserNameChangedEvent(Constants.user_id()));

            }
        }.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    /**
     * Takes the name from preferences and puts the cursor after its last character.
     */
    private void setValidName() {

        final String name = PreferencesUtil.getName();

        if (name.isEmpty()) {

            etName.setText("");

        } else {

            etName.setText(name);
            etName.setSelection(name.length());
        }
    }

    /**
     * An empty or "null" value, in any letter case, leaves tvDob untouched, so whatever it already
     * shows stays.
     */
    private void setValidDob() {

        final String dob = PreferencesUtil.getDob();

        if (!dob.isEmpty() && !dob.equalsIgnoreCase("null")) {

            tvDob.setText(dob);

        }
    }

    /**
     * Uses the same empty or "null" check as setValidDob, so an absent email never overwrites the
     * field.
     */
    private void setValidEmail() {

        final String email = PreferencesUtil.getEmail();

        if (!email.isEmpty() && !email.equalsIgnoreCase("null")) {

            etEmail.setText(email);
        }
    }

    /**
     * Opens the current avatar in SingleImageActivity. The background step looks the photo up by
     * avatar id and keeps nothing when it is missing, or when it has no name and isUsers() is
     * true. The UI step also skips hidden or deleted assets. It then passes one photo id, an empty
     * video-id array, the current id and the changeAvatarIfPhotoEdited flag, with the asset list
     * handed over through GlobalCache.
     */
    private void openProfileInSingleImage() {

        if (PreferencesUtil.getAvatarId().isEmpty()) {

            return;
        }

        new VoidTask() {
            @Override
            protected Void doInBackground(Void... voids) {

                // Checked again on the worker thread because the avatar id is read anew here and
                // may have been cleared since the check above.
                if (PreferencesUtil.getAvatarId().isEmpty()) {

                    return null;
                }

                final Photo photo = Photo.searchById(PreferencesUtil.getAvatarId());
                // A field rather than a local, so onPostExecute can read what the background step
                // found.
                assetInterface = photo;
                if (photo == null) {

                    return null;
                }

                if (TextUtils.isEmpty(photo.name) && photo.isUsers()) {

                    assetInterface = null;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (assetInterface == null) {

                    return;
                }

                if (assetInterface.hidden()) {

                    return;
                }

                if (assetInterface.deleted()) {

                    return;
                }

                List<AssetInterface> assets = new ArrayList<>();
                assets.add(assetInterface);

                List<String> photoIds = new ArrayList<>();
                List<String> videoIds = new ArrayList<>();
                photoIds.add(PreferencesUtil.getAvatarId());

                Intent singleImageIntent = new Intent(EditProfileActivity.this,
                        SingleImageActivity.class);
                singleImageIntent.putExtra(States.extras.photoIds.value(), photoIds.toArray(new
                        String[photoIds.size()]));
                singleImageIntent.putExtra(States.extras.videoIds.value(), videoIds.toArray(new
                        String[videoIds.size()]));
                singleImageIntent.putExtra("changeAvatarIfPhotoEdited", true);

                singleImageIntent.putExtra(States.extras.currentPhotoId.value(),
                        PreferencesUtil
                                .getAvatarId());
                GlobalCache.getInstance().setSingleImageViewAssets(assets);

                startActivity(singleImageIntent);
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    /**
     * Raises the global stop flag each time the screen comes to the front; the back press and
     * onStop lower it again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        PhotoCreatorWorker.STOP_PHOTO_CREATOR_GLOBALLY.set(true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        PhotoCreatorWorker.STOP_PHOTO_CREATOR_GLOBALLY.set(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PhotoCreatorWorker.STOP_PHOTO_CREATOR_GLOBALLY.set(false);
    }

    public void onEvent(HomeLocationUpdatedEvent event) {

        setHome();
    }

    /**
     * The name view is updated on the UI thread through ThreadUtil, and only for events about the
     * signed-in user.
     */
    public void onEvent(UserNameChangedEvent event) {

        if (event.getUserId().equals(Constants.user_id())) {

            ThreadUtil.postToUiThread(this::setValidName);
        }
    }

    /**
     * Shows the avatar and edit badge, reloads it, and clears the shared uploading flag so a
     * camera tap opens the picker again.
     */
    public void onEvent(UserAvatarChangedEvent event) {

        imageCamera.setVisibility(View.GONE);
        profileAvatarIconView.setVisibility(View.VISIBLE);
        editCamera.setVisibility(View.VISIBLE);
        setAvatar();
        ProfilePickerView.IS_UPLOADING.set(false);
    }

    /**
     * Clears the uploading flag, hides the avatar and stops its spinner; the placeholder camera
     * image is not shown again here.
     */
    public void onEvent(UnsharedEvent event) {

        ProfilePickerView.IS_UPLOADING.set(false);
        profileAvatarIconView.setVisibility(View.GONE);
        profileAvatarIconView.stopLoading();

    }

    /**
     * The view changes are posted to the UI thread before the spinner starts.
     */
    public void onEvent(UserAvatarChangeInitiateEvent event) {

        ThreadUtil.postToUiThread(() -> {

            profileAvatarIconView.setVisibility(View.VISIBLE);
            profileAvatarIconView.startLoading();
        });

    }

    /**
     * Pads the month and day to two digits and builds dd/MM/yyyy; for example year 1990, month 3,
     * day 7 gives "07/03/1990". The month is used as received, with no offset added.
     */
    public void onEvent(DobSelectedEvent event) {

        int year = event.getYear();
        int monthInt = (event.getMonth());
        int dayInt = (event.getDay());

        String month = "";
        String day = "";

        if (monthInt < 10) {

            month = "0" + monthInt;

        } else {

            month = String.valueOf(monthInt);
        }

        if (dayInt < 10) {

            day = "0" + dayInt;

        } else {

            day = String.valueOf(dayInt);
        }
        // Kept only in the field; it reaches preferences after a successful save.
        dob = day + "/" + month + "/" + year;
        tvDob.setText(dob);
        AnalyticsLib.track("dobenter");

    }

    public void onEvent(ProfileUploadEvent event) {

        if (event.getUploadState() == UPLOADING) {

            profileAvatarIconView.startLoading();

        } else {

            profileAvatarIconView.stopLoading();
        }

    }

    /**
     * Matches the register call in onCreate, so a destroyed instance no longer gets events.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

}
