package com.brivora.shoto.fragments;

import android.Manifest;
import android.os.Looper;

import com.brivora.shoto.OtherPhone;
import com.brivora.shoto.PhoneMedia;
import com.brivora.shoto.TimelineActivity;
import com.brivora.shoto.adapters.lists.data.NotificationData;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.stubs.server.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class ShotoFeedFragmentTest {

    static void dump(android.view.View v, String ind) {
        if (v.getAnimation() != null) System.out.println(ind + "VIEWANIM " + v.getClass().getName() + " " + v.getAnimation());
        if (v.isLayoutRequested()) System.out.println(ind + v.getClass().getName() + " id=" + v.getId() + " req=" + v.isLayoutRequested() + " dirty=" + v.isDirty() + " vis=" + v.getVisibility());
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + " ");
    }

    @Test
    public void feed() throws Exception {
        PhoneMedia.signUp("+14155550131");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        RequestParams invite = new RequestParams();
        invite.put("network", "sms");
        invite.put("generic", true);
        String code = new JSONObject(SyncAPI.getInstance().post(new Request(SyncAPI.getUserUrlV2("/invites")), invite)).getString("code");
        OtherPhone ann = OtherPhone.signUp("+14155550132", "Ann Lee");
        System.out.println("accept " + ann.call("POST", "api/v2/users/" + ann.userId + "/invites/accepted.json", new JSONObject().put("code", code)));

        org.robolectric.android.controller.ActivityController<TimelineActivity> ctl = Robolectric.buildActivity(TimelineActivity.class).create().start().postCreate(null).resume();
        TimelineActivity activity = ctl.get();
        int[] count = {0};
        activity.getWindow().getDecorView().getViewTreeObserver().addOnPreDrawListener(() -> {
            if (++count[0] == 300) {
                dump(activity.getWindow().getDecorView(), "");
                try {
                    Object h = android.animation.AnimationHandler.getInstance();
                    java.lang.reflect.Field f = h.getClass().getDeclaredField("mAnimationCallbacks");
                    f.setAccessible(true);
                    for (Object cb : (java.util.List<?>) f.get(h)) {
                        String t = cb == null ? "null" : cb.toString();
                        if (cb instanceof android.animation.ObjectAnimator) t += " target=" + ((android.animation.ObjectAnimator) cb).getTarget();
                        if (cb instanceof android.animation.ValueAnimator) t += " listeners=" + ((android.animation.ValueAnimator) cb).getListeners() + " dur=" + ((android.animation.ValueAnimator) cb).getDuration() + " rep=" + ((android.animation.ValueAnimator) cb).getRepeatCount();
                        System.out.println("ANIM " + t);
                    }
                } catch (Exception e) { e.printStackTrace(); }
                throw new IllegalStateException("traversal loop");
            }
            return true;
        });
        ctl.visible();
        for (int i = 0; i < 300; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        for (Notification n : Notification.getAll()) System.out.println("notif " + n.notificationId + " " + n.kind + " upd=" + n.updatedRecently + " vis=" + n.visibility);
        System.out.println("friends " + Friend.getAll().size());
        TimelineFragment tf = null;
        for (androidx.fragment.app.Fragment f : LibraryFragmentTest.all(activity)) { System.out.println("fragment " + f.getClass().getSimpleName()); if (f instanceof TimelineFragment) tf = (TimelineFragment) f; }
        ShotoFeedFragment feed = (ShotoFeedFragment) tf.getFragment(1);
        for (NotificationData d : feed.adapter.getList()) System.out.println("card " + d.getType() + " " + d.getLabel());
        for (StandInServer.Call c : StandInServer.shared().calls()) System.out.println("  " + c);
    }
}
