/*
 * A comment panel for a photo: a RecyclerView of comments, an emoji-capable input box, a button
 * that switches between the soft keyboard and an emoji popup, and a send button. Typing non-blank
 * text enables sending; sending adds a temporary comment to the adapter, scrolls to it and starts
 * SendPhotoCommentTask. Comment lists arriving on the EventBus replace the adapter data and switch
 * the hint and comment icon on or off. buttonState is shared by the toggle, the back-key callback
 * and forceHideKeyboard. init registers the view with the EventBus and removeEvents undoes that.
 */
package com.brivora.shoto.views.social;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.brivora.shoto.GsonModels.CommentModelForFriend;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.social.SocialComentsAdapter;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.social.CommentsAndLikesFetchedByApiEvent;
import com.brivora.shoto.lib.eventbus.events.social.LikesCommentsViewsFetchedEvent;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.PhotoComment;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.tasks.SendPhotoCommentTask;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.dialogs.social.SocialDialog;
import com.brivora.shoto.views.images.BaseAppCompatImageView;
import com.brivora.shoto.views.textViews.BaseTextView;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.MyEmojiEditText;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialCommentsView extends FrameLayout {

    Context mContext;

    Gson gson;

    SocialComentsAdapter adapter;
    BaseRecyclerView listView;
    BaseTextView commentListHint;
    EmojiPopup emojiPopup;

    /**
     * Empty collections handed to the adapter at startup; the event handlers later give the
     * adapter their own data.
     */
    List<PhotoComment> data = new ArrayList<>();
    Map<String, Friend> friendHash = new HashMap<>();

    InputMethodManager imm;
    AssetInterface asset;

    BaseAppCompatImageView imageToggleKeyboard;
    BaseAppCompatImageView imageComment;

    /**
     * SHOW_EMOJI means the toggle shows the smiley icon and its next tap opens the emoji popup;
     * SHOW_KEYBOARD means the popup is open and the next tap returns to the keyboard.
     */
    @KeyboardButtonState
    int buttonState = SHOW_EMOJI;
    /**
     * Tracks the send icon so the drawable is swapped only when the state actually flips.
     */
    boolean isSendButtonActive = false;

    AppCompatImageView sendButton;

    RelativeLayout rlParent;

    public static final int SHOW_KEYBOARD = 0;
    public static final int SHOW_EMOJI = 1;

    /**
     * A source-only marker with no list of allowed values, so it documents buttonState but does
     * not restrict it to 0 or 1.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface KeyboardButtonState {
    }

    LinearLayout messageHolder;

    View translateView;

    MyEmojiEditText commentMessage;

    SocialDialog.SocialViewCallback socialViewCallback;

    public SocialCommentsView(Context context) {
        super(context);
        init(context);
    }

    public SocialCommentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SocialCommentsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

        mContext = context;

        gson = new Gson();

        View root = LayoutInflater.from(mContext).inflate(getLayout(), this);

        listView = root.findViewById(R.id.commentList);
        commentListHint = root.findViewById(R.id.commentListHint);
        messageHolder = root.findViewById(R.id.messageHolder);
        imageComment = root.findViewById(R.id.image_comment);
        commentMessage = root.findViewById(R.id.commentMessage);
        imageToggleKeyboard = root.findViewById(R.id.image_toggle_keyboard);
        sendButton = root.findViewById(R.id.sendButton);
        rlParent = root.findViewById(R.id.rl_parent);

        // The loading text stays until an event arrives; both handlers then switch it to the
        // empty-comments message.
        commentListHint.setText(Util.getString(R.string.loading_comments));

        adapter = new SocialComentsAdapter(mContext);
        adapter.setData(data, friendHash);

        listView.setLayoutManager(new LinearLayoutManager(mContext));
        listView.setAdapter(adapter);

        // From here on both onEvent methods receive events; the owner must call removeEvents to
        // end this registration.
        EventBus.getDefault().register(this);

        /**
         * Bind root view to popup
         */
        emojiPopup = EmojiPopup.Builder.fromRootView(rlParent).build(commentMessage);

        /**
         * Toggle send button
         */
        commentMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only text counts as empty: "  " keeps the button disabled, while " hi
                // " enables it.
                if (s.toString().trim().length() > 0) {
                    if (!isSendButtonActive) {
                        sendButton.setImageResource(R.drawable.ic_sent_mail_active);
                    }
                    isSendButtonActive = true;
                    sendButton.setEnabled(true);
                } else {
                    if (isSendButtonActive) {
                        sendButton.setImageResource(R.drawable.ic_sent_mail);
                    }
                    isSendButtonActive = false;
                    sendButton.setEnabled(false);
                }
            }
        });

        /**
         * Hide Empty View
         */
        commentMessage.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(socialViewCallback != null)
                        socialViewCallback.onHideEmptyView();
                }
                // Returning false lets the EditText still process the touch, so it gains focus and
                // places the cursor as usual.
                return false;
            }
        });

        /**
         * Reset the toggle button when the keyboard is closed with back
         */
        commentMessage.setCallback(new MyEmojiEditText.MyEmojiEditTextCallback() {
            @Override
            public void onKeyPreIme(int keyCode, KeyEvent event) {
                // Back closes the input without passing through toggleKeyboard, so the icon and
                // state are reset here to match.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    imageToggleKeyboard.setImageResource(R.drawable.ic_shoto_keyboard_smiley);
                    buttonState = SHOW_EMOJI;
                }
            }
        });

        commentMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the IME action to the default handling.
                return false;
            }
        });

        /**
         * Standard settings
         */
        imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                createComment();
            }
        });

        // Starts disabled to match isSendButtonActive being false; within this class only the
        // TextWatcher enables it, so createComment runs only with non-blank text.
        sendButton.setEnabled(false);

        imageToggleKeyboard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleKeyboard();
            }
        });
    }

    /**
     * Toggle either keyboard or emoji popup
     */
    private void toggleKeyboard() {
        // The callback is optional; every guarded call is skipped when setSocialViewCallback was
        // never called.
        if(socialViewCallback != null)
            socialViewCallback.onHideEmptyView();

        // Example: a first tap in SHOW_EMOJI shows the keyboard icon, sets SHOW_KEYBOARD and opens
        // the popup; the next tap hides the popup and brings back the keyboard.
        if (buttonState == SHOW_EMOJI) {
            imageToggleKeyboard.setImageResource(R.drawable.ic_shoto_keyboard);
            buttonState = SHOW_KEYBOARD;

            handleEventForEmoji();

            // Only opening the emoji popup is tracked; switching back to the keyboard is not.
            AnalyticsLib.track("emojikeyboard");
        } else {
            imageToggleKeyboard.setImageResource(R.drawable.ic_shoto_keyboard_smiley);
            buttonState = SHOW_EMOJI;

            handleEventForKeyboard();
        }
    }

    private void handleEventForKeyboard() {
        if(socialViewCallback != null)
            socialViewCallback.onHideEmptyView();

        if (translateView == null)
            translateView = messageHolder;

        // The popup is dismissed before the keyboard is requested, so only one input method is
        // open.
        hideEmojiPopUp();

        if (commentMessage.isFocused()) {
            showKeyboard();
        } else {
            // showSoftInput acts on the focused view, so focus moves to the input box first.
            commentMessage.requestFocus();
            showKeyboard();
        }
    }

    private void handleEventForEmoji() {

        if (translateView == null)
            translateView = messageHolder;

        if (commentMessage.isFocused()) {
            showEmojiPopUp();
        } else {
            commentMessage.requestFocus();
            showEmojiPopUp();
        }
    }

    /**
     * Open and close emoji popup
     */
    public void showEmojiPopUp() {
        // toggle() opens a closed popup, so checking isShowing first makes this an open-only call
        // that does nothing while shown.
        if (!emojiPopup.isShowing())
            emojiPopup.toggle();
    }

    public void hideEmojiPopUp() {
        if (emojiPopup.isShowing()) {
            emojiPopup.dismiss();
        }
    }

    public void setSocialViewCallback(SocialDialog.SocialViewCallback callback){
        socialViewCallback = callback;
    }

    /**
     * Create Comment Request
     */
    private void createComment() {

        // The local placeholder and the send task below both use the trimmed text.
        String comment = commentMessage.getText().toString().trim();

        // A null asset, or one owned by the current user, gets a user-photo placeholder; any other
        // owner gets a friend-photo model. Either way the placeholder appears before
        // SendPhotoCommentTask runs.
        if(asset == null) {
            adapter.addItemForUserPhoto(PhotoComment.createTempComment(comment));
        } else {
            if (asset.getUserId().equals(Constants.user_id())){
                adapter.addItemForUserPhoto(PhotoComment.createTempComment(comment));
            } else {
                CommentModelForFriend commentObject = CommentModelForFriend.createTempComment(comment);
                adapter.addItemForFriendPhoto(commentObject);
            }
        }

        // Scrolls to the placeholder just appended: with 4 items this is position 3.
        listView.scrollToPosition(adapter.getItemCount() - 1);

        // The task holds the context weakly and receives the item count including the new
        // placeholder.
        new SendPhotoCommentTask(new WeakReference<>(getContext()), asset, comment, adapter.getItemCount()).executeOnExecutor(AsyncTaskExecutor.getExecutor());

        // Clearing the text fires the TextWatcher, which disables the send button and restores its
        // idle icon.
        commentMessage.setText("");
        // Hint and icon are hidden because the list now holds at least the placeholder.
        commentListHint.setVisibility(GONE);
        imageComment.setVisibility(GONE);
    }

    public void setAsset(AssetInterface asset) {
        this.asset = asset;
    }

    public void showEmptyMessage() {
        // Only changes the text; callers decide whether the hint is visible.
        commentListHint.setText(Util.getString(R.string.empty_comment_message));
    }

    public SocialComentsAdapter getAdapter() {
        return adapter;
    }

    public BaseRecyclerView getListView() {
        return listView;
    }

    public BaseTextView getCommentListHint() {
        return commentListHint;
    }


    /**
     * Event catching comments for a separate album
     **/
    public void onEvent(LikesCommentsViewsFetchedEvent event) {

        // The asset is passed on each update, so a setAsset call made after init reaches the
        // adapter.
        adapter.setAssetInterface(asset);
        adapter.setData(event.getPhotoComments(), event.getFriendHash());
        // Hint and comment icon show only for an empty list; the hint text is set to the empty
        // message in every case, and it stays hidden when comments exist.
        commentListHint.setVisibility(event.getPhotoComments().isEmpty() ? VISIBLE : GONE);
        imageComment.setVisibility(event.getPhotoComments().isEmpty() ? VISIBLE : GONE);
        showEmptyMessage();
        listView.scrollToPosition(adapter.getItemCount() - 1);
    }

    /**
     * Updating comments for asset
     **/
    public void onEvent(CommentsAndLikesFetchedByApiEvent event) {
        JSONObject data = event.getData();

        adapter.setAssetInterface(asset);

        // Null data leaves the list untouched, and so does an empty comments array.
        if (data != null)
            try {
                JsonUtil.safeJsonArray(data, "likes");
                JSONArray commentsArray = JsonUtil.safeJsonArray(data, "comments");
                JsonUtil.safeJsonObject(data, "views");

                // Expected shape: comments holds one object keyed by the asset id whose value is
                // the comment array, e.g. {"comments":[{"<id>":[{...},{...}]}]}; a missing key
                // makes getJSONArray throw, which the catch below reports.
                if (commentsArray.length() > 0) {
                    JSONObject arrayWithKey = commentsArray.getJSONObject(0);
                    JSONArray realArray = arrayWithKey.getJSONArray(asset.getAssetId());

                    // Gson maps the array onto CommentModelForFriend objects; the anonymous
                    // TypeToken keeps the ArrayList element type at runtime.
                    List<CommentModelForFriend> friendComments = gson.fromJson(realArray.toString(), new TypeToken<ArrayList<CommentModelForFriend>>() {
                    }.getType());
                    showEmptyMessage();

                    if (friendComments != null) {
                        adapter.setDataForFriendPhoto(friendComments);

                        // Two comments hide the hint and icon; an empty array shows them with the
                        // empty message set just above.
                        if (friendComments.size() > 0){
                            commentListHint.setVisibility(GONE);
                            imageComment.setVisibility(GONE);
                        }
                        else{
                            commentListHint.setVisibility(VISIBLE);
                            imageComment.setVisibility(VISIBLE);
                        }

                        listView.scrollToPosition(adapter.getItemCount() - 1);
                    }
                }
            } catch (JSONException jsonEx) {
                // Parse failures are reported and leave the comment data as it was.
                ExceptionHandler.sendException(jsonEx);
            }
    }

    /**
     * Closes both inputs and returns the toggle to its initial SHOW_EMOJI state, as the back-key
     * callback does.
     */
    public void forceHideKeyboard(){
        hideKeyboard();
        hideEmojiPopUp();
        imageToggleKeyboard.setImageResource(R.drawable.ic_shoto_keyboard_smiley);
        buttonState = SHOW_EMOJI;
    }

    public void showKeyboard(){
        // SHOW_IMPLICIT marks the request as not explicitly made by the user.
        imm.showSoftInput(commentMessage, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyboard(){
        imm.hideSoftInputFromWindow(commentMessage.getWindowToken(), 0);
    }

    public void removeEvents() {
        // Balances the register call made in init.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Subclasses may swap the layout, but every id looked up in init must be present in it.
     */
    protected int getLayout() {
        return R.layout.social_comments_layout;
    }
}
