/*
 * Hosts the rich-media photo picker. onCreate reads album, trip and user ids and a required
 * rich-media type from the intent, then adds a RichMediaSelectPhotosFragment built from them.
 * Fragments are added onto the back stack, and a back press that empties the stack finishes the
 * activity.
 */
package com.brivora.shoto;

import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivora.shoto.fragments.richmedia.RichMediaSelectPhotosFragment;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.util.ExceptionHandler;

public class ManualRichMediaActivity extends AbstractAppCompatActivity {

    /**
     * Each id stays null when the intent has no extras or lacks that key, and is passed to the
     * fragment as it is.
     */
    String albumId = null, tripId = null, userId = null;
    /**
     * -1 marks a missing type; setupIntent finishes the activity in that case.
     */
    int richMediaType = -1;

    // ========================================================
    // Callbacks
    // ========================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manual_rich_media);
        setupIntent();
        openFragment(createSelectPhotosFragment());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After super pops the top fragment, an empty stack would leave a blank container, so the
        // activity closes instead.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        }
    }


    protected void setupIntent() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            albumId = extras.getString(States.extras.albumId.value(), null);
            tripId = extras.getString(States.extras.tripId.value(), null);
            userId = extras.getString(States.extras.userId.value(), null);
            richMediaType = extras.getInt(States.extras.richMediaType.value(), -1);
        }

        // finish() only schedules closing; onCreate continues and still adds the fragment with
        // type -1.
        if (richMediaType == -1) {
            finish();
        }
    }

    private Fragment createSelectPhotosFragment() {
        return RichMediaSelectPhotosFragment.getInstance(albumId, tripId, userId, richMediaType);
    }

    // ========================================================
    // Load in new fragment
    // ========================================================
    public void openFragment(Fragment newFragment) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Enter slides up and pop-exit slides down; exit and pop-enter have no animation.
                transaction.setCustomAnimations(R.anim.fragment_slide_up, 0, 0, R.anim.fragment_slide_down);
            }

            // The simple class name serves as both the fragment tag and the back stack entry name,
            // so two fragments of the same class share a tag.
            String tag = newFragment.getClass().getSimpleName();
            transaction.add(R.id.container, newFragment, tag);
            transaction.addToBackStack(tag);
            transaction.commit();
        } catch (Exception e) {
            // Any failure while building or committing the transaction is reported, and no
            // fragment is shown.
            ExceptionHandler.sendException(e);
        }
    }
}
