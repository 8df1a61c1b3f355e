/*
 * Drives a bottom-sheet panel of share options for external apps, keeping a map from each
 * AppShareSettings to an on/off flag in step with a set of toggles and a timer. showDialog in the
 * base class calls reloadShareSettings, which stores the map, checks the matching toggles
 * silently, clears any still checked for options now off, and then runs updateData. Toggle, timer
 * and Done events each call updateData, which rewrites every map value from the toggles in place
 * and hands the same map to the data listener. Done also passes the map and the save toggle's
 * state to the action listener, then collapses the sheet.
 */
package com.brivora.shoto.feature.smartShare.settings;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.feature.smartShare.model.AppShareSettings;
import com.brivora.shoto.feature.smartShare.model.AppShareType;
import com.brivora.shoto.feature.smartShare.model.SmartShareSettings;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.views.MultilineToggle;
import com.brivora.shoto.views.SingleCheckableLinearLayout;
import com.brivora.shoto.views.SmartShareSaveView;
import com.brivora.shoto.views.TimerView;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AppShareSettingsController extends SettingsController {

    /**
     * Mutated in place by updateData, and the same instance is passed to both listeners, so a
     * listener that keeps it sees later edits.
     */
    private HashMap<AppShareSettings, Boolean> shareSettings;
    private SmartShareSaveView checkSave;
    private TimerView timeView;
    private MultilineToggle mvQuality;
    private MultilineToggle mvPublic;
    private MultilineToggle mvExpiryLink;
    private MultilineToggle mvRaw;
    private SingleCheckableLinearLayout layout;
    private LinearLayout timerGroup;
    private View tvDone;
    private Util.Consumer1<HashMap<AppShareSettings, Boolean>> listener;
    private FrameLayout viewSmartAppSettings;

    /**
     * Passes false for draggable, so the base class attaches a LockedBottomSheetBehavior rather
     * than a plain BottomSheetBehavior.
     */
    public AppShareSettingsController(CoordinatorLayout layout, boolean disableAlbumSmartShare) {
        super(layout, false, disableAlbumSmartShare);
    }

    public void setDataListener(Util.Consumer1<HashMap<AppShareSettings, Boolean>> listener) {
        this.listener = listener;
    }

    @Override
    protected void initViews(View layout) {
        super.initViews(layout);
        checkSave = layout.findViewById(R.id.checkSave);
        timeView = layout.findViewById(R.id.timeView);
        mvQuality = layout.findViewById(R.id.mvQuality);
        mvPublic = layout.findViewById(R.id.mvPublic);
        mvExpiryLink = layout.findViewById(R.id.mvExpiryLink);
        mvRaw = layout.findViewById(R.id.mvRaw);
        this.layout = layout.findViewById(R.id.groupListener);
        timerGroup = layout.findViewById(R.id.timerGroup);
        viewSmartAppSettings = layout.findViewById(R.id.viewSmartAppSettings);
        this.tvDone = layout.findViewById(R.id.tvDone);
        // Toggle, timer and Done listeners are attached here. updateData needs shareSettings to be
        // set before any of these listeners fire.
        setClicks();

        // With album smart share disabled, the public option and the save toggle are hidden, but
        // updateData and notifyDoneClicked still read their checked state.
        if(disableAlbumSmartShare){
            mvPublic.setVisibility(View.GONE);
            checkSave.setVisibility(View.GONE);
        }
    }

    private void setClicks() {
        // The group reports either which toggle was checked or that none is; each branch adjusts
        // the other toggles and the timer row, and both paths end in updateData so the map matches
        // the toggles.
        layout.setSingleSwitchListener(new SingleCheckableLinearLayout.SingleSwitchListener() {
            @Override
            public void onChecked(MultilineToggle view) {
                switch (view.getId()) {
                    case R.id.mvPublic:
                        // Public excludes quality and raw but keeps the expiry toggle, since a
                        // timed link is shown as public plus expiry; the timer row is expanded.
                        mvQuality.setChecked(false);
                        mvRaw.setChecked(false);
                        Util.expand(timerGroup);

                        AnalyticsLib.track("SS_PublicLinkSettingTapped",
                                new EventProperties("Trigger", "External App Settings"));
                        break;
                    case R.id.mvQuality:
                        // Quality excludes every other option, expiry included, and collapses the
                        // timer row.
                        mvExpiryLink.setChecked(false);
                        mvRaw.setChecked(false);
                        mvPublic.setChecked(false);
                        Util.collapse(timerGroup);

                        AnalyticsLib.track("SS_HighResolutionLinkSettingTapped",
                                new EventProperties("Trigger", "External App Settings"));
                        break;
                    case R.id.mvRaw:
                        AnalyticsLib.track("SS_RawShareSetting",
                                new EventProperties("Trigger", "External App Settings"));

                        break;
                    case R.id.mvStory:
                        Util.expand(timerGroup);
                        break;
                }

                updateData();
            }

            @Override
            public void nonChecked() {
                // With nothing checked, expiry is cleared and the timer row is hidden at once
                // rather than animated; updateData then marks LINK as on.
                mvExpiryLink.setChecked(false);
                timerGroup.setVisibility(View.GONE);

                updateData();
            }
        });

        // Checking expiry enables the timer and opens its picker; the map is not rewritten here
        // but when a time is picked or the group reports a change.
        mvExpiryLink.setCheckedChangeListener((view, checked) -> {
            timeView.setEnabled(checked);

            if (checked) {
                timeView.showTimePicker();
                AnalyticsLib.track("SS_TimedLinkSettingTapped", new EventProperties("Trigger", "External App Settings"));
            }
        });
        // Starts the timer's enabled state in line with the expiry toggle before either listener
        // has fired.
        timeView.setEnabled(mvExpiryLink.isChecked());
        // updateData writes the picked time into the TIMED key; the duration goes to analytics
        // unchanged, whereas the other controller divides it by 60.
        timeView.setOnTimePickListener(time -> {
            updateData();

            EventProperties properties = new EventProperties();
            properties.put("Trigger", "External App Settings");
            properties.put("Duration (mins)", time);
            AnalyticsLib.track("SS_PublicLinkSettingTimerApplied", properties);
        });

        // updateData must run before notifyDoneClicked so the action listener receives the current
        // values.
        tvDone.setOnClickListener(view -> {
            updateData();
            notifyDoneClicked();
            // hideDialog also cancels an expansion still pending from showDialog.
            hideDialog();
        });
    }

    /**
     * Values are recomputed from the toggles for whichever keys the map holds; a type missing from
     * the map is simply not written. LINK is derived: it is true only when public, quality and raw
     * are all off, e.g. public on gives PUBLIC=true and LINK=false.
     */
    private void updateData() {
        for (Map.Entry<AppShareSettings, Boolean> entry : shareSettings.entrySet()) {

            switch (entry.getKey().getType()) {
                case PUBLIC:
                    entry.setValue(mvPublic.isChecked());
                    break;
                case QUALITY:
                    entry.setValue(mvQuality.isChecked());
                    break;
                case LINK:
                    entry.setValue(!mvPublic.isChecked() && !mvQuality.isChecked() && !mvRaw.isChecked());
                    break;
                case TIMED:
                    entry.setValue(mvExpiryLink.isChecked());

                    // The timer's time is stored on the TIMED key even while expiry is off.
                    entry.getKey().setValue(timeView.getTime());
                    break;
                case RAW:
                    entry.setValue(mvRaw.isChecked());
                    break;
            }
        }
        if (listener != null) {
            listener.apply(shareSettings);
        }
    }

    @Override
    public void setPrimaryDataViews(boolean silent) {
        // The save toggle shows whether a map was supplied: a null map leaves it unchecked and is
        // replaced with the defaults.
        checkSave.setChecked(shareSettings != null);
        if (shareSettings == null) {
            shareSettings = AppShareSettings.getDefault();
        }
        for (Map.Entry<AppShareSettings, Boolean> entry : shareSettings.entrySet()) {
            AppShareSettings key = entry.getKey();
            Boolean value = entry.getValue();


            // Only entries set to true touch the views; false entries leave toggles as they were,
            // which reloadShareSettings corrects afterwards.
            if (value) {
                // A true LINK entry has no case here and changes nothing.
                switch (key.getType()) {
                    case PUBLIC:
                        // PUBLIC expands the timer row and unchecks expiry, since only a true
                        // TIMED entry restores expiry.
                        Util.expand(timerGroup);
                        if (silent) {
                            mvPublic.setCheckedSilent(true);
                            mvExpiryLink.setCheckedSilent(false);
                        } else {
                            mvPublic.setChecked(true);
                            mvExpiryLink.setChecked(false);
                        }
                        continue;
                    case QUALITY:
                        Util.collapse(timerGroup);
                        if (silent) {
                            mvQuality.setCheckedSilent(true);
                            mvExpiryLink.setCheckedSilent(false);
                        } else {
                            mvQuality.setChecked(true);
                            mvExpiryLink.setChecked(false);
                        }
                        continue;
                    // TIMED checks both public and expiry, enables the timer with the stored time,
                    // and returns, so entries later in the map's iteration order are not applied.
                    case TIMED:
                        Util.expand(timerGroup);
                        if (silent) {
                            mvPublic.setCheckedSilent(true);
                            mvExpiryLink.setCheckedSilent(true);
                        } else {
                            mvPublic.setChecked(true);
                            mvExpiryLink.setChecked(true);
                        }

                        timeView.setEnabled(true);
                        timeView.setTime(key.getValue());
                        return;
                    case RAW:
                        Util.collapse(timerGroup);
                        if (silent) {
                            mvRaw.setCheckedSilent(true);
                            mvExpiryLink.setCheckedSilent(false);
                        } else {
                            mvRaw.setChecked(true);
                            mvExpiryLink.setChecked(false);
                        }
                        timeView.setEnabled(false);
                        break;
                }
            }
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.view_share_app_settings;
    }

    /**
     * Called by showDialog before the sheet expands; setPrimaryDataViews(true) uses the Silent
     * toggle setters, then stale toggles are cleared and updateData notifies the data listener.
     */
    @Override
    protected void reloadShareSettings(HashMap<SmartShareSettings, Boolean> shotoShareSettings, HashMap<AppShareSettings, Boolean> appShareSettings) {
        shareSettings = appShareSettings;
        setPrimaryDataViews(true);
        // setPrimaryDataViews only checks toggles, so one still checked for an option now off is
        // cleared here.
        Set<AppShareType> on = EnumSet.noneOf(AppShareType.class);
        for (Map.Entry<AppShareSettings, Boolean> entry : shareSettings.entrySet()) {
            if (entry.getValue()) {
                on.add(entry.getKey().getType());
            }
        }
        // Public stays checked for TIMED too, because setPrimaryDataViews checks it for both
        // types.
        if (mvPublic.isChecked() && !on.contains(AppShareType.PUBLIC) && !on.contains(AppShareType.TIMED)) {
            mvPublic.setCheckedSilent(false);
        }
        if (mvQuality.isChecked() && !on.contains(AppShareType.QUALITY)) {
            mvQuality.setCheckedSilent(false);
        }
        if (mvRaw.isChecked() && !on.contains(AppShareType.RAW)) {
            mvRaw.setCheckedSilent(false);
        }
        if (mvExpiryLink.isChecked() && !on.contains(AppShareType.TIMED)) {
            mvExpiryLink.setCheckedSilent(false);
        }
        // Recomputes every value from the final toggles, so for example a map with all values
        // false ends with LINK true.
        updateData();
    }

    @Override
    protected void notifyDoneClicked() {
        // Sends the map as last written by updateData, which the Done handler runs first, together
        // with the save toggle's state.
        if (actionListener != null) {
            actionListener.onAppShareDoneClicked(shareSettings, checkSave.isChecked());
        }
    }

    /**
     * Stored without touching the views; it takes effect on the next setPrimaryDataViews, and
     * showDialog replaces it through reloadShareSettings.
     */
    public void setShareSettings(HashMap<AppShareSettings, Boolean> shareSettings) {
        this.shareSettings = shareSettings;
    }
}
