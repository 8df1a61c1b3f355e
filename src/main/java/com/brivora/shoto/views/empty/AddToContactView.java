/*
 * A list row for a phone number that is not yet a saved contact. The first tap creates and uploads
 * the contact through the base class. After that, each tap toggles that contact in the shared
 * selected list. The check circle follows membership and is updated from the base class's API
 * result callback, from local toggles and from RefreshAddToContactViewEvent. Every change to the
 * selected list is reported through the listener so the host list can refresh.
 */
package com.brivora.shoto.views.empty;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import com.activeandroid.Model;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.addContact.RefreshAddToContactViewEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.views.textViews.BaseTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddToContactView extends BaseAddNewContactView {

    String TAG = getClass().getSimpleName();

    private Context context;


    private RelativeLayout rootView;
    private BaseTextView tvNumber;
    private AppCompatImageView imageCircle;

    public AddToContactView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public AddToContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public AddToContactView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    /**
     * Order matters here. Views must be looked up before setClicks attaches listeners to them.
     * mContact is reset to null so the first tap takes the create path. Registering with EventBus
     * is what lets onEvent receive refresh events.
     */
    public void init() {
        View mainView = LayoutInflater.from(context).inflate(getLayout(), this, true);
        setupViews(mainView);
        setClicks();
        setChecked(false);
        mContact = null;
        EventBus.getDefault().register(this);
    }

    private void setupViews(View mainView) {
        rootView = (RelativeLayout) mainView.findViewById(R.id.root_view);
        tvNumber = (BaseTextView) mainView.findViewById(R.id.tv_number);
        imageCircle = (AppCompatImageView) mainView.findViewById(R.id.image_circle);
    }

    private void setClicks() {
        // The Handler and runnable debounce taps while no contact exists. Each tap cancels the
        // pending run and schedules it again 300 ms later, so a burst of taps ends in a single
        // addToLocalDb call. That call uses whatever number the text view shows when it runs.
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                addToLocalDb(tvNumber.getText().toString());
            }
        };
        rootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContact == null) {
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, 300);
                } else {
                    if (selectedListCallback != null) {
                        if (selectedListCallback.getSelectedList().contains(mContact)) {
                            selectedListCallback.getSelectedList().remove(mContact);
                            setChecked(false);
                        } else {
                            selectedListCallback.getSelectedList().add(mContact);
                            setChecked(true);
                        }
                        updateList();
                    }
                }
            }
        });

        // This replaces any callback set earlier. On success the base class has already added the
        // new contact to the selected list, so the row only needs to show it checked and ask the
        // host to refresh.
        setCallback(new ViewUpdateCallback() {
            @Override
            public void sendApiResult(boolean success) {
                if (success) {
                    setChecked(true);
                    updateList();
                } else {
                    Toast.makeText(getContext(), Util.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    protected int getLayout() {
        return R.layout.view_add_to_contact;
    }

    public void setNumber(String number) {
        tvNumber.setText(number);
    }

    /**
     * Only the drawable changes; the view keeps no boolean of its own, so the selected list
     * decides what the icon should be.
     */
    private void setChecked(boolean checked) {
        if (checked) {
            imageCircle.setImageResource(R.drawable.shoto_icon_checked_blue_circle);
        } else {
            imageCircle.setImageResource(R.drawable.shoto_icon_unchecked_blue);
        }
    }

    private void updateList() {
        if (listener != null) {
            listener.refreshList();
        }
    }

    private String sendContactToServer(String contactName, String contactHash, String contactPhone, String contactEmail) {
        String contactId = null;
        JSONArray contactArray = new JSONArray();
        //name, hash, contactPhone, contactEmail
        try {
            JSONObject contactObject = new JSONObject();
            contactObject.put("n", contactName);
            contactObject.put("v", contactHash);
            if (contactPhone != null)
                contactObject.put("p", contactPhone);
            if (contactEmail != null)
                contactObject.put("e", contactEmail);
            contactArray.put(contactObject);
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }

        final String url = SyncAPI.getUserUrlV2("/data/contacts");
        SyncAPI syncApi = SyncAPI.getInstance();
        RequestParams params = new RequestParams();
        params.put("contacts", contactArray);
        Request request = new Request(url, "data/contacts");
        String apiResponse = syncApi.post(request, params);
        boolean success = syncApi.getSuccess();
        LogUtil.controlledLog(TAG, "api response = " + apiResponse);
        if (success) {
            try {
                JSONObject contactsObject = new JSONObject(apiResponse);
                JSONArray contactsArray = contactsObject.optJSONArray("contacts");
                JSONObject contactObject = contactsArray.getJSONObject(0);
                contactId = contactObject.optString("id");
            } catch (JSONException e) {
                ExceptionHandler.sendException(e);
            }
        }
        return contactId;
    }

    /**
     * Matches by reference rather than equals, and only changes the icon; the selected list itself
     * is not modified here.
     */
    public void unCheckView(Model contact) {
        if (mContact != null) {
            if (mContact == contact) {
                setChecked(false);
            }
        }
    }

    /**
     * Recomputes the check state from whether mContact is currently in the selected list. This
     * brings the row back in line after that list changes outside this row.
     */
    public void onEvent(RefreshAddToContactViewEvent event) {
        if (selectedListCallback != null) {
            if (selectedListCallback.getSelectedList().contains(mContact)) {
                setChecked(true);
            } else {
                setChecked(false);
            }
        }
    }
}
