/*
 * A feed card whose look and behaviour depend on an int type chosen at creation. Google Drive,
 * Dropbox and backup cards show a switch tied to a stored preference, and the rate-us card shows a
 * text button. Binding runs setNotificationData, which fills the avatar and title, then the text
 * and switch state, then the colour, and finally re-registers the switch listener. Switch changes,
 * card taps and dialog answers go through handleSwitchChange, handleClick, performClick and
 * logoutImportDialog, which read and write the same preferences. Event-bus handlers re-sync the
 * switch when sync or backup state changes elsewhere.
 */
package com.brivora.shoto.views.listElements.feed;

import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.data.NotificationData;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.eventbus.events.AssetBackupStartedEvent;
import com.brivora.shoto.lib.eventbus.events.BackFromWebViewActivity;
import com.brivora.shoto.lib.eventbus.events.DropboxToggleEvent;
import com.brivora.shoto.lib.eventbus.events.FeedItemDismissedEvent;
import com.brivora.shoto.lib.eventbus.events.OnBackupAlertEvent;
import com.brivora.shoto.lib.eventbus.events.OnGoogleDriveActiveEvent;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.views.ManualSwitch;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.concurrent.TimeUnit;

public class DidYouKnowCard extends FeedElement {
    protected DidYouKnowCard(View rootView) {
        super(rootView);
    }

    protected String date;

    protected View topDivider;
    protected BaseTextView action;
    ManualSwitch manualSwitch;

    // Card kind: 9 = Google Drive import, 10 = Dropbox import, 11 = backup, 12 = rate us
    protected int type;


    /**
     * The layout is inflated with no parent, so its XML layout params are dropped and
     * setupDimensions supplies them. type is assigned after the constructor returns, so it must be
     * set before the card is bound.
     */
    public static DidYouKnowCard init(Context context, int type) {
        DidYouKnowCard card = new DidYouKnowCard(LayoutInflater.from(context).inflate(R.layout.list_item_feed_did_you_know_demo, null));
        card.type = type;
        return card;
    }


    @Override
    protected void setupDimensions() {

        // Without a parent, the inflated root has no usable RecyclerView params, so the base
        // class's params are applied explicitly.
        RecyclerView.LayoutParams params = getRootLayoutParams();
        rootView.setLayoutParams(params);
    }

    @Override
    public void setNotificationData(NotificationData data) {
        // The viewed event is sent on every bind, even when resetElement rejects the notification
        // and nothing else is refreshed.
        sendCardViewedEvent(data);
        if (resetElement(data.getNotification())) {
            this.notification = data.getNotification();
            this.notificationData = data;
            date = data.getDate();

            // An empty or null date from the data falls back to the notification's own creation
            // time.
            if (TextUtils.isEmpty(date)) {
                date = notification.createdAt;
            }

            // setDescription must run after setAvatar, because it ends by registering the switch
            // listener that later taps depend on.
            setAvatar(data.getFriend());
            setDescription(data.getLabel());
            setCardColor();
        }
    }

    @Override
    protected void setupElements(View view) {
        super.setupElements(view);
        action = view.findViewById(R.id.actionButton);
        topDivider = view.findViewById(R.id.divider_top);
        manualSwitch = view.findViewById(R.id.settingSwitch);
        // The action button forwards its tap to the root view, so it shares the card's click
        // handling and has no logic of its own.
        this.action.setOnClickListener(clickedView -> {
            view.performClick();
        });
    }

    protected void handleSwitchChange() {
        // A new listener replaces the previous one on every bind. It also fires for programmatic
        // setChecked calls made while it is attached.
        manualSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            sendSwitchChangeAnalytics();
            if (type == 10) {
                // For Dropbox, switching on without an active sync starts the base click flow.
                // Switching off while sync is active asks about logging out. The sync flag is
                // cleared only when the logout is confirmed.
                if (manualSwitch.isChecked() && !PreferencesUtil.isDropboxSyncActive()) {
                    super.handleClick();
                } else if (!manualSwitch.isChecked() && PreferencesUtil.isDropboxSyncActive()) {
                    logoutImportDialog(type, manualSwitch);
                }
            } else {
                // Drive and backup switch changes are routed through the card's root click, so
                // both ways in reach the same handling.
                this.rootView.performClick();
            }
        });
    }

    private void sendSwitchChangeAnalytics() {
        // isChecked is read inside the callback, so it reports the state after the change. Type 12
        // has no switch and sends nothing.
        if (type == 9) {
            AnalyticsLib.track("DYKGdrive_CTATapped", new EventProperties("Switch", !manualSwitch.isChecked() ? "Off" : "On"));
        } else if (type == 10) {
            AnalyticsLib.track("DYKImportDropbox_CTATapped", new EventProperties("Switch", !manualSwitch.isChecked() ? "Off" : "On"));
        } else if (type == 11) {
            AnalyticsLib.track("DYKBackup_CTATapped", new EventProperties("Switch", !manualSwitch.isChecked() ? "Off" : "On"));
        }
    }

    @Override
    protected void setCardColor() {
        // bgImage may be absent, and then no colour is applied. Dropbox and any unlisted type
        // share the blue background.
        if (bgImage != null) {
            if (type == 9) {
                bgImage.setBackgroundColor(Util.getColor(R.color.feed_bg_bright_green));
            } else if (type == 10) {
                bgImage.setBackgroundColor(Util.getColor(R.color.feed_bg_blue));
            } else if (type == 11) {
                bgImage.setBackgroundColor(Util.getColor(R.color.feed_bg_pink));
            } else if (type == 12) {
                bgImage.setBackgroundColor(Util.getColor(R.color.feed_bg_orange));
            } else {
                bgImage.setBackgroundColor(Util.getColor(R.color.feed_bg_blue));
            }
        }
    }

    @Override
    protected void setAvatar(Friend friend) {
        if (type == 9) {
            avatar.setCustomAvatar(R.drawable.shoto_icon_feed_drive);
            title.setText(Util.getString(R.string.shoto_feed_dyk_drive_title));
        } else if (type == 10) {
            avatar.setCustomAvatar(R.drawable.shoto_icon_feed_dropbox);
            title.setText(Util.getString(R.string.shoto_feed_dyk_dropbox_title));
        } else if (type == 11) {
            avatar.setCustomAvatar(R.drawable.shoto_icon_feed_backup);
            title.setText(Util.getString(R.string.shoto_feed_dyk_backup_title));
        } else if (type == 12) {
            // The rate-us title comes from the notification's cover title, not from a string
            // resource, so it can differ per notification.
            avatar.setCustomAvatar(R.drawable.shoto_icon_feed_rateus);
            title.setText(notification.getnCoverTitle());
        } else {
            // Any type outside 9 to 12 falls back to the team avatar.
            setupCardAvatarAsShotoTeam();
        }
    }

    @Override
    protected void setDescription(SpannableString label) {
        // A null label leaves the message text from the previous bind in place.
        if (label != null) {
            message.setText(label);
        }
        if (type == 9) {
            action.setText(Util.getString(R.string.shoto_feed_dyk_import));
            showSwitchButton(true);
            // INVISIBLE keeps the divider's space for switch cards, while the rate-us branch uses
            // GONE so the space collapses.
            topDivider.setVisibility(View.INVISIBLE);


            boolean isActive = PreferencesUtil.isDriveSyncActive();
            // Each switch card mirrors its own preference: drive sync for 9, Dropbox sync for 10,
            // and auto-upload for 11.
            manualSwitch.setChecked(isActive);
        } else if (type == 10) {
            showSwitchButton(true);
            topDivider.setVisibility(View.INVISIBLE);


            boolean isActive = PreferencesUtil.isDropboxSyncActive();
            manualSwitch.setChecked(isActive);
        } else if (type == 11) {
            showSwitchButton(true);
            topDivider.setVisibility(View.INVISIBLE);

            boolean isActive = PreferencesUtil.getAutoUpload();
            manualSwitch.setChecked(isActive);
        } else if (type == 12) {
            action.setText(Util.getString(R.string.shoto_feed_dyk_rate_us));
            showSwitchButton(false);
            topDivider.setVisibility(View.GONE);
        } else {
            topDivider.setVisibility(View.INVISIBLE);
            // For unlisted types only the action is hidden, and the switch's visibility stays as
            // it was.
            action.setVisibility(View.GONE);
        }
        handleSwitchChange();
    }

    /**
     * The switch and the action button are shown one at a time. A view is changed only from the
     * exact opposite state, so one left INVISIBLE is not touched.
     */
    protected void showSwitchButton(boolean isSwitchVisible) {
        if (isSwitchVisible) {
            if (action.getVisibility() == View.VISIBLE) {
                action.setVisibility(View.GONE);
            }

            if (manualSwitch.getVisibility() == View.GONE) {
                manualSwitch.setVisibility(View.VISIBLE);
            }
        } else {
            if (manualSwitch.getVisibility() == View.VISIBLE) {
                manualSwitch.setVisibility(View.GONE);
            }

            if (action.getVisibility() == View.GONE) {
                action.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void launchTextTask() {

    }

    @Override
    public void handleClick() {
        // If any step throws, the exception is reported and the later steps are skipped. For
        // example, if the store cannot be opened, the app is not marked rated and the card is not
        // dismissed.
        if (type == 12) {
            AnalyticsLib.track("RateUsCard_Tapped");
            try {
                Util.openPlayStore(rootView.getContext());
                PreferencesUtil.setIsAppRated(true);
                dismissAnimated();
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }
        } else if (type == 9) {
            AnalyticsLib.track("ImportGDriveCard_Tapped");
            performClick();
        } else if (type == 10) {
            AnalyticsLib.track("ImportDropboxCard_Tapped");
            // The Dropbox tap is turned into a switch tap, so it goes through the switch listener
            // rather than base handling.
            manualSwitch.performClick();
        } else if (type == 11) {
            AnalyticsLib.track("BackupCard_Tapped");
            // When auto-upload is already on, a tap turns it off directly. Only when it is off
            // does the base click flow run.
            if (PreferencesUtil.getAutoUpload()) {
                PreferencesUtil.setAutoUpload(false);
                manualSwitch.setChecked(false, false);
            } else {
                super.handleClick();
            }
        }
        // Sent after every branch, including one that threw, so the reported switch state is the
        // one after the tap was handled.
        sendCardClickAnalytics();
    }

    private void sendCardClickAnalytics() {
        if (type == 12) {
            AnalyticsLib.track("RateUs_viewed");
        } else if (type == 9) {
            AnalyticsLib.track("DYKGdrive_viewed", new EventProperties("Switch", !manualSwitch.isChecked() ? "Off" : "On"));
        } else if (type == 10) {
            AnalyticsLib.track("DYKImportDropbox_viewed", new EventProperties("Switch", !manualSwitch.isChecked() ? "Off" : "On"));
        } else if (type == 11) {
            AnalyticsLib.track("DYKBackup_viewed", new EventProperties("Switch", !manualSwitch.isChecked() ? "Off" : "On"));
        }
    }

    private void performClick() {
        // Only the Drive card acts here. For example, if the switch was just turned off while
        // drive sync is active, the logout dialog opens; every other state starts the base flow.
        if (type == 9) {
            if (!manualSwitch.isChecked() && PreferencesUtil.isDriveSyncActive()) {
                logoutImportDialog(type, manualSwitch);
            } else {
                super.handleClick();
            }
        }
    }

    /**
     * The parameters shadow the fields of the same names, so the listeners use the values passed
     * in.
     */
    private void logoutImportDialog(int type, ManualSwitch manualSwitch) {
        DialogInterface.OnClickListener yesClick = (dialog, which) -> {
            if (type == 9) {
                Util.logoutGDrive(itemView.getContext());
            } else if (type == 10) {
                Util.logoutDropbox(itemView.getContext());
            }

        };
        DialogInterface.OnClickListener noClick = (dialog, which) -> {
            if (manualSwitch != null) {
                // Declining puts the switch back to on, because the service stays connected.
                manualSwitch.setChecked(true, false);
            }
        };
        // The service name is inserted into the shared logout message. Types other than 9 and 10
        // get an empty name.
        String source = type == 9 ? Util.getString(R.string.google_drive) : type == 10 ? Util.getString(R.string.dropbox) : "";
        DynamicLabel dynamicLabel = new DynamicLabel("", Util.getString(R.string.import_logout_alert_message), new DynamicLabel.Context("medium", source));
        Util.createAlertDialog(itemView.getContext(), Util.getString(R.string.logout), dynamicLabel.getBody(), yesClick, noClick);
    }

    public void onEvent(FeedItemDismissedEvent event) {
        LogUtil.controlledLog("Shoto Feed", "FeedItemDismissedEvent");
        boolean isDismissed = false;

        // Only rate-us dismissals are tracked. The first dismissal stores the current time and
        // later ones never overwrite it.
        if (event.getData() != null && event.getData().getType() == 12) {
            String dismissedTime = PreferencesUtil.getAppRatingCardLastDismissedTime();
            int daysGap = (int) TimeUtil.timeDiff(TimeUtil.getISODate(), dismissedTime, TimeUnit.DAYS);

            // The gap is used only when a time was stored. For example, a computed gap of 7 days
            // marks the app as rated so the card stops, while a gap of 3 changes nothing.
            if (!TextUtils.isEmpty(dismissedTime) && daysGap > 5) {
                isDismissed = true;
            }

            if (isDismissed) {
                PreferencesUtil.setIsAppRated(true);
            } else if (TextUtils.isEmpty(dismissedTime)) {
                PreferencesUtil.setAppRatingCardLastDismissedTime(TimeUtil.getISODate());
            }
        }
    }

    public void onEvent(AssetBackupStartedEvent event) {
        LogUtil.controlledLog("Shoto Feed", "AssetBackupStartedEvent");
    }

    public void onEvent(OnBackupAlertEvent event) {
        if (type == 11) {

            // The backup switch counts as on only when auto-upload is enabled and at least one of
            // the two network options is set.
            if (PreferencesUtil.getAutoUpload() && (PreferencesUtil.getAutoUploadWifi() || PreferencesUtil.getAutoUploadDataWifi())) {
                manualSwitch.setChecked(true, false);
            } else {
                manualSwitch.setChecked(false, false);
            }
        }
    }

    public void onEvent(OnGoogleDriveActiveEvent event) {
        if (type == 9) {
            // The Drive switch is re-read from the stored sync flag rather than taken from the
            // event.
            manualSwitch.setChecked(PreferencesUtil.isDriveSyncActive(), false);
        }
    }

    public void onEvent(BackFromWebViewActivity event) {
        if (type == 9) {
            manualSwitch.setChecked(PreferencesUtil.isDriveSyncActive(), false);
        }
    }

    public void onEvent(DropboxToggleEvent event) {
        if (type == 10) {
            // Unlike the Drive handlers, the Dropbox switch takes its state from the event itself.
            manualSwitch.setChecked(event.isChecked(), false);
        }
    }

}
