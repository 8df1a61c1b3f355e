/*
 * A PermissionsInfoView that only swaps in the trip permissions layout through its getLayout
 * override.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;

import com.brivora.shoto.R;

public class TripPermissionsInfoView extends PermissionsInfoView {
    public TripPermissionsInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayout() {
        return R.layout.view_permissions_trip_info;
    }
}
