/*
 * Shows one asset's comments and likes, and lets the user like it, post comments and act on single
 * comments. setAsset loads the stored likes and comments in the background, starts a server fetch,
 * and then repeats that fetch every 10 seconds while the dialog stays visible. An
 * AssetCommentLikeEvent for the same asset reloads the local data. Sending, deleting and liking
 * run as tasks on the async executor. A long press opens a context menu with copy, report, and
 * delete for the user's own comments. Tapping the likes area opens an AssetLikesDialog.
 */
package com.brivora.shoto.views.dialogs;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.PhotoCommentsAdapter;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ResponseHandler;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AssetCommentLikeEvent;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Like;
import com.brivora.shoto.models.PhotoComment;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.threads.tasks.DeletePhotoCommentTask;
import com.brivora.shoto.threads.tasks.FetchAssetCommentsLikesTask;
import com.brivora.shoto.threads.tasks.SendPhotoCommentTask;
import com.brivora.shoto.threads.tasks.ToggleAssetLikeTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseListView;
import com.brivora.shoto.views.buttons.AlphaImageButton;
import com.brivora.shoto.views.buttons.BaseButton;
import com.brivora.shoto.views.dialogs.contextual.ContextMenuDialog;
import com.brivora.shoto.views.textViews.BaseEditText;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AssetCommentsDialog extends AssetSocialDialog {
    /**
     * Created on first use and reused for later taps.
     */
    AssetLikesDialog likesDialog;
    PhotoCommentsAdapter adapter;

    AlphaImageButton likeButton;
    BaseTextView likeButtonHint;
    BaseTextView commentListHint;
    BaseEditText commentMessage;
    BaseButton sendButton;
    View likesHolder;

    public AssetCommentsDialog(Context context) {
        super(context);

        this.context = context;
        // Registered on the bus so onEvent(AssetCommentLikeEvent) can reload the comments.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void setAnimations() {
        getWindow().setWindowAnimations(R.style.photo_comments_animation);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.dialog_photo_comments);
    }

    @Override
    protected void setupList() {
        listView = (BaseListView) findViewById(R.id.commentList);
        adapter = new PhotoCommentsAdapter(context);
        listView.setAdapter(adapter);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Each long press builds a new options menu for the comment at that row.
                PhotoComment item = AssetCommentsDialog.this.adapter.getItem(position);
                showCommentOptions(item);

                return true;
            }
        });
    }

    @Override
    protected void setupViews() {
        likeButton = (AlphaImageButton) findViewById(R.id.likeButton);
        likeButtonHint = (BaseTextView) findViewById(R.id.likeButtonHint);
        commentListHint = (BaseTextView) findViewById(R.id.commentListHint);
        commentMessage = (BaseEditText) findViewById(R.id.commentMessage);
        sendButton = (BaseButton) findViewById(R.id.sendButton);

        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the toggle through a task that holds only a weak reference to the context.
                // The icon is refreshed by a later data load.
                new ToggleAssetLikeTask(new WeakReference<Context>(getContext()), asset)
                        .executeOnExecutor(AsyncTaskExecutor.getExecutor());
            }
        });

        commentMessage.setFocusHandlerMultiLine(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.copyFrom(getWindow().getAttributes());

                // -2 is the value of WindowManager.LayoutParams.WRAP_CONTENT, so the window fits
                // its content while the field has focus.
                int h = -2;

                if (hasFocus) {
                    getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    // When the field loses focus, the window is sized to the device height minus
                    // Util.dpToPx(160).
                    h = Util.deviceDimensions().y - Util.dpToPx(160);
                }

                params.height = h;
                getWindow().setAttributes(params);
            }
        });

        commentMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only text also enables the button, but createComment trims it and
                // then sends nothing.
                if (s.toString().length() > 0) {
                    sendButton.activate();
                } else {
                    sendButton.deactivate();
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createComment();
            }
        });
        // Starts inactive because the message field starts empty.
        sendButton.deactivate();

        likesHolder = findViewById(R.id.likesHolder);
        likesHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLikesDialog();
            }
        });
        // Stays disabled until setLikeText receives at least one like.
        likesHolder.setEnabled(false);

        setupList();
    }

    private void showLikesDialog() {
        if (likesDialog == null) {
            likesDialog = new AssetLikesDialog(context);
        }

        // show() comes before setAsset because the dialog's onCreate, which runs on the first
        // show, creates the list adapter that the load fills.
        likesDialog.show();
        likesDialog.setAsset(asset);
    }

    @Override
    public void setAsset(AssetInterface asset) {
        super.setAsset(asset);

        // Loads the locally stored data first and scrolls to the newest comment.
        getData(true);

        // Fetches from the server as well. The data is reloaded when the matching
        // AssetCommentLikeEvent arrives.
        new FetchAssetCommentsLikesTask(asset).executeOnExecutor(ListAdapterExecutor.getExecutor());
        periodicFetch();
    }

    private void periodicFetch() {
        // The loop reschedules itself only while the dialog is showing. Once the check finds it
        // hidden, no further fetch is posted.
        if (isShowing()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new FetchAssetCommentsLikesTask(asset).executeOnExecutor(ListAdapterExecutor.getExecutor());
                    periodicFetch();
                }
            }, 10000);
        }
    }

    private void setLikeText(List<Like> likes) {
        likeButtonHint.setText(Like.getLikeText(likes));
        // The icon follows the asset's own liked flag, not the contents of the list.
        likeButton.setImageResource(
                asset.isLikedByUser() ?
                        R.drawable.icon_like_filled :
                        R.drawable.icon_like_unfilled);
        likesHolder.setEnabled(!likes.isEmpty());
    }

    private void createComment() {
        // The trimmed text is used for both the temporary row and the task, and blank text is not
        // sent.
        String message = commentMessage.getText().toString().trim();
        if (message.isEmpty()) {
            return;
        }

        // A temporary row is shown and scrolled into view before the send task starts. The task
        // gets the item count taken after that row was added.
        adapter.addItem(PhotoComment.createTempComment(message));
        listView.setSelection(adapter.getCount() - 1);

        new SendPhotoCommentTask(new WeakReference<Context>(getContext()), asset,
                message, adapter.getCount())
                .executeOnExecutor(AsyncTaskExecutor.getExecutor()
                );

        // Clearing the field also fires the TextWatcher, which turns the send button off again.
        commentMessage.setText("");
        commentMessage.hideKeyboard(context);
    }

    @Override
    protected void getData(final Boolean scrollBottom) {
        // The task is kept in dataTask and checks isCancelled between the likes step and the
        // comments step, so a cancelled load stops early.
        dataTask = new VoidTask() {
            List<PhotoComment> photoComments;
            List<Like> photoLikes;
            HashMap<String, Friend> friendHash;

            @Override
            protected Void doInBackground(Void... params) {
                if (isCancelled()) {
                    return null;
                }

                photoLikes = Like.getActiveByAsset(asset);
                // The likes are posted to the UI right away, so the like text can update while
                // comments and friends are still loading.
                setLikes();

                if (isCancelled()) {
                    return null;
                }

                photoComments = PhotoComment.getByAsset(asset);

                // Friends are looked up once for the set of distinct commenter ids.
                Set<String> comIds = new HashSet<>();
                for (PhotoComment com : photoComments) {
                    comIds.add(com.userId);
                }
                friendHash = getFriends(comIds);

                return null;
            }

            protected void setLikes() {
                ThreadUtil.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLikeText(photoLikes);
                    }
                });
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (isCancelled()) {
                    return;
                }

                super.onPostExecute(aVoid);

                adapter.setData(photoComments, friendHash);

                // The empty-list hint appears only when the loaded comment list is empty.
                commentListHint.setVisibility(photoComments.isEmpty() ?
                        View.VISIBLE : View.GONE);

                if (scrollBottom) {
                    listView.setSelection(adapter.getCount() - 1);
                }
            }
        };
        dataTask.executeOnExecutor(ListAdapterExecutor.getExecutor());
    }

    public void showCommentOptions(final PhotoComment comment) {
        // The menu is built as text-and-handler pairs. show() runs before setOptions hands them
        // over.
        final ContextMenuDialog contextDialog = new ContextMenuDialog(context, null);

        List<Pair<String, View.OnClickListener>> options = new ArrayList<Pair<String, View.OnClickListener>>();

        options.add(new Pair<String, View.OnClickListener>(
                Util.getString(R.string.copy),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                                .setPrimaryClip(ClipData.newPlainText("shoto comment: ", comment.message));
                        contextDialog.dismiss();
                        ToastUtil.makeShortToast(Util.getString(R.string.toast_comment_copy_success));
                    }
                }));

        // Only the user's own comments get a delete option. Copy and report are always offered.
        if (comment.isUsers()) {
            options.add(new Pair<String, View.OnClickListener>(
                    Util.getString(R.string.delete),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new DeletePhotoCommentTask(new WeakReference<Context>(getContext()), comment, asset)
                                    .executeOnExecutor(AsyncTaskExecutor.getExecutor());
                            contextDialog.dismiss();
                        }
                    }));
        }

        options.add(new Pair<String, View.OnClickListener>(
                Util.getString(R.string.report),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The comment is flagged by type name and id. The toast and analytics
                        // report run only in onSuccess, while the menu closes right away without
                        // waiting for the reply.
                        SyncAPI.flagItem(
                                "PhotoComment",
                                comment.photoCommentId,
                                new ResponseHandler() {
                                    @Override
                                    public void onSuccess(String response) {
                                        ToastUtil.makeShortToast(Util.getString(R.string.toast_comment_report_success));
                                        AnalyticsLib.reportedComment(comment.photoCommentId);
                                    }
                                });

                        contextDialog.dismiss();
                    }
                }));


        contextDialog.show();
        contextDialog.setOptions(options);
    }

    public void onEvent(AssetCommentLikeEvent e) {
        // Events with no id or for another asset are ignored.
        if (e.getAssetId() != null && e.getAssetId().equals(asset.getAssetId())) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    // The reload is started on the UI thread, without scrolling to the bottom.
                    getData(false);

                }
            });
        }
    }
}
