/*
 * Hosts the social view for one asset in a window stretched to the full device width. onCreate
 * reads the asset id and the openComments flag from the intent, then a background task finds the
 * asset as a Photo or, failing that, as a Video. setupViews then passes the asset and flag to
 * SocialParentView. Tapping the empty view or cancelling clears GlobalCache's showing-comments
 * flag before closing.
 */
package com.brivora.shoto;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.dialogs.social.SocialDialog;
import com.brivora.shoto.views.social.SocialParentView;

public class SocialActivity extends AbstractAppCompatActivity {
    SocialParentView socialParentView;
    AssetInterface assetInterface;
    RelativeLayout containerView;
    String assetId;
    boolean openComments = false;
    View emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_new);
        readBundle();
        containerView = (RelativeLayout) findViewById(R.id.rl_parent);
        emptyView = findViewById(R.id.empty_view);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is cleared before finishing so the cache no longer records comments as
                // showing.
                GlobalCache.getInstance().setWasShowingComments(false);
                finish();
            }
        });
        setFullWidth();
        getData();
    }

    private void setFullWidth() {
        // The listener is never removed, so the window width is reset to the device width on every
        // layout pass.
        containerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.width = Util.deviceDimensions().x;
                getWindow().setAttributes(params);
            }
        });
    }

    public void readBundle() {
        Intent intent = getIntent();
        // A missing extra leaves assetId null; openComments defaults to false.
        assetId = intent.getStringExtra("assetId");
        openComments = intent.getBooleanExtra("openComments", false);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (socialParentView != null) {
            // socialParentView is set only once setupViews has run, so an early detach skips
            // removeEvent.
            socialParentView.removeEvent();
        }
    }

    private void getData() {
        new VoidTask() {

            @Override
            protected Void doInBackground(Void... voids) {
                // The same id is tried as a Photo first and then as a Video; if neither matches,
                // assetInterface stays null and is passed on as is.
                assetInterface = Photo.searchById(assetId);
                if (assetInterface == null) {
                    assetInterface = Video.searchById(assetId);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
                // Runs on the UI thread, so views can be set up with the loaded asset.
                setupViews();

            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    public void setupViews() {
        emptyView = findViewById(R.id.empty_view);
        socialParentView = (SocialParentView) findViewById(R.id.social_parent_view);
        socialParentView.setAsset(assetInterface);
        socialParentView.setOpenComments(openComments);
        socialParentView.setSocialViewCallback(new SocialDialog.SocialViewCallback() {
            @Override
            public void onHideEmptyView() {
                // Hides the empty view once; later calls find it already gone and do nothing.
                if (emptyView.getVisibility() == View.VISIBLE) {
                    emptyView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancel() {
                GlobalCache.getInstance().setWasShowingComments(false);
                onBackPressed();
            }
        });
        socialParentView.setAdapter(getSupportFragmentManager());
    }
}
