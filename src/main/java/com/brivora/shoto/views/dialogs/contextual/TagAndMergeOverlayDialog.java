/*
 * Shows a bottom-anchored, full-width dialog with a horizontal list of friends and then contacts,
 * used either to pick people for a merge (MERGE) or to tag a face (any other mode). Showing the
 * dialog loads the list on a background executor and retries once after 700 ms if nothing has
 * arrived. Typing in the search box replaces any pending search with a new filtering task. In
 * merge mode a tap goes to the outer listener. Otherwise a tap runs one tagging task: it calls the
 * server, reloads the face, rewrites that album's faces_found notifications, then notifies the
 * listener and dismisses.
 */
package com.brivora.shoto.views.dialogs.contextual;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.bumptech.glide.Glide;
import com.brivora.shoto.R;
import com.brivora.shoto.feature.smartShare.SmartShareSmallHorizontalAdapter;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.util.ContactsInviteUtil;
import com.brivora.shoto.lib.util.SupportUtil;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.presenter.dialog.TagToastPresenter;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.tasks.GroupTagTask;
import com.brivora.shoto.threads.tasks.MergeTask;
import com.brivora.shoto.threads.tasks.ModelUpdaterTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.dialogs.AbstractAppCompatDialog;
import com.brivora.shoto.views.empty.NoResultsFoundView;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.images.BaseAppCompatImageView;
import com.brivora.shoto.views.images.ToggleShareAvatarIconView;
import com.brivora.shoto.views.textViews.BaseEditText;
import com.brivora.shoto.views.textViews.BaseTextView;
import com.skyfishjy.library.RippleBackground;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Mode comes from forWhich; header avatars come from faceGsons or, if set later, from face.
 */
public class TagAndMergeOverlayDialog extends AbstractAppCompatDialog {
    /**
     * Receives the tapped model together with the adapter's current selection list, the same list
     * instance the adapter mutates.
     */
    public interface IListener {
        void onItemCLick(Model item, List<Model> selectedList);
    }

    // region Constants
    public static final int MERGE = 1;
    /**
     * Mode values for forWhich; the code only ever tests for MERGE, so this value and any other
     * non-MERGE value take the tagging path.
     */
    public static final int TAG_UNTAG = 2;
    // endregion

    // region Fields
    private BaseRecyclerView rv;
    private LinearLayout llContainer;
    private FrameLayout fmContainer;
    private BaseEditText etSearch;
    private BaseTextView tvHeader;
    private AvatarIconView avatar;
    private LinearLayout linSelectedFaceGroup;
    private NoResultsFoundView emptyView;
    private BaseAppCompatImageView imageClear;
    private RippleBackground ripple;
    private TagAndShareOverlayAdapter adapter;
    /**
     * Set true when a tag task starts and false when it finishes; while true, setTagAsync ignores
     * further taps, so at most one tag task from this dialog is in flight.
     */
    private AtomicBoolean alreadyTagging;

    /**
     * Unfiltered list of Friend and Contact models filled by loadFriendsAndContacts; search
     * results are shown separately and this list is restored when the query becomes empty.
     */
    private List<Object> models = new ArrayList<>();
    /**
     * Face being tagged; may be looked up from faceId during loading and is replaced by the
     * reloaded database row after a successful tag.
     */
    private Face face;
    private String faceId;
    private String albumId;

    private IListener itemTapListener;
    private String searchText = "";

    private int forWhich;
    /**
     * Faces already tagged; in merge mode, friends or contacts whose otherId or contactId match
     * are moved to the front and drawn with a border.
     */
    private List<Face> taggedFaces;
    /**
     * Most recent search task; it is cancelled before a new search starts and when the query is
     * cleared.
     */
    private VoidTask searchTask;
    /**
     * Faces drawn as stacked thumbnails in the header; a null value lets setFace show the single
     * avatar instead.
     */
    private ArrayList<Face> faceGsons = new ArrayList<>();

    /**
     * Chooses group tagging over single-face tagging in setTagAsync; reset to false in setupViews
     * and whenever a tap leaves the selection empty.
     */
    boolean shouldTagGroup;


    // endregion

    // region Constructors
    public TagAndMergeOverlayDialog(Context context, List<Face> taggedFaces, int forWhich, ArrayList<Face> faceGsons) {
        // setupDefault must run before setupViews, because the findViewById calls only work once
        // the content view is set.
        super(context, 0);
        this.forWhich = forWhich;
        this.taggedFaces = taggedFaces;
        this.faceGsons = faceGsons;
        setupDefault( getLayout() );
        setupViews();

    }

    // endregion

    // region Override Methods
    @Override
    protected void setupDefault( int layoutId ) {
        // The no-title feature has to be requested before setContentView, which is called a few
        // lines below.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        getWindow().setBackgroundDrawable( new ColorDrawable( Util.getColor(R.color.transparent) ) );
        getWindow().getAttributes().windowAnimations = R.style.dialog_animation_bottom;
        setContentView( getLayout() );
        setCancelable( true );
        // Copies the current window attributes so only gravity and width change: the dialog sits
        // at the bottom and spans the device width.
        final WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom( getWindow().getAttributes() );
        wmlp.gravity = Gravity.BOTTOM;
        wmlp.width = Util.deviceDimensions().x;
        getWindow().setAttributes( wmlp );
    }

    private void setupViews() {
        ripple = findViewById(R.id.ripple);
        avatar = findViewById( R.id.avatar );
        avatar.setVisibility(View.GONE);
        rv =  findViewById( R.id.rv );
        etSearch = findViewById( R.id.et_search );
        // Only merge mode gets the merge-specific hint; tagging keeps the layout's hint.
        if(forWhich == MERGE){
            etSearch.setHint(getContext().getResources().getString(R.string.search_friends_to_merge));
        }
        tvHeader = findViewById( R.id.tv_header );
        imageClear = findViewById( R.id.image_clear );
        llContainer = findViewById( R.id.ll_container );
        fmContainer =  findViewById( R.id.fm_container );
        emptyView = findViewById( R.id.emptyView );
        // Stays hidden until the shown list comes out empty, through handleEmptyResult.
        emptyView.setVisibility(View.GONE);

        this.adapter = new TagAndShareOverlayAdapter();
        // Horizontal, non-reversed layout, so friends and contacts scroll sideways in list order.
        rv.setLayoutManager( new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false) );
        rv.setAdapter( adapter );

        alreadyTagging = new AtomicBoolean( false );

        linSelectedFaceGroup = findViewById( R.id.linSelectedFaceGroup );
        // Tapping the stacked thumbnails closes the dialog.
        linSelectedFaceGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setUpMergeImageView();
        shouldTagGroup = false;
    }

    /**
     * Builds one bordered circular image per face in faceGsons, loads it with Glide and lets
     * addDraggedView decide whether it is shown or only counted.
     */
    private void setUpMergeImageView() {
        if(faceGsons != null && faceGsons.size() > 0){
            linSelectedFaceGroup.setVisibility(View.VISIBLE);
            avatar.setVisibility(View.GONE);
            for (int i=0 ;i<faceGsons.size() ;i++){
                CircleImageView draggedImageView = new CircleImageView(getContext());
                int size = (int)getContext().getResources().getDimension(R.dimen.dragged_image_dimen_new);
                draggedImageView.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                draggedImageView.setBorderColor(Color.WHITE);
                draggedImageView.setBorderWidth((int)getContext().getResources().getDimension((R.dimen.selected_face_group_border_width)));
                Glide.with(getContext()).load(faceGsons.get(i).getDisplayUrl()).into(draggedImageView);
                addDraggedView(draggedImageView);
            }
        }else if(face != null) {
            linSelectedFaceGroup.setVisibility(View.GONE);
            avatar.setVisibility(View.VISIBLE);
            avatar.setFace(face);
        }
    }

    /**
     * Keeps the header to at most three thumbnails plus a counter. Each call branches on how many
     * children the group already has. For five faces: face 1 is added plainly, faces 2 and 3 get
     * the left margin so they overlap, face 4 adds a counter reading "+1" with tag 4 instead of
     * its image, and face 5 raises the tag to 5 and shows "+2".
     */
    private void addDraggedView(CircleImageView draggedImageView) {
        if(linSelectedFaceGroup.getChildCount() >= 1 && linSelectedFaceGroup.getChildCount() < 3) {
            LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams)draggedImageView.getLayoutParams();
            linearLayoutParams.leftMargin = (int)getContext().getResources().getDimension(R.dimen.left_margin_minus_20);
            draggedImageView.setLayoutParams( linearLayoutParams);
            linSelectedFaceGroup.addView(draggedImageView);
            draggedImageView.setVisibility(View.VISIBLE);
        }else if(linSelectedFaceGroup.getChildCount() == 3) {
            final View countView = LayoutInflater.from(getContext()).inflate(R.layout.count_view, null);
            TextView txtCount = countView.findViewById(R.id.txtCount);
            final int width = (int)getContext().getResources().getDimension(R.dimen.count_view_border_width);
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(width, width);
            linearLayoutParams.leftMargin = (int)getContext().getResources().getDimension(R.dimen.left_margin_minus_20);
            countView.setLayoutParams( linearLayoutParams);
            if(txtCount != null) {
                txtCount.setText("+1");
                txtCount.setTag(4);
            }
            linSelectedFaceGroup.addView(countView );
            countView.setVisibility(View.VISIBLE);
        }else if(linSelectedFaceGroup.getChildCount() > 3) {
            final View lastView = linSelectedFaceGroup.getChildAt(linSelectedFaceGroup.getChildCount() - 1);
            if(lastView != null) {
                final TextView txtCount = lastView.findViewById(R.id.txtCount);
                if(txtCount != null) {
                    // The tag holds the total number of faces seen so far; the label shows that
                    // total minus the three thumbnails drawn.
                    int count = (Integer)txtCount.getTag();
                    txtCount.setText("+"+(++count - 3));
                    txtCount.setTag(count);
                }
            }
        }else {
            linSelectedFaceGroup.addView(draggedImageView);
            draggedImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Drops the model from the adapter's selection and redraws, but only when it is currently
     * selected; otherwise nothing changes.
     */
    public void changeSelectedListData(Model model){
        if (adapter != null){
            adapter.changeSelectedListItems(model);
        }
    }
    @Override
    public void show() {
        super.show();
        start();
    }
    // endregion

    // region Getters & Setters
    public void setAlbumId( String albumId ) {
        this.albumId = albumId;
    }

    public void setFaceId( String faceId ) {
        this.faceId = faceId;
    }

    /**
     * The avatar is updated only when faceGsons is null; when a face list was given, its stacked
     * header stays. The stored face is also what the loader and the tag task use.
     */
    public void setFace( Face face ) {
        this.face = face;
        if(faceGsons == null) {
            if (face != null) {
                linSelectedFaceGroup.setVisibility(View.GONE);
                avatar.setVisibility(View.VISIBLE);
                avatar.setFace(face);
            }
        }
    }

    // endregion

    // region Custom Methods
    private void start() {
        loadFriendsAndContacts();
        // Posted on the list view, so the check runs on the UI thread 700 ms later. models is only
        // filled in onPostExecute on that same thread, which keeps the size check consistent.
        rv.postDelayed( new Runnable() {
            @Override
            public void run() {
                // The retry runs only when nothing has arrived yet.
                if ( models.size() == 0 ) {
                    loadFriendsAndContacts();
                }
            }
        }, 700 );
        // Listeners are attached straight away, before any data has arrived.
        setupListeners();
    }

    /**
     * Reads the database in the background, then publishes on the UI thread: friends first
     * (sorted), then contacts. In tagging mode, the person the face is already tagged to is
     * preselected and moved to the front.
     */
    private void loadFriendsAndContacts() {
        new VoidTask() {
            Model model ;
            List<Object> loaded = new ArrayList<>();
            @Override
            protected Void doInBackground( Void... params ) {
                // Only tagging mode looks up the current tag. A null face returns early with
                // nothing loaded, so onPostExecute clears the list and the header reads "(0)".
                if ( forWhich != MERGE ) {
                    if ( face == null && !TextUtils.isEmpty( faceId ) )
                        face = Face.searchById( faceId );
                    if ( face == null )
                        return null;

                    // A friend match by otherId is preferred; the contact lookup by contactId only
                    // runs when no friend was found.
                    if ( face.isTagged() ) {
                        if ( !face.isOtherIdEmpty() ) {
                            //user is already tagged under a friend
                            model = new Select().from( Friend.class ).where( "OtherId = ?", face.otherId ).executeSingle();
                        }

                        if ( model == null && !face.isContactIdEmpty() ) {
                            //user is already tagged under a contact
                            model = new Select().from( Contact.class ).where( "ContactId = ?", face.contactId ).executeSingle();
                        }
                    }
                }
                List<Friend> friendList = Friend.getAllActiveAndSuggestedFriendModels();
                List<Contact> contactList = ContactsInviteUtil.getContactsForTagging();
                // Only the friends are sorted; contacts follow in the order ContactsInviteUtil
                // returns them.
                Friend.sort( friendList );


                loaded.addAll( friendList );
                loaded.addAll( contactList );

                return null;
            }

            @Override
            protected void onPostExecute( Void aVoid ) {
                super.onPostExecute( aVoid );
                // Clearing first means the 700 ms retry replaces the list rather than appending a
                // second copy.
                models.clear();
                models.addAll( loaded );
                // The tagged model becomes the whole selection. Any equal entry is removed before
                // the insert at index 0, so the model appears once, at the head.
                if ( model != null ) {
                    List<Model> selectedList = new ArrayList<>();
                    selectedList.add( model );
                    adapter.setSelectedList( selectedList );

                    //push model to the top.
                    models.remove( model );
                    models.add( 0, model );
                }
                // The tagged-faces reordering only applies in merge mode, and only after the
                // loaded list is in place.
                if(forWhich == MERGE){
                    if(taggedFaces != null){
                        reorderFriendsListBasedOnTaggedContacts();
                    }
                }
                adapter.setData( models );
                // For example, 12 loaded people make the header read the contacts label followed
                // by " (12)".
                String number = " (" + models.size() + ")";
                tvHeader.setText(Util.getString(R.string.shoto_contacts) + number);
            }
        }.executeOnExecutor( DialogLoaderExecutor.getExecutor() );
    }

    /**
     * For each tagged face in order, scans the list and moves every matching friend (by otherId)
     * or contact (by contactId) to index 0. Moving the element at j to the front shifts only
     * earlier elements, so the scan does not skip anyone. Matches for later tagged faces end up
     * ahead of earlier ones: with tagged faces A then B, the list starts B, A.
     */
    private void reorderFriendsListBasedOnTaggedContacts() {
        if(taggedFaces != null ){
            for (int i = 0; i < taggedFaces.size(); i++) {
                for (int j=0; j< models.size() ; j++){
                    Model model = (Model) models.get(j);
                    if(model instanceof Friend){
                        Friend friend = (Friend) model;
                        if (!TextUtils.isEmpty(friend.otherId) && friend.otherId.equals(taggedFaces.get(i).otherId)) {
                            //If a user is Tagged, shift it to the start of the list
                            models.remove(model);
                            models.add(0, model);
                        }
                    }else if ( model instanceof Contact){
                        Contact contact = (Contact) model;
                        if (!TextUtils.isEmpty(contact.contactId) && contact.contactId.equals(taggedFaces.get(i).contactId)) {
                            //If a user is Tagged, shift it to the start of the list
                            models.remove(model);
                            models.add(0, model);
                        }
                    }
                }
            }
        }
    }
    public void setShouldTagGroup(boolean check) {
        shouldTagGroup = check;
    }

    /**
     * Wires search, item taps, the clear button and tap-outside dismissal; this runs from start,
     * after the dialog is shown.
     */
    private void setupListeners() {

        etSearch.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence charSequence, int i, int i1, int i2 ) {

            }

            @Override
            public void onTextChanged( CharSequence charSequence, int i, int i1, int i2 ) {

            }

            @Override
            public void afterTextChanged( Editable editable ) {
                // Every edit, including the clear button setting empty text, goes through
                // performSearch.
                performSearch( editable.toString() );
            }
        } );

        adapter.setTagAndShareIListener( new IListener() {
            @Override
            public void onItemCLick( Model item, List<Model> selectedList ) {
                // Merge mode only reports the tap; tagging mode drops group tagging once nothing
                // is selected, then tags the face with the tapped person.
                if(forWhich == MERGE){
                    if(itemTapListener != null){
                        itemTapListener.onItemCLick(item,adapter.selectedList);
                    }
                }else {
                    if(selectedList.isEmpty()){
                        shouldTagGroup = false;

                    }
                    setTagAsync( item );
                }

            }
        } );

        imageClear.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                etSearch.setText( "" );
            }
        } );
        // The no-op handler makes this container consume its own taps; taps on fmContainer close
        // the dialog.
        llContainer.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {}
        } );
        fmContainer.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                dismiss();
            }
        } );
    }

    /**
     * Taps are ignored while alreadyTagging is true. Whatever the server outcome, onPostExecute
     * reports to the listener and dismisses the dialog.
     */
    private void setTagAsync( final Model model ) {
        if ( !alreadyTagging.get() ) {
            new VoidTask() {
                ProgressDialog progressDialog;
                String groupTaggedName = "";
                boolean isEdit = false, isDelete = false;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    alreadyTagging.set( true );
                    // The progress dialog comes from SupportUtil and is dismissed in onPostExecute
                    // if it is showing.
                    progressDialog = SupportUtil.createProgressDialog( getContext(), Util.getString(R.string.tagging) );
                }

                @Override
                protected Void doInBackground( Void... voids ) {
                    // With no face there is no server call, but onPostExecute still notifies the
                    // listener and dismisses.
                    if ( face == null )
                        return null;

                    // Group tagging sends the face's group id and reports the result through a
                    // toast.
                    if(shouldTagGroup){
                        String otherId = "", contactId = "";
                        if ( model instanceof Friend ) {
                            final Friend friend = (Friend) model;
                            otherId = friend.otherId;
                        } else if ( model instanceof Contact ) {
                            final Contact contact = (Contact) model;
                            contactId = contact.contactId;
                        }

                        // Three cases decide the flags. Tapping the person the face is already
                        // tagged to sets isDelete and blanks both ids. Tagging an untagged face
                        // sets isEdit. Retagging to someone else leaves both false.
                        if ( face.isTagged() && isSameModel( face, model ) ) {
                            //tapping the already tagged contact removes the tag
                            isDelete = true;
                            otherId = "";
                            contactId = "";
                        } else if ( !face.isTagged() ) {
                            isEdit = true;
                        } else {
                            isEdit = false;
                        }
                        // Captured before the server call, because the reloaded face may carry a
                        // different group id that the notifications must be moved to.
                        String previousGroupId = face.groupId;

                        // server call to tag the face group
                        GroupTagTask groupTagTask = new GroupTagTask(face.faceId, face.groupId, contactId, otherId, isEdit, isDelete );
                        groupTagTask.executeBackground();

                        // The analytics event is sent whether or not the server call succeeded.
                        AnalyticsLib.sendTaggedCount( face.groupId, "PEOPLE_TAB", isDelete );

                        if ( groupTagTask.isSuccess() ) {
                            // setting a tagged displayname for toast
                            groupTaggedName = groupTagTask.getTaggedName( otherId, contactId );
                            face = new Select().from( Face.class ).where( "faceId = ?", face.faceId ).executeSingle();

                            // Without an album id the face is still reloaded, but no notifications
                            // are touched.
                            if ( albumId == null )
                                return null;

                            List<Notification> notificationList = new Select().from( Notification.class )
                                    .where( "Kind = ? AND TargetId = ?",
                                            States.notificationType.faces_found.value(), albumId )
                                    .execute();

                            // Any faces_found notification for this album that listed the old
                            // group id lists the new group id in its place; other ids are kept.
                            for ( Notification notification : notificationList ) {
                                // A null result from replaceGroupId leaves the notification
                                // unsaved.
                                if ( notification.itemsId == null )
                                    continue;
                                String newItemsId = MergeTask.replaceGroupId( notification.itemsId, previousGroupId, face.groupId );
                                if ( newItemsId != null ) {
                                    notification.itemsId = newItemsId;
                                    notification.save();
                                }
                            }
                        }
                    }else {
                        // Single-face tagging sends either other_id or contact_id, plus edited_tag
                        // when the face already had a tag. This branch has no delete case: tapping
                        // the current person sends the same id again.
                        if ( ( model instanceof Friend || model instanceof Contact ) && face != null ) {
                            RequestParams params = new RequestParams();
                            if ( model instanceof Friend ) {
                                final Friend friend = (Friend) model;
                                params.put( "other_id", friend.otherId );
                            } else {
                                final Contact contact = (Contact) model;
                                params.put( "contact_id", contact.contactId );
                            }

                            if ( face.isTagged() ) {
                                params.put( "edited_tag", true );
                            }
                            // Kept for the same notification rewrite as the group branch, since
                            // the reload may change face.groupId.
                            String previousGroupId = face.groupId;


                            // server call to tag the face
                            ModelUpdaterTask modelUpdaterTask = new ModelUpdaterTask( face, params );
                            modelUpdaterTask.executeBackground();
                            if ( modelUpdaterTask.isSuccess() ) {
                                face = new Select().from( Face.class ).where( "faceId = ?", face.faceId ).executeSingle();

                                if ( albumId == null )
                                    return null;

                                List<Notification> notificationList = new Select().from( Notification.class )
                                        .where( "Kind = ? AND TargetId = ?",
                                                States.notificationType.faces_found.value(), albumId )
                                        .execute();

                                for ( Notification notification : notificationList ) {
                                    if ( notification.itemsId == null )
                                        continue;
                                    String newItemsId = MergeTask.replaceGroupId( notification.itemsId, previousGroupId, face.groupId );
                                    if ( newItemsId != null ) {
                                        notification.itemsId = newItemsId;
                                        notification.save();
                                    }
                                }
                            }
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute( Void aVoid ) {
                    super.onPostExecute( aVoid );
                    // Runs after either branch, or after an early return: it closes the progress
                    // dialog, notifies the listener, shows the toast only in group mode, then
                    // frees alreadyTagging and dismisses.
                    if ( progressDialog != null && progressDialog.isShowing() )
                        progressDialog.dismiss();
                    if(itemTapListener != null){
                        itemTapListener.onItemCLick(model,adapter.selectedList );
                    }
                    if(shouldTagGroup) {
                        new TagToastPresenter().showTaggedNameToast(groupTaggedName, isDelete, isEdit);
                    }
                    alreadyTagging.set( false );
                    dismiss();
                }
            }.executeOnExecutor( DialogLoaderExecutor.getExecutor() );
        }
    }

    /**
     * Compares the face's tag id with the model's id: otherId is used, or contactId when otherId
     * is empty. For example, a face tagged with only contactId "c1" matches a Contact whose
     * contactId is "c1". A null model id never matches.
     */
    private boolean isSameModel( Face selectedFace, Model selectedModel ) {
        if ( selectedFace == null || selectedModel == null )
            return false;

        // the face is tagged under its other id, or its contact id if it has none
        String faceTaggedId = "";
        if ( selectedFace.isTagged() ) {
            faceTaggedId = selectedFace.otherId;
            if ( TextUtils.isEmpty( faceTaggedId ) )
                faceTaggedId = selectedFace.contactId;
        }
        if ( faceTaggedId == null )
            faceTaggedId = "";

        String modelTaggedId = "";
        if ( selectedModel instanceof Friend ) {
            Friend friend = (Friend) selectedModel;
            modelTaggedId = friend.otherId;
        } else if ( selectedModel instanceof Contact ) {
            Contact contact = (Contact) selectedModel;
            modelTaggedId = contact.contactId;
        }
        return faceTaggedId.equals( modelTaggedId );
    }

    /**
     * An empty query cancels any pending search and restores the full list synchronously. Any
     * other query starts a new background search after cancelling the previous one.
     */
    private void performSearch( final String str ) {
        searchText = str;
        if ( str.isEmpty() ) {
            if ( searchTask != null )
                searchTask.cancel( true );
            adapter.setData( models );
            adapter.setInSearchMode( false );
            if ( models.isEmpty() )
                handleEmptyResult();
            else
                handleFilledResult();
            return;
        }

        if ( searchTask != null )
            searchTask.cancel( true );

        searchTask = new VoidTask() {
            List<Object> list = new ArrayList<>();
            // This field shadows the dialog's searchText; the cleaned query held here is what the
            // adapter receives for highlighting.
            String searchText = str;

            @Override
            protected Void doInBackground( Void... params ) {
                //trim spaces from the beginning and the end
                searchText = str.trim();
                //remove all ':', '^' and '\'' characters
                searchText = searchText.replaceAll( "[:^']", "" );

                //friends first
                List<Friend> friendList = Friend.searchFriendsWithName( searchText );
                list.addAll( friendList );

                // The contact ids of the friends already found are passed to the contact search
                // along with the query.
                List<String> contactIds = new ArrayList<>();
                for ( Friend friend :
                        friendList ) {
                    contactIds.add( friend.contactId );
                }
                //contacts next
                List<Contact> searchResult = Contact.searchUniqueContactsWithName( searchText, contactIds );
                list.addAll( searchResult );

                // Orders results by where the query first appears in the lowercased name, so "an"
                // puts "Anna" (index 0) before "Joan" (index 2). Collections.sort is stable, so
                // ties keep the friends-then-contacts order.
                Collections.sort( list, new Comparator<Object>() {
                    @Override
                    public int compare( Object o1, Object o2 ) {
                        String oName1 = (o1 instanceof Friend) ? ((Friend) o1).name : ((Contact) o1).name;
                        String oName2 = (o2 instanceof Friend) ? ((Friend) o2).name : ((Contact) o2).name;

                        int i1 = oName1.toLowerCase().indexOf( searchText.toLowerCase() );
                        int i2 = oName2.toLowerCase().indexOf( searchText.toLowerCase() );

                        if ( i1 < i2 ) {
                            return -1;
                        } else if ( i1 > i2 ) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                } );
                return null;
            }

            @Override
            protected void onPostExecute( Void aVoid ) {
                super.onPostExecute( aVoid );
                // The adapter receives the trimmed, stripped query, not the raw text typed by the
                // user.
                adapter.setSearchText( searchText );
                adapter.setData( list );
                adapter.setInSearchMode( true );
                if ( list.isEmpty() ) {
                    //show empty layout
                    handleEmptyResult();
                } else {
                    //hide empty layout
                    handleFilledResult();

                }
            }
        };

        searchTask.executeOnExecutor( DialogLoaderExecutor.getExecutor() );
    }

    /**
     * The header is made invisible rather than gone, so it still takes up space above the empty
     * view.
     */
    private void handleEmptyResult() {
        emptyView.setVisibility( View.VISIBLE );
        tvHeader.setVisibility( View.INVISIBLE );
    }

    private void handleFilledResult() {
        emptyView.setVisibility( View.GONE );
        tvHeader.setVisibility( View.VISIBLE );
    }

    /**
     * Called from both the merge path and the end of a tag task, always with the adapter's
     * selection list.
     */
    public void setItemTapListenerListener(IListener listener){
        this.itemTapListener = listener;
    }

    /**
     * Used in merge mode only, after the selection styling has been applied. Any friend or contact
     * matching a tagged face gets a border with no toggle, overriding the selection look. Contacts
     * also receive setContact whether or not they match.
     */
    private void makeTaggedContactsBordered( Model model, ToggleShareAvatarIconView avatar ) {
        if ( model instanceof Friend ) {
            Friend friend = (Friend) model;
            if(taggedFaces != null && taggedFaces.size() >0) {
                for (int i = 0; i < taggedFaces.size(); i++) {
                    if (!TextUtils.isEmpty(friend.otherId) && friend.otherId.equals(taggedFaces.get(i).otherId)) {
                        avatar.showBorder();
                        avatar.hideToggle();
                    }
                }
            }
        } else if (model instanceof Contact  ){
            Contact contact = (Contact) model;
            avatar.setContact( contact );
            if(taggedFaces != null && taggedFaces.size() >0) {
                for (int i = 0; i < taggedFaces.size(); i++) {
                    if (!TextUtils.isEmpty(contact.contactId) && contact.contactId.equals(taggedFaces.get(i).contactId)) {
                        avatar.showBorder();
                        avatar.hideToggle();
                    }
                }
            }
        }
    }
    // endregion

    // region Inner Classes
    public class TagAndShareOverlayAdapter extends SmartShareSmallHorizontalAdapter {

        // region Fields
        TagAndMergeOverlayDialog.IListener iListener;
        /**
         * Shared with the dialog: passed to both listeners, replaced by setSelectedList when the
         * loader finds a tag, and trimmed by changeSelectedListItems.
         */
        List<Model> selectedList = new ArrayList<>();
        boolean inSearchMode = false;
        String searchText = "";
        // endregion

        // region Constructors
        TagAndShareOverlayAdapter() {
            // Selects the avatar size used by the inherited list rendering.
            defSize = AvatarIconView.size.avatar_tag_and_share_list;
        }
        // endregion

        // region Overridden Methods
        @Override
        protected void setFontStyle( BaseTextView textView ) {
            textView.setTypeFace( textView.getContext(), Typeface.BOLD );
        }

        @Override
        protected void performFriendViewSelection( Object object, int i, final ToggleShareAvatarIconView avatar ) {
            final Model model = (Model) object;
            if ( selectedList.contains( model ) ) {
                avatar.hideBorder();
                avatar.hideToggle();
            } else {
                selectedList.add(model);
                avatar.showBorder();
                avatar.showToggle();
                AnalyticsLib.track( "tagfromsuggestioncard" );
            }

            if ( iListener != null )
                iListener.onItemCLick( model, selectedList );
        }

        @Override
        protected void setAutoSelection( Object object, ToggleShareAvatarIconView avatar ) {
            Model model = (Model) object;
            if ( selectedList.contains( model ) ) {
                avatar.showBorder();
                avatar.showToggle();
            } else {
                avatar.hideBorder();
                avatar.hideToggle();
            }

            if(forWhich == MERGE){
                makeTaggedContactsBordered(model,avatar);
            }
        }
        // endregion

        // region Setters
        void setInSearchMode( boolean inSearchMode ) {
            this.inSearchMode = inSearchMode;
        }

        void setSearchText( String searchText ) {
            this.searchText = searchText;
        }

        void setTagAndShareIListener( TagAndMergeOverlayDialog.IListener tagAndShareIListener ) {
            this.iListener = tagAndShareIListener;
        }

        /**
         * Replaces the list reference itself, so the outer dialog's later reads of selectedList
         * see this new list.
         */
        public void setSelectedList( List<Model> selectedList ) {
            this.selectedList = selectedList;
        }
        // endregion

        void changeSelectedListItems(Model model) {
            if (selectedList.contains(model)) {
                selectedList.remove(model);
                notifyDataSetChanged();
            }
        }
    }
    // endregion

    protected int getLayout() {
        // Also used by setupDefault as the content view, whatever layoutId was passed to it.
        return R.layout.dialog_tagmerge_overlay;
    }
}
