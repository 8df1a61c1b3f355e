/*
 * Shared base for the asset comments and likes dialogs. It holds the asset, the list and the
 * context, and builds a transparent, borderless, device-sized window when the dialog is created.
 * Subclasses supply the layout, the animations, the view setup and the data loading. onCreate
 * calls them in a fixed order: content view, window attributes, animations, then views. getFriends
 * lets subclasses turn a set of user ids into a map of friend records.
 */
package com.brivora.shoto.views.dialogs;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.views.BaseListView;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public abstract class AssetSocialDialog extends AbstractDialog {
    AssetInterface asset;
    BaseListView listView;
    Context context;

    public AssetSocialDialog(Context context) {
        super(context);
        this.context = context;
    }

    public void setAsset(AssetInterface asset) {
        this.asset = asset;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Util.getColor(R.color.transparent)));

        setContentView();
        setCancelable(true);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        // A dim of 0 leaves the screen behind the dialog undimmed, and the width and height match
        // the device so the window covers it.
        params.dimAmount = 0;
        params.height = Util.deviceDimensions().y;
        params.width = Util.deviceDimensions().x;
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The window resizes when the soft keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Animations and views are set only after the content view exists, because subclasses look
        // their views up with findViewById.
        setAnimations();

        setupViews();

        getWindow().getDecorView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    protected HashMap<String, Friend> getFriends(Set<String> ids) {
        HashMap<String, Friend> friendHash = new HashMap<>();
        // Searches for friends whose "OtherId" is in the given ids. The map is keyed by otherId,
        // and if two records share an id the later one wins.
        List<Friend> friends = ModelUtil.searchIn(Friend.class, "OtherId", new ModelUtil.ParamsList(ids));
        for (Friend f : friends) {
            friendHash.put(f.otherId, f);
        }

        return friendHash;
    }

    protected String getEnvelopeId() {
        // Looks up the cached envelope id by asset id, so the asset must be set first.
        return GlobalCache.getInstance().getEnvelopeId(asset.getAssetId());
    }

    protected abstract void getData(final Boolean scrollBottom);

    protected abstract void setContentView();

    protected abstract void setAnimations();

    protected abstract void setupViews();

    protected abstract void setupList();
}
