/*
 * Shows a feed card where the user can open the profile picture dialog and edit their display
 * name. The name field is filled from PreferencesUtil when the element is built and again on each
 * UserNameChangedEvent, and it is saved back to preferences when the field loses focus. A layout
 * listener keeps keyboardIsUp current, and each text edit schedules a delayed check that copies
 * that flag into GlobalCache's name-edit mode.
 */
package com.brivora.shoto.views.listElements.profile;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatImageView;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.data.NotificationData;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.UserNameChangedEvent;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.views.dialogs.contextual.ProfilePickerDialog;
import com.brivora.shoto.views.listElements.feed.FeedElement;
import com.brivora.shoto.views.textViews.BaseTextView;

public class ProfileUploadElement extends FeedElement{

    String TAG = getClass().getSimpleName();

    Context mContext;
    AppCompatImageView imageCamera;
    EditText etName;
    BaseTextView tvCamera;

    String name;
    View dividerTop;
    boolean nameEdited = false;

    /**
     * Written by the global layout listener on every layout pass and read by the delayed runnable,
     * so the runnable sees the keyboard state at the moment it runs, not at the keystroke.
     */
    boolean keyboardIsUp = false;

    protected ProfileUploadElement(View itemView) {
        super(itemView);
        setupElements(itemView);
        // Registration lets onEvent(UserNameChangedEvent) refresh the field when the stored name
        // changes.
        EventBus.getDefault().register(this);
    }

    public static ProfileUploadElement init(Context context){
        // Inflated with a null parent, so layout params declared on the layout's root view are not
        // applied.
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_profile_upload_demo, null);
        return new ProfileUploadElement(view);
    }

    @Override
    protected void setupElements(View itemView) {
        mContext = itemView.getContext();
        imageCamera = itemView.findViewById(R.id.image_camera);
        etName = itemView.findViewById(R.id.et_name);
        tvCamera = itemView.findViewById(R.id.tv_camera);
        dividerTop = itemView.findViewById(R.id.divider_top);
        // Hidden until setNotificationData decides whether the top divider should show.
        dividerTop.setVisibility(View.INVISIBLE);
        setupDimensions();
        setClickListeners(itemView);
    }

    @Override
    protected void setClickListeners(View itemView) {

        // The handler runs r on the looper of the thread that builds this element; r mirrors
        // keyboardIsUp into GlobalCache's name-edit flag.
        Handler h = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if(keyboardIsUp)
                    GlobalCache.getInstance().setNameInEditMode(true);
                else
                    GlobalCache.getInstance().setNameInEditMode(false);
            }
        };

        itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();

                ProfileUploadElement.this.itemView.getWindowVisibleDisplayFrame(r);

                int screenHeight = ProfileUploadElement.this.itemView.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                // The keyboard counts as up when the hidden strip exceeds 15% of the root height:
                // a 2000 px root with r.bottom at 1200 gives 800 > 300, so true, while a 100 px
                // button bar stays under the limit.
                keyboardIsUp = keypadHeight > screenHeight * 0.15;
            }
        });

        imageCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProfilePickerDialog profileDialog = new ProfilePickerDialog(mContext);
                profileDialog.slideUp();

                AnalyticsLib.track("cardphotoadd");
                AnalyticsLib.track("UpdateProfile_CameraTapped");
            }
        });

        // Filled before the TextWatcher is added below, so this initial text neither sets
        // nameEdited nor schedules r.
        etName.setText(PreferencesUtil.getName());

        etName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    AnalyticsLib.track("nameppcard");
                    AnalyticsLib.track("UpdateProfile_EditTapped");

                    // Losing focus is the only point where the typed name is saved; the analytics
                    // above fire on every focus loss, even with unchanged text.
                    PreferencesUtil.updateName(etName.getText().toString());

                }
            }
        });

        etName.clearFocus();
        // Resets the shared flag so it starts false for this card.
        GlobalCache.getInstance().setNameInEditMode(false);

        etName.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // User has changed the text
                nameEdited = true;
                // Each edit cancels the pending check and restarts the 5 s delay, so r runs once,
                // 5 s after the last change: edits at 0 s, 2 s and 4 s make it run at 9 s.
                h.removeCallbacks(r);
                h.postDelayed(r, 5000);
            }
        });

        tvCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the same dialog as the camera image, but without the analytics events.
                ProfilePickerDialog profileDialog = new ProfilePickerDialog(mContext);
                profileDialog.slideUp();
            }
        });
    }

    @Override
    public void setNotificationData(NotificationData notificationData) {
        this.notificationData = notificationData;
        // The divider starts invisible and becomes visible only when the data does not ask to
        // remove it.
        dividerTop.setVisibility(notificationData.isRemoveTopDivider() ? View.INVISIBLE : View.VISIBLE);
    }

    private void setValidName(){
        String nameString = PreferencesUtil.getName();
        // setText fires the TextWatcher, so a refresh from the event also sets nameEdited and
        // restarts the 5 s check.
        etName.setText(nameString);
    }

    ////////////////
    // LISTENERS
    ////////////////

    public void onEvent(UserNameChangedEvent event){
        setValidName();
    }
}
