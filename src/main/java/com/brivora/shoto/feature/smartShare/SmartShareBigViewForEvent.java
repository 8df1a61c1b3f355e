/*
 * Share view for an event: when a share is performed, it hands the chosen models to the presenter,
 * which adds them as members of the envelope given through setEnvelope.
 */
package com.brivora.shoto.feature.smartShare;

import android.content.Context;

import com.activeandroid.Model;
import com.brivora.shoto.models.Envelope;

import java.util.ArrayList;
import java.util.List;

public class SmartShareBigViewForEvent extends SmartShareBigViewForController {

    Envelope envelope;

    public SmartShareBigViewForEvent( Context context, boolean shareFromWithinApp, List< Object > selectedList, boolean showAsBottomSheet ) {
        super( context, shareFromWithinApp, selectedList, showAsBottomSheet, false );
    }

    @Override
    protected void performShare( List< Model > models ) {
        List< Object > objects = new ArrayList<>();
        objects.addAll( models );
        // The envelope must be set through setEnvelope before a share; until then this passes
        // null.
        presenter.addMemberInEvent( envelope, objects );
    }

    public void setEnvelope( Envelope envelope ) {
        this.envelope = envelope;
    }
}
