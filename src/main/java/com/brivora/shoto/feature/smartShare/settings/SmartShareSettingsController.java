/*
 * Drives the bottom-sheet panel of the app's own share options, keeping a map from each
 * SmartShareSettings to an on/off flag in step with public, quality and story toggles and a timer.
 * reloadShareSettings, called from showDialog, stores the map, sets every toggle to its stored
 * value silently, and runs updateData. Toggle, timer and Done events each call updateData, which
 * rewrites the map in place and passes it to the data listener. Done then reports the map and the
 * save toggle's state to the action listener and collapses the sheet.
 */
package com.brivora.shoto.feature.smartShare.settings;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.feature.smartShare.model.AppShareSettings;
import com.brivora.shoto.feature.smartShare.model.SmartShareSettings;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.views.MultilineToggle;
import com.brivora.shoto.views.SingleCheckableLinearLayout;
import com.brivora.shoto.views.SmartShareSaveView;
import com.brivora.shoto.views.TimerView;

import java.util.HashMap;
import java.util.Map;

public class SmartShareSettingsController extends SettingsController {
    /**
     * Mutated in place by updateData and handed as the same instance to both listeners.
     */
    private HashMap<SmartShareSettings, Boolean> shareSettings;
    private SmartShareSaveView checkSave;
    private TimerView timeView;
    private MultilineToggle mvPublic;
    private MultilineToggle mvQuality;
    private MultilineToggle mvStory;
    private SingleCheckableLinearLayout layout;
    private Util.Consumer1<HashMap<SmartShareSettings, Boolean>> listener;
    private View tvDone;
    /**
     * Set only by toggleCheckSave.
     */
    private boolean enableCheckSave = false;

    public SmartShareSettingsController(CoordinatorLayout layout, boolean disableAlbumSmartShare) {
        super(layout, false, disableAlbumSmartShare);
    }

    public void setDataListener(Util.Consumer1<HashMap<SmartShareSettings, Boolean>> listener) {
        this.listener = listener;
    }

    @Override
    protected void initViews(View layout) {
        checkSave = layout.findViewById(R.id.checkSave);
        timeView = layout.findViewById(R.id.timeView);
        mvPublic = layout.findViewById(R.id.mvPublic);
        mvQuality = layout.findViewById(R.id.mvQuality);
        mvStory = layout.findViewById(R.id.mvStory);
        this.layout = layout.findViewById(R.id.groupListener);
        this.tvDone = layout.findViewById(R.id.tvDone);
        // Until this runs, none of this class's handlers are on the toggles, timer or Done button,
        // so for the first 3000 ms taps do not update the map or report Done.
        ThreadUtil.postToUiThreadDelayed(this::setClicks, 3000); // Attach listeners after a delay.

        // Hiding the public option and the save toggle does not keep updateData or
        // notifyDoneClicked from reading them.
        if (disableAlbumSmartShare) {
            mvPublic.setVisibility(View.GONE);
            checkSave.setVisibility(View.GONE);
        }
    }

    private void setClicks() {
        // Here no branch changes other toggles: updateData runs first, and the branch only sends
        // an analytics event.
        layout.setSingleSwitchListener(new SingleCheckableLinearLayout.SingleSwitchListener() {
            @Override
            public void onChecked(MultilineToggle view) {
                updateData();

                switch (view.getId()) {
                    case R.id.mvPublic:
                        AnalyticsLib.track("SS_ShotoPublicSettingTapped", new EventProperties("Trigger", "Shoto Settings"));
                        break;
                    case R.id.mvQuality:
                        AnalyticsLib.track("SS_HighResolutionSettingTapped", new EventProperties("Trigger", "Shoto Settings"));
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void nonChecked() {
                updateData();
            }
        });

        // Checking story enables the timer and opens its picker; unchecking disables the timer,
        // while the stored time stays on the key.
        mvStory.setCheckedChangeListener((view, checked) -> {
            timeView.setEnabled(checked);

            if (checked) {
                AnalyticsLib.track("SS_StorySettingTapped", new EventProperties("Trigger", "Shoto Settings"));
                timeView.showTimePicker();
            }
        });

        timeView.setEnabled(mvStory.isChecked());
        // The map is updated before the event, and the duration is reported as time / 60; for
        // example, a time of 1800 gives 30.
        timeView.setOnTimePickListener(time -> {
            updateData();

            EventProperties properties = new EventProperties();
            properties.put("Trigger", "Shoto Settings");
            properties.put("Duration (mins)", time / 60);
            AnalyticsLib.track("SS_StorySettingTimerApplied", properties);
        });

        tvDone.setOnClickListener(view -> {
            updateData();
            notifyDoneClicked();
            hideDialog();
        });
    }

    /**
     * Each value comes straight from its own toggle, and types absent from the map are skipped;
     * the timer's time is written to the STORY key whether or not story is checked.
     */
    private void updateData() {
        for (Map.Entry<SmartShareSettings, Boolean> entry : shareSettings.entrySet()) {
            switch (entry.getKey().getType()) {
                case PUBLIC_OPTIONS:
                    entry.setValue(mvPublic.isChecked());
                    break;
                case STORY_OPTIONS:
                    entry.setValue(mvStory.isChecked());

                    entry.getKey().setValue(timeView.getTime());
                    break;
                case QUALITY_OPTIONS:
                    entry.setValue(mvQuality.isChecked());
                    break;
            }
        }
        if (listener != null) {
            listener.apply(shareSettings);
        }
    }

    @Override
    public void setPrimaryDataViews(boolean suppressEvents) {
        // Unlike the app controller, a null map leaves the save toggle alone and is only replaced
        // with the defaults.
        if (shareSettings == null) {
            shareSettings = SmartShareSettings.getDefault();
        }
        for (Map.Entry<SmartShareSettings, Boolean> entry : shareSettings.entrySet()) {
            SmartShareSettings key = entry.getKey();
            Boolean value = entry.getValue();

            // Each toggle is set to its stored value, true or false, so nothing stale is left
            // after a reload, and the timer is enabled only together with story.
            switch (key.getType()) {
                case PUBLIC_OPTIONS:
                    if (suppressEvents) {
                        mvPublic.setCheckedSilent((boolean) value);
                    } else {
                        mvPublic.setChecked((boolean) value);
                    }
                    break;
                case STORY_OPTIONS:
                    if (suppressEvents) {
                        mvStory.setCheckedSilent((boolean) value);
                    } else {
                        mvStory.setChecked((boolean) value);
                    }

                    timeView.setEnabled((boolean) value);
                    timeView.setTime(key.getValue());
                    break;
                case QUALITY_OPTIONS:
                    if (suppressEvents) {
                        mvQuality.setCheckedSilent((boolean) value);
                    } else {
                        mvQuality.setChecked((boolean) value);
                    }
                    break;
            }
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.view_share_smart_settings;
    }

    @Override
    protected void reloadShareSettings(HashMap<SmartShareSettings, Boolean> shotoShareSettings, HashMap<AppShareSettings, Boolean> appShareSettings) {
        // A null map is replaced by defaults in setPrimaryDataViews; updateData then publishes the
        // values read back from the toggles.
        shareSettings = shotoShareSettings;
        setPrimaryDataViews(true);
        updateData();
    }

    @Override
    protected void notifyDoneClicked() {
        if (actionListener != null) {
            // Passes the map as last written by updateData, which the Done handler runs first.
            actionListener.onShotoShareDoneClicked(shareSettings, checkSave.isChecked());
        }
    }

    /**
     * Takes effect on the next setPrimaryDataViews; showDialog replaces it with the map it is
     * given.
     */
    public void setShareSettings(HashMap<SmartShareSettings, Boolean> shareSettings) {
        this.shareSettings = shareSettings;
    }

    /**
     * The only place in this class that changes checkSave. Its state is what notifyDoneClicked
     * reports as saveChecked.
     */
    public void toggleCheckSave(boolean check) {
        enableCheckSave = check;
        checkSave.setChecked(enableCheckSave);
    }
}
