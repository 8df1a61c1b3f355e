package com.brivora.shoto;

import android.content.Intent;
import android.os.Looper;

import com.brivora.shoto.lib.States;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.stubs.server.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import static com.brivora.shoto.feature.smartShare.SmartShareControllerTest.settle;
import static com.brivora.shoto.feature.smartShare.SmartShareControllerTest.shot;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi", shadows = ShadowNativeMemoryChunk.class, instrumentedPackages = "com.facebook.imagepipeline.memory")
public class UserProfileViewActivityTest {

    @Before
    public void framesFollowTheClock() {
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void friendProfileShowsTheirSharedPhotos() throws Exception {
        StandInServer server = StandInServer.shared();
        server.clearCalls();
        PhoneMedia.signUp("+14155550501");
        OtherPhone fay = OtherPhone.befriend("+14155550502", "Fay");
        JSONObject reported = fay.reportPhotos("2024-05-01T09:00:00.000Z", 2);
        fay.share(reported, server.backend.userIdByPhone("+14155550501"));
        AlbumsTestData.sync();

        // The intent the f/<id> link (RoutingActivity) builds.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileViewActivity.class)
                .putExtra(States.extras.friendId.value(), fay.friend().friendId);
        UserProfileViewActivity activity = Robolectric.buildActivity(UserProfileViewActivity.class, intent).setup().get();
        settle(() -> "2".equals(activity.tabAllPhotosCount.getText().toString()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shot(activity.getWindow().getDecorView(), "j19-friend-profile");
    }
}
