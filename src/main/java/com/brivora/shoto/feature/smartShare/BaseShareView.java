/*
 * Base FrameLayout for share views that manages advanced share settings: which option type
 * (public, story or quality) is switched on in a settings map, and the timer chosen for story
 * sharing. updateData reads the type checked in a TagView, marks only that type's entries true in
 * the map and, for a story selection outside a cancel, opens showTimePicker. The picker prefills
 * from getTime, writes the chosen duration into story entries and logs an analytics event, while
 * cancelling it deselects the tags and reruns updateData with cancelFlow set. isAdvShareDisabled
 * gates all of this, through a forced flag or through the dialog type being in the excluded list.
 * The remaining hooks have empty bodies in this class.
 */
package com.brivora.shoto.feature.smartShare;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.feature.smartShare.model.SmartShareSettings;
import com.brivora.shoto.feature.smartShare.model.SmartShareType;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;
import com.brivora.shoto.views.dialogs.timePicker.TimePickerDialog;
import com.brivora.shoto.views.tag.TagView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class BaseShareView extends FrameLayout {


    /**
     * Filled by initVars from every constructor; isAdvShareDisabled checks smartShareDialogType
     * against it.
     */
    protected List<Integer> excludeAdvanceShareTypes = new ArrayList<>();

    /**
     * Set through setDisableDisappearingShare; not read anywhere in this class.
     */
    protected boolean disableDisappearingShare;

    /**
     * Source for getTime, which parses it into milliseconds to prefill the time picker.
     */
    protected String timeText = Util.getString(R.string.default_timer);

    /**
     * Compared with excludeAdvanceShareTypes in isAdvShareDisabled; being protected, a subclass
     * can change it.
     */
    protected int smartShareDialogType = 2;

    /**
     * When true, isAdvShareDisabled returns true whatever the dialog type.
     */
    boolean forceDisableAdvShare = false;


    public BaseShareView(Context context) {
        super(context);
        // Each constructor calls initVars, so the excluded list is filled whether the view is
        // built from code or inflated from XML.
        initVars();
    }

    public BaseShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVars();
    }

    public BaseShareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initVars();
    }

    // Dialog types for which advanced share options are not offered
    private void initVars() {
        this.excludeAdvanceShareTypes.add(PhotosShareDialog.TYPE_SMART_EVENT_INVITE);
        this.excludeAdvanceShareTypes.add(PhotosShareDialog.TYPE_INVITED_ALBUM);
        this.excludeAdvanceShareTypes.add(PhotosShareDialog.TYPE_SMART_INVITE);
    }

    void refreshData() {

    }

    void handleFilledResult(String newText) {

    }

    void showAddToContact(String number) {

    }

    void showNoResultsFound(String filterText) {

    }

    protected void setTagItem(SmartShareType type, boolean isSelected) {

    }



    protected void showTimePicker(TagView<SmartShareType> tagView, HashMap<SmartShareSettings, Boolean> mSettingsMap) {
        long time = getTime();

        // Splits the duration into whole days, then the hours left over, then the minutes left
        // over. For example, 90,000,000 ms gives d = 1 (86,400,000 ms), h = 1 (3,600,000 ms) and m
        // = 0.
        int d = (int) TimeUnit.MILLISECONDS.toDays(time);
        int h = (int) TimeUnit.MILLISECONDS.toHours(time - TimeUnit.DAYS.toMillis(d));
        int m = (int) TimeUnit.MILLISECONDS.toMinutes(time - TimeUnit.DAYS.toMillis(d) - TimeUnit.HOURS.toMillis(h));

        TimePickerDialog timePickerDialog = new TimePickerDialog(
                getContext(), (timePicker, days, hours, minutes) -> {
            // The picked days, hours and minutes are turned into text and parsed back to
            // milliseconds.
            String formattedTimeText = TimeUtil.formatTime(minutes, days, hours);

            long inputDuration = TimeUtil.parseDuration(formattedTimeText);


            // Only STORY_OPTIONS entries receive the new duration as their value; their Boolean
            // flags in the map are left unchanged.
            for (Map.Entry<SmartShareSettings, Boolean> entry : mSettingsMap.entrySet()) {
                if (entry.getKey().getType() == SmartShareType.STORY_OPTIONS) {
                    entry.getKey().setValue(TimeUtil.parseDuration(formattedTimeText));
                }
            }
            // Milliseconds become minutes. A non-positive parse falls back to 1,440, one day in
            // minutes. For example, 7,200,000 ms logs 120.
            long duration = inputDuration > 0 ? TimeUnit.MILLISECONDS.toMinutes(inputDuration) : 60 * 24;

            EventProperties eventProperties = new EventProperties();
            eventProperties.put("Trigger", "Share dialog");
            eventProperties.put("Duration (mins)", duration);

            AnalyticsLib.track("SS_StorySettingTimerApplied", eventProperties);

        }, d, h, m);

        // Touching outside the dialog cancels it, which runs the cancel listener below.
        timePickerDialog.setCanceledOnTouchOutside(true);
        timePickerDialog.setOnCancelListener(di -> {
            tagView.deselectAll();
            // cancelFlow true keeps a STORY_OPTIONS match in updateData from opening this picker
            // again.
            updateData(tagView, mSettingsMap, true);
        });

        timePickerDialog.show();
    }

    protected long getTime() {

        return TimeUtil.parseDuration(timeText);
    }


    /**
     * Leaves the map untouched when tagView is null or advanced sharing is disabled.
     */
    protected void updateData(TagView<SmartShareType> tagView, HashMap<SmartShareSettings, Boolean> mSettingsMap, boolean cancelFlow) {
        if (tagView == null) return;

        if (!isAdvShareDisabled()) {
            SmartShareType selectedType = tagView.getChecked();
            for (Map.Entry<SmartShareSettings, Boolean> entry : mSettingsMap.entrySet()) {
                // Every entry is reset before the type check, so with nothing checked the whole
                // map ends false, and otherwise only entries of the checked type can end true.
                entry.setValue(false);

                if (selectedType == null) {
                    continue;
                }

                if (entry.getKey().getType() == selectedType) {


                    // Only the three listed types are switched on; an entry whose type matches but
                    // is not listed stays false. A story match also opens the time picker unless
                    // this call comes from the cancel path.
                    switch (entry.getKey().getType()) {
                        case PUBLIC_OPTIONS:
                            entry.setValue(true);
                            break;
                        case STORY_OPTIONS:
                            entry.setValue(true);
                            if (!cancelFlow) {
                                showTimePicker(tagView, mSettingsMap);
                            }
                            break;
                        case QUALITY_OPTIONS:
                            entry.setValue(true);
                            break;
                    }

                }
            }
        }
    }

    public void updateSettingsForInvitedAlbum(List<AlbumInterface> albums) {
        //do nothing

    }

    public void setDisableDisappearingShare(boolean disable) {
        this.disableDisappearingShare = disable;

    }

    public boolean isAdvShareDisabled() {
        // smartShareDialogType is autoboxed to Integer, so contains compares by value against the
        // excluded types.
        return forceDisableAdvShare || excludeAdvanceShareTypes.contains(smartShareDialogType);
    }

    public void setDisableAdvShare(boolean disable) {
        this.forceDisableAdvShare = disable;
    }


}
