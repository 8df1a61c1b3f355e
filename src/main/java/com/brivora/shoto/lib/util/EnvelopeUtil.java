/*
 * Joins the user to an envelope by code and re-submits stored picks to a known envelope. The join
 * dialog collects a code, strips leading '#' characters and hands it to sendCode, which posts it
 * on a background task. The result goes out as a toast, the static JoinEnvelopeCallback, an
 * optional per-call EventJoinCallBack and an EnvelopeCreatedEvent on the event bus. The dialog's
 * views, callback, check and prefill code live in static fields that each dialog overwrites, so
 * setEnvelopeJoinCallback must be called before a join finishes for its callback to fire.
 * submitToEventOB re-submits the photos and videos saved in preferences, guarded by an atomic
 * flag.
 */
package com.brivora.shoto.lib.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.CheckEnvelopeJoinInterface;
import com.brivora.shoto.interfaces.JoinEnvelopeCallback;
import com.brivora.shoto.lib.SoundHelper;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.controllers.EnvelopeSubmitController;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.EnvelopeCreatedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.queues.executors.ShareAndRequestTaskExecutor;
import com.brivora.shoto.threads.tasks.EnvelopeSubmitTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.images.LoadingSpinner;
import com.brivora.shoto.views.textViews.AlphaBaseText;
import com.brivora.shoto.views.textViews.BaseEditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnvelopeUtil {
  /**
   * Views of the most recently shown join dialog, overwritten by each showEnvelopeJoinDialog call
   * and read by joinEvent and the text watcher.
   */
  private static BaseEditText eventCode;
  private static LoadingSpinner loadingSpinner;
  private static AlphaBaseText joinButton;
  private static AlertDialog eventJoinDialog;
  /**
   * Receives at most one join result: sendCode's onPostExecute clears it after delivering.
   */
  private static JoinEnvelopeCallback joinCallback;
  /**
   * Lets the caller refuse a code before it is sent; set per dialog and cleared together with
   * joinCallback.
   */
  private static CheckEnvelopeJoinInterface checkInterface;

  /**
   * Per-call listener for sendCode; onEventJoinError gets 404, 429, or 0 for any other non-200
   * status.
   */
  public interface EventJoinCallBack {
    void onEventJoined(Envelope type);

    void onEventJoinError(int error);
  }

  /**
   * Posts {"code": code} to the join endpoint on DialogLoaderExecutor; showToast only controls the
   * toast, not the callbacks or the bus event.
   */
  public static void sendCode(String code, EventJoinCallBack eventJoinCallBack, boolean showToast) {
    new VoidTask() {
      String toast;
      Boolean success = false;
      Envelope envelope = null;
      int errorCode = 0;

      @Override
      protected Void doInBackground(Void... args) {
        SyncAPI api = SyncAPI.getInstance();
        JSONObject object = new JSONObject();
        try {
          object.put("code", code);
        } catch (JSONException e) {
          ExceptionHandler.sendException(e);
        }
        String response = api.post(new Request(SyncAPI.getUserUrlV2("/envelopes/join"), "envelopes/join"), object);
        // A status outside 200, 404 and 429, such as 500, leaves toast null, success false and
        // errorCode 0, so callbacks get onEventJoinError(0).
        errorCode = 0;
        switch (api.getResponseCode()) {
          case 200:
            AnalyticsLib.joinedEvent(code);
            // success is set before parsing, so a 200 counts as a join even when the envelope
            // can't be built; envelope then stays null and no toast or bus event follows.
            success = true;
            try {
              envelope = Envelope.createEnvelope(response);
              if (envelope != null) {
                toast = new DynamicLabel("", Util.getString(R.string.toast_envelope_joined), new DynamicLabel.Context("title", envelope.title)).getBody();
              }
            } catch (Exception e) {
              ExceptionHandler.sendException(e);
              LogUtil.controlledLog(getClass().getName(), "Unable to parse event response");
            }
            break;
          case 404:
            toast = Util.getString(R.string.toast_envelope_no_match);
            errorCode = 404;
            break;
          case 429:
            toast = Util.getString(R.string.toast_envelope_try_count);
            errorCode = 429;
            break;
        }

        return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (toast != null && showToast) {
          ToastUtil.makeShortToast(toast);
        }
        // Dismisses whichever join dialog is current, including when sendCode was called directly
        // with a null listener.
        if (eventJoinDialog != null) {
          eventJoinDialog.dismiss();
        }
        if (success) {
          SoundHelper.getInstance().playSuccess();
        }
        if (joinCallback != null) {
          if (success) {
            joinCallback.onEventJoined(envelope, false);
          } else {
            joinCallback.onEventJoinError(errorCode);
          }
        }
        if (eventJoinCallBack != null) {
          if (success) {
            eventJoinCallBack.onEventJoined(envelope);
          } else {
            eventJoinCallBack.onEventJoinError(errorCode);
          }
        }
        // The static callback and check apply to one attempt; a later dialog or join must set them
        // again.
        joinCallback = null;
        checkInterface = null;
        if (envelope != null) {
          EventBus.getDefault().post(new EnvelopeCreatedEvent(envelope.envelopeId, false));
        }
      }
    }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
  }

  /**
   * Sends the typed code unless it is empty or checkInterface rejects it, then locks the field and
   * shows the spinner; the dialog is dismissed when sendCode's result arrives.
   */
  private static void joinEvent(View view) {
    String eventCodeStr = eventCode != null ? eventCode.getText().toString() : "";
    if (TextUtils.isEmpty(eventCodeStr)) {
      return;
    }
    // The text watcher forces a leading '#', so it is removed here: "#party" becomes "party" and
    // "##x" becomes "x".
    while (eventCodeStr.startsWith("#")) {
      eventCodeStr = eventCodeStr.substring(1, eventCodeStr.length());
    }

    if (checkInterface != null && !checkInterface.shouldProceed(eventCodeStr)) {
      ToastUtil.makeShortToast(Util.getString(R.string.toast_event_already_subscribed));
      return;
    }
    sendCode(eventCodeStr, null, true);
    eventCode.setEnabled(false);
    loadingSpinner.startLoading();
    loadingSpinner.setVisibility(View.VISIBLE);
    hideKeyboard(view);
  }

  private static void hideKeyboard(View view) {
    // Uses the given view's window token, so the view must be attached to the dialog's window.
    InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  public static void setEnvelopeJoinCallback(JoinEnvelopeCallback callback) {
    joinCallback = callback;
  }

  /**
   * Inflates the dialog and wires both the join button and the keyboard Done action to joinEvent.
   * It prefills _code when set and forces the soft keyboard only when nothing is prefilled.
   */
  public static void showEnvelopeJoinDialog(final Context con, ViewGroup parent, CheckEnvelopeJoinInterface interfaceImpl) {
    checkInterface = interfaceImpl;
    View dialogView = LayoutInflater.from(con).inflate(R.layout.join_event_dialog, parent, false);
    eventCode = (BaseEditText) dialogView.findViewById(R.id.eventCode);
    eventCode.setImeActionLabel(Util.getString(R.string.title_attend_event), EditorInfo.IME_ACTION_DONE);
    eventCode.setCursorVisible(true);
    eventCode.requestFocus();
    joinButton = (AlphaBaseText) dialogView.findViewById(R.id.joinButton);
    joinButton.setOnClickListener(view -> joinEvent(view));
    loadingSpinner = (LoadingSpinner) dialogView.findViewById(R.id.loadingSpinner);
    loadingSpinner.stopLoading();
    loadingSpinner.setVisibility(View.GONE);
    // Returning false leaves the Done key's default handling in place after the join starts.
    eventCode.setFocusHandlersSingleLine(con, null, new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          joinEvent(v);
        }
        return false;
      }
    });
    eventCode.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Keeps the join button active only while the field holds text.
        if (eventCode.getText() == null || TextUtils.isEmpty(eventCode.getText().toString())) {
          joinButton.deactivate();
        } else {
          joinButton.activate();
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Inserting here re-runs the watcher; the second pass sees '#' first and stops. Typing "a"
        // yields "#a".
        if (s != null && s.length() > 0 && s.charAt(0) != '#') {
          s.insert(0, "#");
        }
      }
    });
    // setText runs the watcher, so a prefilled "abc" shows as "#abc".
    if (!TextUtils.isEmpty(_code)) {
      eventCode.setText(_code);
      joinButton.activate();
    } else {
      joinButton.deactivate();
    }
    eventJoinDialog = new AlertDialog.Builder(con, R.style.JoinEventDialogTheme).create();
    eventJoinDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
        if (TextUtils.isEmpty(_code)) {
          InputMethodManager imm = (InputMethodManager) con.getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
              InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
      }
    });
    dialogView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        hideKeyboard(view);
        eventJoinDialog.dismiss();
      }
    });
    eventJoinDialog.setView(dialogView);
    eventJoinDialog.setCanceledOnTouchOutside(false);
    eventJoinDialog.show();
    // The three-argument overload never resets _code, so clearing it on dismiss keeps a later
    // plain dialog from reusing the last prefill.
    eventJoinDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        _code = "";
      }
    });
  }

  /**
   * Prefill code, set by the four-argument overload and cleared when the dialog is dismissed.
   */
  private static String _code;

  public static void showEnvelopeJoinDialog(final Context con, ViewGroup parent, CheckEnvelopeJoinInterface interfaceImpl, String code) {
    // Must be stored before the call, because the three-argument overload reads _code while
    // building the dialog.
    _code = code;
    showEnvelopeJoinDialog(con, parent, interfaceImpl);
  }

  /**
   * Set while a call checks and submits: every open event screen and the timeline call this on the
   * same EventOBAssetsCreatedEvent.
   */
  private static final AtomicBoolean submittingToEventOB = new AtomicBoolean();

  /**
   * Reads the stored envelope id and local asset ids. It resubmits the active photos and videos
   * only when at least one of their asset ids is not yet in the envelope. A call made while an
   * earlier one is still checking or submitting does nothing, so each pick is submitted once.
   */
  public static void submitToEventOB() {
    // Atomically claims the flag; every path below must release it, either in onPostExecute or
    // after the submit task.
    if (!submittingToEventOB.compareAndSet(false, true)) {
      return;
    }

    new VoidTask() {
      Envelope envelope = null;
      List<AssetInterface> assets;
      boolean newData = false;

      @Override
      protected Void doInBackground(Void... voids) {
        try {
          // The stored JSON holds "envelope_id" and a "data" array of integer local ids.
          JSONObject submittedOB = PreferencesUtil.getEventOBPhotosSubmitted();
          if (submittedOB != null) {
            String envelopeId = JsonUtil.safeJsonString(submittedOB, "envelope_id");
            JSONArray ids = JsonUtil.safeJsonArray(submittedOB, "data");
            if (!TextUtils.isEmpty(envelopeId)) {
              envelope = Envelope.searchById(envelopeId);
            }
            // With no stored id or no matching envelope, nothing is queried and onPostExecute just
            // releases the flag.
            if (envelope == null) return null;
            Set<String> localIds = new HashSet<>();
            for (int i = 0; i < ids.length(); i++) {
              // Ids are turned into strings to match the LocalId column query.
              localIds.add(ids.getInt(i) + "");
            }
            List<Photo> photos = ModelUtil.searchIn(Photo.class, "LocalId", "Status ='active'", new ModelUtil.ParamsList(localIds));
            List<Video> videos = ModelUtil.searchIn(Video.class, "LocalId", "Status ='active'", new ModelUtil.ParamsList(localIds));
            assets = new ArrayList<>();
            assets.addAll(photos);
            assets.addAll(videos);
            Set<String> pids = new HashSet<>();
            for (Photo photo : photos) {
              pids.add(photo.getAssetId());
            }
            Set<String> vids = new HashSet<>();
            for (Video video : videos) {
              vids.add(video.getAssetId());
            }
            // newData is true if any photo or video asset id is missing. Example: photos with ids
            // {a, b} and an envelope photo list [a] give true.
            newData = !envelope.getPhotoIdList().containsAll(pids);
            if (!envelope.getVideoIdList().containsAll(vids)) {
              newData = true;
            }
          }
        }catch (Exception e){
          // An exception before newData is set leaves it false, so onPostExecute releases the flag
          // without submitting.
          ExceptionHandler.sendException(e);
        }
        return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (envelope != null && newData) {
          // All active picks are passed, not only the missing ones.
          EnvelopeSubmitController controller = new EnvelopeSubmitController(envelope);
          controller.setSelectedAssets(assets);
          EnvelopeSubmitTask task = new EnvelopeSubmitTask(new WeakReference<Context>(Util.getAnyContext()), controller) {
            @Override
            protected void onPostExecute(Void aVoid) {
              // Released only when the submit task finishes, so calls during the upload still
              // return early.
              submittingToEventOB.set(false);
              super.onPostExecute(aVoid);
            }
          };
          task.executeOnExecutor(ShareAndRequestTaskExecutor.getExecutor());
        } else {
          submittingToEventOB.set(false);
        }

      }
    }.executeOnExecutor(AsyncTaskExecutor.getExecutor());

  }


}
