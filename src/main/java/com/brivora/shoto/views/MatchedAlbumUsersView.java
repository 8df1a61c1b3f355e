/*
 * Shows a header card with a GIF icon, title texts, a select-all label and a horizontal list of
 * matched friends that has an add button. Construction inflates the layout and wires the avatar
 * list. The first setFriends call loads the GIF, plays it once, then reveals the list header and
 * starts a replay loop; loopGeneration cancels that loop on detach and restarts it on attach. One
 * SetNotifier of selected friends is shared by this view, the adapter and the chooser dialog. Both
 * an AddMemberEvent and closing the dialog reduce the matched friends to that selection. Asset
 * selection drives the select-all label.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.activeandroid.Model;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.albums.AlbumViewSectionedPhotosAdapter;
import com.brivora.shoto.adapters.lists.friends.MatchedAlbumFriendsAdapter;
import com.brivora.shoto.feature.smartShare.SmartShareAllContactsAdapter;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.GIFAnimationCompleteCallback;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.addMember.AddMemberEvent;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.views.dialogs.FriendChooserDialogNew;
import com.brivora.shoto.views.dialogs.search.FriendSearchDialog;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.listElements.HorizontalItemDecoration;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class MatchedAlbumUsersView extends RelativeLayout {

    public MatchedAlbumUsersView(Context context){
        super(context);
        init(context);
    }

    public MatchedAlbumUsersView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }


    BaseTextView message, title, photosText, selectAll, subtitle;
    GifImageView icon;
    ViewGroup listHeader;

    BaseRecyclerView avatarList;
    MatchedAlbumFriendsAdapter avatarListAdapter;
    SetNotifier<AssetInterface> selectedAssets;
    ListDataChangedInterface dataChangedListener;
    ListDataChangedInterface oldCallback = null;
    List<AssetInterface> assets;
    View.OnClickListener listener;
    GIFAnimationCompleteCallback callback;
    AlbumViewSectionedPhotosAdapter.AlbumViewSectionedPhotosAdapterCallback adapterCallback;
    int iconType = 0;
    boolean initialized = false;
    private List<Model> matchedFriends;
    private SetNotifier<Model> selectedFriends;
    AlbumInterface album;
    private int loopGeneration = 0;
    private int loopDuration = 0;

    /**
     * Runs from both constructors, so the getLayout override in a subclass is called before that
     * subclass's own field initializers have run. The list header stays hidden until startAndSetup
     * reveals it 2 s after the GIF first plays. Registering on the event bus is what routes
     * AddMemberEvent to onEvent.
     */
    protected void init(Context context) {
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        avatarList = findViewById(R.id.avatarList);
        icon = findViewById(R.id.icon);
        title = findViewById(R.id.title);
        subtitle = findViewById(R.id.subtitle);
        message = findViewById(R.id.message);
        photosText = findViewById(R.id.photosText);
        selectAll = findViewById(R.id.selectAll);
        listHeader = findViewById(R.id.listHeader);
        listHeader.setVisibility(View.GONE);
        setupAvatarList();

        initialized = false;

        resetElement();

        this.setClipChildren(false);

        EventBus.getDefault().register(this);

    }

    protected void setupAvatarList(){
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        avatarList.setLayoutManager(llm);

        // Splits the screen width less 30 dp into five slots and keeps what is left of each slot
        // after a medium avatar as the gap. For example, a 1080 px screen where 30 dp is 90 px
        // gives 198 px per slot, and the gap is 198 minus the avatar width.
        int dividerWidthLeft = ((Util.deviceDimensions().x - Util.dpToPx(30)) / 5) - AvatarIconView.size.medium.value();
        avatarList.addItemDecoration(new HorizontalItemDecoration(dividerWidthLeft));
        this.avatarListAdapter = new MatchedAlbumFriendsAdapter(AvatarIconView.size.medium);

        this.avatarList.setAdapter(this.avatarListAdapter);
        // Forwards the adapter's select-all state to adapterCallback; nothing happens until
        // setAdapterCallback has supplied one.
        this.avatarListAdapter.setCallback(new MatchedAlbumFriendsAdapter.MatchedAlbumFriendsAdapterCallback() {
            @Override
            public void onToggle(boolean allSelected) {
                if(adapterCallback!=null){
                    adapterCallback.onToggle(allSelected);
                }
            }
        });

        this.avatarList.setClipChildren(false);
        this.setClipChildren(false);

        // Both start empty so that onEvent and the add button have collections to work on before
        // setFriends replaces them.
        selectedFriends = new SetNotifier<>();
        matchedFriends = new ArrayList<>();
    }

    /**
     * Replay loop. Every call restarts the GIF from its first frame 2 s later and schedules the
     * next call after duration ms. It stops when the view is detached from the window. The icon's
     * drawable must be a GifDrawable or the cast throws.
     */
    private void startAgain(int duration){
        // Captures the generation when the task is scheduled; attach and detach both increment
        // loopGeneration, so these two pending tasks then return without acting.
        final int generation = loopGeneration;
        ThreadUtil.postToUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                if(generation != loopGeneration) return;
                GifDrawable gif = (GifDrawable) icon.getDrawable();
                gif.stop();
                gif.reset();
                gif.start();
            }
        }, 2000);

        // The next cycle is counted from this call, not from the restart. For a 3000 ms GIF first
        // played at 0, restarts fall at 4 s, 7 s and 10 s, one every duration ms.
        ThreadUtil.postToUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                if(generation != loopGeneration) return;
                startAgain(duration);
            }
        }, duration);
    }

    /**
     * Plays the GIF once and records loopDuration so that onAttachedToWindow can resume the loop
     * later.
     */
    private void startAndSetup(int duration){
        GifDrawable gif = (GifDrawable) icon.getDrawable();
        gif.start();
        loopDuration = duration;
        final int generation = loopGeneration;

        ThreadUtil.postToUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                // Only the loop start checks the generation. The header is shown and callback
                // fires after 2 s even if the view was detached or reattached in the meantime.
                if(generation == loopGeneration) startAgain(duration);
                MatchedAlbumUsersView.this.listHeader.setVisibility(View.VISIBLE);

                if(callback!=null){
                    callback.onComplete();
                }
            }
        }, 2000);
    }

    /**
     * A hook for subclasses; init calls it and ignores the result.
     */
    public Boolean resetElement(){
        // Override this to reset the element, return true for a successful reset
        return true;
    }

    /**
     * The select-all label is only kept in sync when oldCallback is non-null. Otherwise the
     * selected set's callback is left unchanged.
     */
    public void setOnDataChangedListener(SetNotifier<AssetInterface> selected, List<AssetInterface> assets, ListDataChangedInterface oldCallback) {
        this.dataChangedListener = oldCallback;
        this.assets = assets;
        this.selectedAssets = selected;

        if (this.dataChangedListener != null) {
            this.selectedAssets.setCallback(new ListDataChangedInterface() {
                @Override
                public void dataChanged() {
                    // When every asset is selected, the label offers to deselect all. Otherwise it
                    // offers to select all. The outer listener is told afterwards.
                    if (selectedAssets.containsAll(MatchedAlbumUsersView.this.assets)) {
                        MatchedAlbumUsersView.this.setSelectAllText(Util.getString(R.string.deselect_all));
                    } else {
                        MatchedAlbumUsersView.this.setSelectAllText(Util.getString(R.string.select_all));
                    }
                    if (MatchedAlbumUsersView.this.dataChangedListener != null)
                        MatchedAlbumUsersView.this.dataChangedListener.dataChanged();
                }
            });
        }
    }


    /**
     * A null listener leaves whatever listener selectAll already had.
     */
    public void setClickListener(final View.OnClickListener clickListener){
        listener = clickListener;
        if(listener!=null){
            selectAll.setOnClickListener(listener);
        }
    }

    public void setAnimationCompleteCallback(final GIFAnimationCompleteCallback callback){
        this.callback = callback;
    }

    public void setSelectAllText(String selectAll){
        this.selectAll.setText(selectAll);
    }

    public void setTitle(String title){
        this.title.setText(title);
    }

    public void setSubtitle(String subtitle) { this.subtitle.setText(subtitle); }

    public void setMessage(SpannableString message){
        this.message.setText(message);
    }

    /**
     * Read by the task that setFriends posts, so it takes effect only if it is set before that
     * first task runs.
     */
    public void setIconType(int iconType) { this.iconType = iconType; }

    public void setPhotoCount(String text){
        this.photosText.setText(text);
    }


    /**
     * Keeps the caller's own list and set rather than copies, so onEvent and the dialog's dismiss
     * handler later clear and refill the same list the caller passed. The adapter gets this view's
     * addButtonListener.
     */
    public void setFriends(AlbumInterface album, List<Model> friends, int small, SetNotifier<Model> selectedFriends, View.OnClickListener addFriendsListener){
        this.matchedFriends = friends;
        this.selectedFriends = selectedFriends;
        this.album = album;
        this.avatarListAdapter.setData(album, friends, small, selectedFriends, addButtonListener);
        // The GIF is loaded and started only once per view. Later calls only refresh the adapter
        // data.
        if(!initialized) {
            initialized = true;
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    int id = iconType==0?R.raw.share_and_get : (iconType==1?R.raw.share:0);
                    MatchedAlbumUsersView.this.icon.setImageResource(id);

                    GifDrawable gif = (GifDrawable) MatchedAlbumUsersView.this.icon.getDrawable();
                    // The GIF's total play time becomes both the first delay in startAndSetup and
                    // the period of the replay loop.
                    int duration = gif.getDuration();
                    startAndSetup(duration);
                }
            });
        }
    }

    /**
     * Replaces the shared selection with the event's list. The matched friends then become that
     * selection, or stay as they were if it is empty. For example, matched [A, B, C] with [B]
     * selected becomes [B], and with nothing selected stays [A, B, C].
     */
    public void onEvent(AddMemberEvent event){
        selectedFriends.clear();
        selectedFriends.addAll(event.getSelectedList());
        // The copy is needed because matchedFriends is cleared next. Without it, an empty
        // selection would leave the list empty instead of keeping the old friends.
        List<Model> combine = new ArrayList<>();
        combine.addAll(selectedFriends);

        if(combine.isEmpty()){
            combine.addAll(matchedFriends);
        }

        matchedFriends.clear();
        matchedFriends.addAll(combine);
        combine.clear();

        // Pushes the new list, the selection and the count to the adapter, then rebuilds it with
        // the count as the third setData argument.
        this.avatarListAdapter.setFriends(matchedFriends);
        this.avatarListAdapter.setSelectedFriends(selectedFriends);
        this.avatarListAdapter.setTotalFriends(matchedFriends.size());
        this.avatarListAdapter.setData(album, matchedFriends, matchedFriends.size(), selectedFriends, addButtonListener);
    }

    /**
     * Opens the friend chooser on the same selectedFriends set, so picks made in the dialog change
     * this view's selection directly.
     */
    View.OnClickListener addButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FriendChooserDialogNew dialog = new FriendChooserDialogNew(view.getContext(), 0, selectedFriends);
            dialog.setFromRequest(true);
            dialog.setAlbum(album);
            dialog.setComingFrom(FriendSearchDialog.EXPANDED_CARD);
            dialog.setSelectedFriends(selectedFriends);
            dialog.setAssetInterfaces(assets);
            // Read each time the dialog opens, so setDisableDisappearingShare affects the next
            // dialog but not one already showing.
            dialog.setDisableDisappearingShare(disableDisappearingShare);
            dialog.setDialogType(5);
            dialog.setAdapter(new SmartShareAllContactsAdapter());
            dialog.setSmartShareDialogType(PhotosShareDialog.TYPE_ADD_MEMBER);
            dialog.doYourJob();
            dialog.slideUp();
            dialog.updateSmartShareView(true);
            // Applies the same merge as onEvent but does not refresh the adapter. The list only
            // changes on screen when the adapter is next updated.
            dialog.setOnDismissListener(dialogInterface -> {
                // Keep the selected friends, or the current ones if nothing was selected
                if(matchedFriends == null) {
                    matchedFriends = new ArrayList<>();
                }
                List<Model> combine = new ArrayList<>();
                combine.addAll(selectedFriends);
                if(combine.isEmpty()){
                    combine.addAll(matchedFriends);
                }

                matchedFriends.clear();
                matchedFriends.addAll(combine);
                combine.clear();

                // Logs the merged friend count as a string property.
                AnalyticsLib.track("Album match card add friends", new EventProperties("count", ""+matchedFriends.size()));
            });
            AnalyticsLib.track("Albumsharedpeopleviewnew", new EventProperties(Util.getString(R.string.source), Util.getString(R.string.suggestions)));
        }
    };

    private boolean disableDisappearingShare = false;

    public void setAdapterCallback(AlbumViewSectionedPhotosAdapter.AlbumViewSectionedPhotosAdapterCallback adapterCallback) {
        this.adapterCallback = adapterCallback;
    }

    public void setDisableDisappearingShare(boolean disableIt) {
        this.disableDisappearingShare = disableIt;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Invalidates any pending loop tasks first, so a reattach never leaves two loops running.
        // It resumes only once startAndSetup has recorded a duration.
        loopGeneration++;
        if(loopDuration > 0){
            startAgain(loopDuration);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Makes every task already posted by startAgain or startAndSetup skip its loop step.
        loopGeneration++;
        super.onDetachedFromWindow();
    }

    /**
     * Protected so subclasses can supply another layout; that layout must still contain every id
     * that init looks up.
     */
    protected int getLayout(){
        return R.layout.view_first_time_swap_album_activity_top_bar;
    }
}
