/*
 * Base fragment that keeps references to the host activity's action bar, title text and hide
 * button and to the loading screen in its own layout. setupViews fills these references, and
 * setTitle has an effect only after that lookup finds a title view. getActionBar fetches the bar
 * later if setupViews has not run. Subclasses can override default hooks: unhide and setEditable
 * do nothing, onBackPressed returns true and isEditable returns false.
 */
package com.brivora.shoto.fragments;

import android.content.Context;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.brivora.shoto.AbstractAppCompatActivity;
import com.brivora.shoto.R;
import com.brivora.shoto.views.CenteredLoadingScreen;
import com.brivora.shoto.views.textViews.AlphaBaseText;
import com.brivora.shoto.views.textViews.BaseTextView;

public abstract class HiddenAbstractFragment extends Fragment {


    protected ActionBar actionBar;
    BaseTextView actionBarTitle;

    protected CenteredLoadingScreen centeredLoadingScreen;


    AlphaBaseText hideBtn;


    @Override
    public Context getContext() {
        // Returns the host activity itself, which is null while the fragment is detached.
        return getActivity();
    }

    protected void setupViews(ViewGroup view) {
        // The cast requires the host to be an AbstractAppCompatActivity; any other host throws
        // ClassCastException.
        actionBar = ((AbstractAppCompatActivity) getActivity()).getSupportActionBar();
        centeredLoadingScreen = view.findViewById(R.id.loadingScreen);
        // The title and hide button are looked up in the activity's layout, while the loading
        // screen comes from the fragment's own view.
        actionBarTitle = getActivity().findViewById(R.id.actionBarTitle);
        hideBtn = getActivity().findViewById(R.id.hideBtn);
    }



    protected void setTitle(String title) {
        // Null before setupViews or when the activity has no such view; the title is then ignored.
        if(actionBarTitle != null)
        actionBarTitle.setText(title);
    }

    protected ActionBar getActionBar() {
        // Fetched on demand if setupViews has not set it yet, but only while attached; otherwise
        // null is returned.
        if(actionBar == null && getActivity() != null) {
            actionBar = ((AbstractAppCompatActivity) getActivity()).getSupportActionBar();
        }
        return actionBar;
    }

    public void unhide() { }

    public boolean onBackPressed() {
        // Returns true by default.
        return true;
    }
    public boolean isEditable() { return false; }
    public void setEditable(boolean editable) { }
}
