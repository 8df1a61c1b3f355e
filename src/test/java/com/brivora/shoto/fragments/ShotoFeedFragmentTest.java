package com.brivora.shoto.fragments;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.MetricAffectingSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivora.shoto.OtherPhone;
import com.brivora.shoto.PhoneMedia;
import com.brivora.shoto.R;
import com.brivora.shoto.ShareTestData;
import com.brivora.shoto.TimelineActivity;
import com.brivora.shoto.UserProfileViewActivity;
import com.brivora.shoto.adapters.lists.data.NotificationData;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.pojo.InviteListElementData;
import com.brivora.shoto.presenter.CustomNotificationController;
import com.brivora.shoto.presenter.ProfileFeedCardPresenter;
import com.brivora.shoto.stubs.server.StandInServer;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;
import com.brivora.shoto.threads.workers.UserImporterWorker;
import com.brivora.shoto.views.FeedSinglePhotoCoverView;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.tabItems.HomeTabItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class ShotoFeedFragmentTest {
    private ActivityController<TimelineActivity> screen;

    /** Frames come every 16 ms of the looper's clock, as on a phone, so idling doesn't spin on views that animate. */
    @Before
    public void frames() throws Exception {
        PhoneMedia.framesWithClock();
        StandInServer.shared().clearCalls();
    }

    @After
    public void close() {
        if (screen != null) screen.pause().stop().destroy();
    }

    @Test
    public void serverNotificationShowsAsFeedCardAndInTheListAndOpensItsTarget() throws Exception {
        StandInServer server = StandInServer.shared();
        PhoneMedia.signUp("+14155550131");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        OtherPhone ann = joinsThroughInvite("+14155550132", "Ann Lee");
        new UserImporterWorker().run();

        screen = Robolectric.buildActivity(TimelineActivity.class).setup();
        TimelineActivity activity = screen.get();
        PhoneMedia.waitFor(() -> byType(activity, ShotoFeedFragment.class) != null);
        TimelineFragment timeline = (TimelineFragment) byType(activity, TimelineFragment.class);
        ShotoFeedFragment feed = (ShotoFeedFragment) byType(activity, ShotoFeedFragment.class);
        PhoneMedia.waitFor(() -> card(feed, "Ann joined Shoto from your invite") != null);
        snap(activity, "feed");

        // The user taps the Feed tab. Later the user shares an album with Ann, and pulls the feed down:
        // the refresh brings the unread outbox note, and the tab shows its dot.
        HomeTabItem feedTab = (HomeTabItem) timeline.getTabView().getTabItemAtPosition(1);
        feedTab.tabHome.performClick();
        assertEquals(View.INVISIBLE, feedTab.notificationDot.getVisibility());
        sharesAnAlbumWith(ann);
        pullDown(feed.swipeRefreshLayout);
        PhoneMedia.waitFor(() -> feedTab.notificationDot.getVisibility() == View.VISIBLE);

        // The bell on the feed tab opens the notification list, and the dot goes.
        feedTab.tabNotification.performClick();
        assertEquals(View.INVISIBLE, feedTab.notificationDot.getVisibility());
        PhoneMedia.waitFor(() -> {
            OutboxFragment outbox = (OutboxFragment) byType(activity, OutboxFragment.class);
            return outbox != null && outbox.getView() != null && text(outbox.getView()).contains("Ann joined Shoto");
        });
        snap(activity, "outbox");

        // Back on the feed, its list shows (not the emptied container of the notification list), and
        // tapping the card opens Ann's profile and reports the card seen.
        feedTab.tabHome.performClick();
        PhoneMedia.waitFor(() -> cardView(feed) != null && byType(activity, OutboxFragment.class) == null);
        assertTrue(drawn(activity, feed.recyclerView));
        cardView(feed).performClick();
        Intent opened;
        do opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (opened != null && !UserProfileViewActivity.class.getName().equals(opened.getComponent().getClassName()));
        assertEquals(UserProfileViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(ann.userId, opened.getStringExtra(States.extras.userId.value()));
        String id = card(feed, "Ann").getNotification().notificationId;
        // The report runs on the list elements' one thread: read the row once it has run (a read meanwhile would
        // reload the row's shared object between its change and its save).
        Future<?> reported = ListElementExecutor.getExecutor().submit(() -> {});
        PhoneMedia.waitFor(reported::isDone);
        assertTrue(Notification.searchById(id).viewStatus(States.notificationViewStatus.seen));
        assertEquals("seen", server.backend.find("notifications", id).get("view_status").getAsString());
    }

    @Test
    public void friendsCommentOnTheUsersPhotoShowsOnItsCard() throws Exception {
        PhoneMedia.signUp("+14155550133");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        OtherPhone ann = joinsThroughInvite("+14155550134", "Ann Lee");
        new UserImporterWorker().run();
        // The user shares a photo from the phone with Ann, and she comments on it.
        Photo photo = ShareTestData.cameraPhoto("DCIM/Camera/lake.jpg");
        RequestParams share = new RequestParams();
        share.put("album_id", photo.albumId);
        share.put("photo_ids", new JSONArray().put(photo.photoId));
        share.put("other_ids", new JSONArray().put(ann.userId));
        SyncAPI.getInstance().post(new Request(SyncAPI.getUserUrlV2("/data/share")), share);
        ann.call("POST", "api/users/" + ann.userId + "/photos/" + photo.photoId + "/comments.json",
                new JSONObject().put("message", "Lovely blue lake!").put("started_at", "2024-03-01T11:00:00.000Z"));

        // The feed's card for it shows her comment, the photo's one comment, and the photo.
        screen = Robolectric.buildActivity(TimelineActivity.class).setup();
        TimelineActivity activity = screen.get();
        PhoneMedia.waitFor(() -> byType(activity, ShotoFeedFragment.class) != null);
        ShotoFeedFragment feed = (ShotoFeedFragment) byType(activity, ShotoFeedFragment.class);
        PhoneMedia.waitFor(() -> card(feed, "Ann commented on your photo") != null);
        feed.recyclerView.scrollToPosition(feed.adapter.getList().indexOf(card(feed, "Ann commented on your photo")));
        PhoneMedia.waitFor(() -> cardView(feed, "Ann commented on your photo") != null);
        View card = cardView(feed, "Ann commented on your photo");
        assertEquals("Lovely blue lake!", ((TextView) card.findViewById(R.id.tv_comment_message)).getText().toString());
        PhoneMedia.waitFor(() -> text(card).contains("• 1 Comments"));
        BaseImageView cover = ((FeedSinglePhotoCoverView) card.findViewById(R.id.coverImage)).getCoverViewImage1();
        PhoneMedia.waitFor(cover::hasBitmap);
    }

    @Test
    public void aContactDismissedFromTheInviteCardStaysOffItAmongTenContacts() throws Exception {
        for (int i = 0; i < 10; i++) {
            Contact contact = new Contact();
            contact.contactId = "c" + i;
            contact.name = "Contact " + i;
            contact.save();
        }
        // The card's close button on one of them, as InviteListElement stores it.
        Contact dismissed = Contact.searchById("c3");
        dismissed.setNextAvailableDate(TimeUtil.getNextAvailableDate(false));
        dismissed.manualDismiss = 1;
        dismissed.save();

        CustomNotificationController feedCards = new CustomNotificationController();
        feedCards.loadCustomNotifications();
        List<String> shown = new ArrayList<>();
        for (InviteListElementData data : feedCards.getCustomNotifications().inviteListElementDataList) shown.add(data.getContact().contactId);
        assertEquals(9, shown.size());
        assertFalse(shown.contains("c3"));
    }

    @Test
    public void profileCardTitleHasItsFirstWordInTheMediumFont() {
        SpannableString title = new ProfileFeedCardPresenter(RuntimeEnvironment.getApplication()).prepareSpannableString("Ann Lee");
        MetricAffectingSpan[] fonts = title.getSpans(0, title.length(), MetricAffectingSpan.class);
        assertEquals(1, fonts.length);
        assertEquals(3, title.getSpanEnd(fonts[0]));
    }

    private static View cardView(ShotoFeedFragment feed, String text) {
        for (int i = 0; i < feed.recyclerView.getChildCount(); i++) {
            if (text(feed.recyclerView.getChildAt(i)).contains(text)) return feed.recyclerView.getChildAt(i);
        }
        return null;
    }

    static Fragment byType(FragmentActivity activity, Class<?> type) {
        List<Fragment> fragments = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < fragments.size(); i++) {
            if (fragments.get(i).getClass() == type) return fragments.get(i);
            if (fragments.get(i).isAdded()) fragments.addAll(fragments.get(i).getChildFragmentManager().getFragments());
        }
        return null;
    }

    /** Someone joins through the user's invite: the server makes them friends and tells the user. */
    public static OtherPhone joinsThroughInvite(String phone, String name) throws Exception {
        RequestParams invite = new RequestParams();
        invite.put("network", "sms");
        invite.put("generic", true);
        String code = new JSONObject(SyncAPI.getInstance().post(new Request(SyncAPI.getUserUrlV2("/invites")), invite)).getString("code");
        OtherPhone other = OtherPhone.signUp(phone, name);
        other.call("POST", "api/v2/users/" + other.userId + "/invites/accepted.json", new JSONObject().put("code", code));
        return other;
    }

    private static void sharesAnAlbumWith(OtherPhone other) throws Exception {
        SyncAPI api = SyncAPI.getInstance();
        RequestParams album = new RequestParams();
        album.put("name", "Goa");
        album.put("started_at", "2024-01-02T10:00:00.000Z");
        String albumId = new JSONObject(api.post(new Request(SyncAPI.getUserUrlV2("/albums")), album)).getString("id");
        RequestParams share = new RequestParams();
        share.put("album_id", albumId);
        share.put("other_ids", new JSONArray().put(other.userId));
        String shareId = new JSONObject(api.post(new Request(SyncAPI.getUserUrlV2("/data/share")), share)).getJSONArray("shares").getJSONObject(0).getString("id");
        RequestParams sent = new RequestParams();
        sent.put("album_id", albumId);
        sent.put("share_ids", new JSONArray().put(shareId));
        api.post(new Request(SyncAPI.getUserUrlV2("/shares/send_share_notifications")), sent);
    }

    /** A finger drags the list down from its top and lets go. */
    private static void pullDown(View layout) {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, 200, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x, 800, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, x, 1400, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, 1400, 0));
    }

    private static NotificationData card(ShotoFeedFragment feed, String label) {
        for (NotificationData data : feed.adapter.getList()) {
            if (data.getLabel() != null && data.getLabel().toString().startsWith(label)) return data;
        }
        return null;
    }

    private static View cardView(ShotoFeedFragment feed) {
        return cardView(feed, "Ann joined Shoto from your invite");
    }

    public static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /** Whether the screen shows anything but white where the view shows. */
    private static boolean drawn(android.app.Activity activity, View view) {
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        Rect shown = new Rect();
        view.getGlobalVisibleRect(shown);
        for (int y = shown.top; y < shown.bottom; y++) {
            for (int x = shown.left; x < shown.right; x++) if (screen.getPixel(x, y) != Color.WHITE) return true;
        }
        return false;
    }

    public static void snap(android.app.Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screens.dir", "target/screens"), name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
