package com.brivora.shoto.views.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivora.shoto.EditProfileActivityTest;
import com.brivora.shoto.ShareTestData;
import com.brivora.shoto.PhoneMedia;
import com.brivora.shoto.R;
import com.brivora.shoto.RewardsActivity;
import com.brivora.shoto.SingleImageActivity;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.PhotoComment;
import com.brivora.shoto.stubs.server.StandInServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class AssetCommentsDialogTest {

    @After
    public void close() {
        EditProfileActivityTest.closeAll();
    }

    static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aReportedCommentIsFlaggedAndLiveHelpRunsWithIntercomOff() throws Exception {
        EditProfileActivityTest.signUp("+14155550801");
        Photo photo = ShareTestData.cameraPhoto("DCIM/Camera/IMG_C1.jpg");
        StandInServer server = StandInServer.shared();
        server.clearCalls();
        // The photo as a comment notification opens it (NotificationPhotoElement): with its comments over it.
        Intent viewer = new Intent(RuntimeEnvironment.getApplication(), SingleImageActivity.class)
                .putExtra(States.extras.albumId.value(), photo.getAlbumId())
                .putExtra(States.extras.currentPhotoId.value(), photo.photoId)
                .putExtra(States.extras.photoIds.value(), new String[]{photo.photoId})
                .putExtra(States.extras.showComments.value(), true).putExtra(States.extras.showLikes.value(), false);
        SingleImageActivity viewerScreen = EditProfileActivityTest.start(SingleImageActivity.class, viewer);
        PhoneMedia.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AssetCommentsDialog);
        AssetCommentsDialog comments = (AssetCommentsDialog) ShadowDialog.getLatestDialog();

        // A comment on the photo, then its options: Report.
        ((EditText) comments.findViewById(R.id.commentMessage)).setText("Lovely light");
        comments.findViewById(R.id.sendButton).performClick();
        PhoneMedia.waitFor(() -> PhotoComment.getByAsset(photo).size() == 1 && PhotoComment.getByAsset(photo).get(0).photoCommentId != null);
        ListView list = comments.findViewById(R.id.commentList);
        PhoneMedia.waitFor(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1
                && ((PhotoComment) list.getAdapter().getItem(0)).photoCommentId != null);
        String commentId = PhotoComment.getByAsset(photo).get(0).photoCommentId;
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        Dialog options = ShadowDialog.getLatestDialog();
        withText(options.getWindow().getDecorView(), viewerScreen.getString(R.string.report)).performClick();

        PhoneMedia.waitFor(() -> viewerScreen.getString(R.string.toast_comment_report_success).equals(ShadowToast.getTextOfLatestToast())
                && !server.callsTo("/item_flags").isEmpty());
        JsonObject flag = server.callsTo("/item_flags").get(0).json().getAsJsonObject();
        assertEquals("PhotoComment", flag.get("item_type").getAsString());
        assertEquals(commentId, flag.get("item_id").getAsString());
        comments.dismiss();

        // Live help from the rewards page's menu takes the support path the code has: with Intercom
        // switched off in this build it is only tracked, and the page stays.
        Intent rewards = new Intent(viewerScreen, RewardsActivity.class).putExtra(States.extras.url.value(),
                SyncAPI.getAbsoluteUrl("users/" + Constants.user_id() + "/rewards?token=" + Constants.device_token()));
        RewardsActivity activity = EditProfileActivityTest.start(RewardsActivity.class, rewards);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.rewardsHelp));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
