/*
 * Extends the default event form with a wedding details page that holds name and email fields for
 * the bride and the groom. While that page is showing, validateDetails checks bride name, bride
 * email, groom name and groom email in that order and stops at the first failure with a toast. In
 * the same state getEventInfoParams adds the four values as flat string keys on the base
 * parameters.
 */
package com.brivora.shoto.fragments.event;

import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.views.textViews.BaseEditText;
import com.brivora.shoto.views.textViews.BaseTextView;

import org.json.JSONObject;

public class WeddingEventFragment
        extends DefaultEventFragment{

    /**
     * Input fields of the wedding details page, bound in setupViews. The getters below read them
     * only while that page is showing.
     */
    BaseEditText brideName;
    BaseEditText brideEmail;

    BaseEditText groomName;
    BaseEditText groomEmail;

    @Override
    protected void setStatusBarColor() {
        colorScheme = Util.getColor(R.color.app_pink);
    }

    @Override
    protected void setupViews(ViewGroup container) {
        super.setupViews(container);

        brideName = container.findViewById(R.id.brideName);
        brideEmail = container.findViewById(R.id.brideEmail);

        groomName = container.findViewById(R.id.groomName);
        groomEmail = container.findViewById(R.id.groomEmail);
    }

    @Override
    protected void setTitle() {
        BaseTextView title = rootView.findViewById(R.id.title);
        title.setText(Util.getString(R.string.new_wedding_event));
        title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.shoto_icon_create_event_wedding_small, 0, 0, 0);
    }

    @Override
    protected void showDetailsPage(boolean show) {
        super.showDetailsPage(show);
        // INVISIBLE hides the wedding page but keeps its layout space.
        rootView.findViewById(R.id.weddingDetailPage).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected JSONObject getEventInfoParams() {
        JSONObject res = super.getEventInfoParams();

        if(isDetailsPageShowing) {
            try {
                // Null text becomes an empty string, so each of the four keys is always put with a
                // string value.
                String brideNameStr = brideName.getText() != null ? brideName.getText().toString() : "";
                String brideEmailStr = brideEmail.getText() != null ? brideEmail.getText().toString() : "";
                String groomNameStr = groomName.getText() != null ? groomName.getText().toString() : "";
                String groomEmailStr = groomEmail.getText() != null ? groomEmail.getText().toString() : "";

                res.put("brideName", brideNameStr);
                res.put("brideEmail", brideEmailStr);

                res.put("groomName", groomNameStr);
                res.put("groomEmail", groomEmailStr);
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }
        }

        return res;
    }

    @Override
    protected boolean validateDetails() {
        if(isDetailsPageShowing) {
            // A name is rejected only when its text is empty. Both name failures show the same
            // toast.
            if (TextUtils.isEmpty(brideName.getText())) {
                ToastUtil.makeShortToast(Util.getString(R.string.toast_valid_email_name));
                return false;
            }

            String email = brideEmail.getText().toString();
            if (TextUtils.isEmpty(email.trim()) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                ToastUtil.makeShortToast(Util.getString(R.string.toast_valid_email_email));
                return false;
            }

            if (TextUtils.isEmpty(groomName.getText())) {
                ToastUtil.makeShortToast(Util.getString(R.string.toast_valid_email_name));
                return false;
            }

            email = groomEmail.getText().toString();
            if (TextUtils.isEmpty(email.trim()) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                ToastUtil.makeShortToast(Util.getString(R.string.toast_valid_email_email));
                return false;
            }
        }

        return super.validateDetails();
    }

    @Override
    protected String getEventType() {
        return "wedding";
    }
}
