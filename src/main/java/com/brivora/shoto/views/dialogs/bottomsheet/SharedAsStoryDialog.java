/*
 * Shows a bottom sheet telling the user an asset was shared as a story, with a friend's avatar, a
 * message and an elapsed time. setData stores the asset id, optional asset and caller callback,
 * builds a presenter and hands it the asset. When the presenter answers with formatted text, the
 * dialog keeps the message, time and friend, fills its views and only then reports onDialogShown.
 * A forced dismissal from the presenter is forwarded as onForceClose. setDataInViews uses views
 * found in initViews, which runs in onCreate, so presenter results must arrive after the dialog is
 * created.
 */
package com.brivora.shoto.views.dialogs.bottomsheet;

import android.content.Context;
import android.text.SpannableString;
import android.view.View;

import androidx.annotation.Nullable;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.presenter.SharedAsStoryDialogPresenter;
import com.brivora.shoto.views.ElapsedTimeView;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.textViews.BaseTextView;

public class SharedAsStoryDialog extends BaseBottomSheetDialog{


    SharedAsStoryDialogCallback callback;

    /**
     * Stays empty until setData is called.
     */
    String assetId = "";
    SharedAsStoryDialogPresenter presenter;

    long mElapsedTime;
    SpannableString mMessage;

    @Nullable
    AssetInterface assetInterface = null;

    Friend mFriend;

    BaseTextView tvMessage;
    View imageClose;
    ElapsedTimeView timeView;
    AvatarIconView avatarIconView;

    public SharedAsStoryDialog(Context context) {
        super(context);
    }

    @Override
    protected void initViews() {
        tvMessage = findViewById(R.id.tv_message);
        imageClose = findViewById(R.id.image_close);
        timeView = findViewById(R.id.time_view);
        avatarIconView = findViewById(R.id.avatar);
        setListeners();
    }

    public void setData(String assetId, @Nullable AssetInterface assetInterface, SharedAsStoryDialogCallback callback){
        this.assetId = assetId;
        this.assetInterface = assetInterface;
        this.callback = callback;
        // Each setData call builds a fresh presenter, so a second call starts a new lookup.
        presenter = new SharedAsStoryDialogPresenter(new SharedAsStoryDialogPresenter.SharedAsStoryDialogPresenterCallback() {
            @Override
            public void setFormattedText(SpannableString message, long elapsedTime, Friend friend) {
                mMessage = message;
                mElapsedTime = elapsedTime;
                mFriend = friend;
                setDataInViews();
                // Reported after the views are filled, so the caller hears of it only once content
                // is in place.
                callback.onDialogShown();
            }

            @Override
            public void onForceDismiss() {
                // The dialog does not dismiss itself here; closing is left to the callback.
                callback.onForceClose();
            }
        });
        presenter.setData(assetId,assetInterface);
    }

    private void setListeners(){
        // The close icon only dismisses; neither callback method is invoked.
        imageClose.setOnClickListener((v) -> {
            dismiss();
        });
    }

    protected void setDataInViews(){
        avatarIconView.setFriend(mFriend,false);
        tvMessage.setText(mMessage);
        timeView.setTimeMillis(mElapsedTime);
    }

    protected int getLayout(){
        return R.layout.dialog_shared_as_story;
    }

    public interface SharedAsStoryDialogCallback{
        void onForceClose();
        void onDialogShown();
    }

}
