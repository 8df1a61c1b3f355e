/*
 * Hosts a SocialUserLikedViews for one asset. setAsset must be called before the view is created,
 * since onCreateView passes the asset to the view only once, and getSocialUserLikedViews returns
 * null until then.
 */
package com.brivora.shoto.fragments.social;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.views.social.SocialUserLikedViews;

public class SocialUserLikesFragment extends Fragment {

    AssetInterface asset;
    View rootView;
    SocialUserLikedViews socialUserLikedViews;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayout(), container, false);
        socialUserLikedViews = rootView.findViewById(R.id.social_view);
        // An asset set after this line is stored in the field but not passed to the view.
        socialUserLikedViews.setAsset(asset);
        return rootView;
    }

    public void setAsset(AssetInterface asset) {
        this.asset = asset;
    }

    protected int getLayout() {
        return R.layout.fragment_social_views;
    }

    public SocialUserLikedViews getSocialUserLikedViews() {
        return socialUserLikedViews;
    }


}
