/*
 * Confirms and performs account deletion, reusing ContextMenuDialog's window setup with its own
 * layout. setupOptions shows an upper-cased title and four bold text rows, and wires the delete
 * button to deleteAccount. That runs a background task: on the main thread it stops the photo
 * service and shows progress, in the background it sends a PATCH marking the account deleted, and
 * only if the server reports success it logs out of Facebook, deletes local files, wipes
 * preferences, deletes the device record and empties every model table listed in the AA_MODELS
 * manifest metadata. Back on the main thread it dismisses the progress dialog and, on success,
 * starts MainActivity.
 */
package com.brivora.shoto.views.dialogs.contextual;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;

import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.activeandroid.util.Log;
import com.activeandroid.util.ReflectionUtils;
import com.facebook.login.LoginManager;
import com.brivora.shoto.MainActivity;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.HideUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.SupportUtil;
import com.brivora.shoto.models.Device;
import com.brivora.shoto.models.SocialProfile;
import com.brivora.shoto.receivers.PhotoOperationsService;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.buttons.AlphaBaseButton;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DeleteAccountDialog extends ContextMenuDialog {

    WeakReference<Context> context;
    AlphaBaseButton delete;

    public DeleteAccountDialog(Context context) {
        // The null option list is never used, since setupOptions is overridden and builds its own
        // rows.
        super(context, null);
        this.context = new WeakReference<>(context);
    }

    @Override
    protected void setupOptions() {
        {
            // Called from setupDialog, after title and wrapper are found, so both are set by the
            // time they are used here.
            delete = findViewById(R.id.delete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteAccount();
                }
            });

            title.setVisibility(View.VISIBLE);
            title.setText(Util.getString(R.string.settings_delete_account_title).toUpperCase());
            // The cast holds because createOption is overridden below to return a BaseTextView.
            BaseTextView option1 = (BaseTextView) createOption(Util.getString(R.string.settings_delete_account_subtitle1));
            wrapper.addView(option1);
            BaseTextView option2 = (BaseTextView) createOption(Util.getString(R.string.settings_delete_account_subtitle2));
            wrapper.addView(option2);
            BaseTextView option3 = (BaseTextView) createOption(Util.getString(R.string.settings_delete_account_subtitle3));
            wrapper.addView(option3);
            BaseTextView option4 = (BaseTextView) createOption(Util.getString(R.string.settings_delete_account_subtitle4));
            wrapper.addView(option4);

        }
    }

    @Override
    protected View createOption(String text) {
        // Rows are plain text views built in code rather than inflated buttons, so they carry no
        // click handling and no top margin.
        BaseTextView option = new BaseTextView(getContext(), null);
        option.setMinHeight((int) Util.getDimen(R.dimen.shoto_settings_item_height, true));
        option.setTextSize(14);
        option.setTextColor(Util.getColor(R.color.light_black_text));
        option.setText(text);
        option.setTypeFace(getContext(), Typeface.BOLD);
        int padding = Util.dpToPx(16);
        option.setPadding(padding, padding, padding, padding);
        return option;
    }

    @Override
    protected int getLayout(){
        return R.layout.dialog_contextual_delete_account;
    }


    private void deleteAccount() {
        new VoidTask() {

            boolean success;
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                //stop the photo service before the local data is deleted
                if(PhotoOperationsService.getInstance() != null) {
                    PhotoOperationsService.getInstance().stopSelf();
                }
                // Created before the background work so it is visible during the request;
                // onPostExecute dismisses it whether or not deletion succeeded.
                progressDialog = SupportUtil.createProgressDialog(getContext(), Util.getString(R.string.settings_deleting_account));
            }

            @Override
            protected Void doInBackground(Void... args) {

                String token = Constants.device_token();
                String url = SyncAPI.getUserUrlV2("");
                SyncAPI api = SyncAPI.getInstance();
                RequestParams params = new RequestParams();
                params.put("token", token);
                params.put("status", States.status.deleted.value());
                api.patch(new Request(url, "account/delete"), params);
                // Success is read from the shared SyncAPI instance right after the patch; it
                // decides whether any local data is removed.
                success = api.getSuccess();

                // On failure nothing local is touched and no message is shown beyond the progress
                // dialog closing.
                if (success) {
                    // Facebook logout is only attempted when a Facebook profile is connected.
                    if (SocialProfile.isConnectedToFacebook()) {
                        LoginManager.getInstance().logOut();
                    }

                    //delete photos
                    HideUtil.deleteAllFiles(CustomApplication.getContext(), null, false);

                    PreferencesUtil.wipeAllData();
                    //delete Device
                    Device.getDevice().delete();

                   //clear every registered model table
                   String modelsString = (String) ReflectionUtils.getMetaData(CustomApplication.getContext(), "AA_MODELS");
                   // Without the metadata entry no model tables are cleared, though files,
                   // preferences and the device record are already gone.
                   if (modelsString != null) {
                        // The value is a comma-separated list of class names, e.g. "a.B, a.C"
                        // gives two entries that loadModelList trims.
                        final String[] modelNames = modelsString.split(",");
                        List<Class<? extends Model>> models = loadModelList(modelNames);
                        for (Class<? extends Model> model : models) {
                            new Delete().from(model).execute();
                        }
                   }
                }
                // The outcome travels in the success field rather than the return value.
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                progressDialog.dismiss();
                if (success) {
                    // Only a successful deletion restarts at MainActivity; on failure the dialog
                    // stays open.
                    Intent intent = new Intent(getContext(), MainActivity.class);
                    getContext().startActivity(intent);
                }
            }
        }.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    /**
     * Resolves each name with the application's class loader and keeps only classes
     * ReflectionUtils accepts as models. An unknown name is logged and skipped, so one bad entry
     * does not stop the rest; if none resolve, the list is empty and no tables are cleared.
     */
    private List<Class<? extends Model>> loadModelList(String[] models) {
        List<Class<? extends Model>> modelList = new ArrayList<>();
        final ClassLoader classLoader = CustomApplication.getContext().getClass().getClassLoader();
        for (String line : models) {
            try {
                // Passing false loads the class without running its static initializers; trim
                // drops spaces around the commas.
                Class<?> modelClass = Class.forName(line.trim(), false, classLoader);
                if (ReflectionUtils.isModel(modelClass)) {
                    @SuppressWarnings("unchecked") final Class<? extends Model> modelType = (Class<? extends Model>) modelClass;
                    modelList.add(modelType);
                }
            } catch (ClassNotFoundException e) {
                Log.e("Couldn't create class.", e);
            }
        }
        return modelList;
    }
}
