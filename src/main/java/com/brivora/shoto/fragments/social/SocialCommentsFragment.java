/*
 * Hosts a SocialCommentsView for one asset. The asset and callback must be set through the setters
 * before the view is created, because onCreateView hands them to the view only once.
 * getSocialCommentsView returns null until onCreateView has run.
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
import com.brivora.shoto.views.dialogs.social.SocialDialog;
import com.brivora.shoto.views.social.SocialCommentsView;

public class SocialCommentsFragment extends Fragment {

    AssetInterface asset;
    View rootView;
    SocialCommentsView socialCommentsView;
    SocialDialog.SocialViewCallback socialViewCallback;



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayout(), container, false);
        socialCommentsView = rootView.findViewById(R.id.social_comments_view);
        // Values set after this point are stored in the fields but do not reach the
        // already-created view.
        socialCommentsView.setAsset(asset);
        socialCommentsView.setSocialViewCallback(socialViewCallback);
        return rootView;
    }

    public void setAsset(AssetInterface asset) {
        this.asset = asset;
    }

    public void setSocialViewCallback(SocialDialog.SocialViewCallback socialViewCallback) {
        this.socialViewCallback = socialViewCallback;
    }

    protected int getLayout() {
        return R.layout.fragment_social_new;
    }


    public SocialCommentsView getSocialCommentsView() {
        return socialCommentsView;
    }

}
