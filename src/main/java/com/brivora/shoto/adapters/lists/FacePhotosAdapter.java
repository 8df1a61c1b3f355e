/*
 * Shows the People tab's face groups in a RecyclerView as one flat list: a "tagged" header and its
 * faces, an "untagged" header and its faces, then a footer marker. setData and removedItems
 * refresh the face map, rebuild the list with setupList and then re-add the footer with
 * attachFooter. At bind time each face's person id (otherId, else contactId) is looked up in
 * otherIdToFriendMap to choose its avatar, its tap target and its display name. In edit mode faces
 * gain togglers that feed selectedFaces and the merge listener. Holding an unselected face starts
 * a platform drag, and dropping onto a tagged face's avatar opens a confirmation dialog that runs
 * a MergeTask.
 */
package com.brivora.shoto.adapters.lists;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.FaceDetailViewActivity;
import com.brivora.shoto.R;
import com.brivora.shoto.TimelineActivity;
import com.brivora.shoto.callback.OnMargeFaceGroups;
import com.brivora.shoto.callback.OnMergeLongClickListener;
import com.brivora.shoto.feature.footer.AlbumFooterModal;
import com.brivora.shoto.fragments.PeopleFragment;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.interfaces.TaggableModel;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.HashList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.StopListLoadingEvent;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.tasks.MergeTask;
import com.brivora.shoto.viewHolder.FooterViewHolder;
import com.brivora.shoto.views.FacePhotosView;
import com.brivora.shoto.views.images.ToggleAvatarIconViewOverlay;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class FacePhotosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types returned by getItemViewType; the footer uses 100, so it stays distinct from the
     * face and header types.
     */
    public static final int VIEW_TYPE_FACE = 0;
    public static final int VIEW_TYPE_HEADER = 1;
    public static final int VIEW_TYPE_FOOTER = 100;

    /**
     * Keyed by face group id; the size of a group's list is the photo count shown on that face.
     */
    HashList<String, String> photosCountMap;
    /**
     * Person id to Friend or Contact. setData stores the caller's map itself, so later changes by
     * the caller show up on the next bind.
     */
    Map<String, TaggableModel> otherIdToFriendMap;
    /**
     * Face lists under the keys "tagged" and "untagged"; setupList reads only these two keys.
     */
    HashArrayList<String, Face> facesMap;
    /**
     * Mixed rows: String header keys, Face items and one AlbumFooterModal. Each row's runtime
     * class decides its view type.
     */
    List<Object> itemsList;
    boolean editable = false;

    /**
     * Faces checked in edit mode; the SetNotifier reports changes to the callback given in
     * setOnDataChangedListener.
     */
    private SetNotifier<Face> selectedFaces;
    private OnMergeLongClickListener onMergeLongClickListener = null;
    /**
     * Set true when the merge dialog opens, and reset to false by either of its buttons.
     */
    private boolean isConformDialogOpen = false;
    /**
     * Used only by the delayed branch of handleDrag, which schedules work on the Timer's
     * background thread.
     */
    private Timer timer = new Timer();
    /**
     * The last face handed to makeFaceGroupDraggable; nothing here clears it.
     */
    public Face draggedViewHolderFace = null;

    private Context context;
    private Activity activity;
    private OnMargeFaceGroups onMargeFaceGroups;
    /**
     * While false, every face bind posts a StopListLoadingEvent for "people".
     */
    boolean listShowing ;
    private OnStartNewActivityCallback onStartNewActivityCallback;

    public interface OnStartNewActivityCallback {
        void onStart();
    }

    /**
     * The fragment acts as the merge callback. The adapter starts with empty collections, and
     * stable ids let RecyclerView track rows by getItemId.
     */
    public FacePhotosAdapter(Activity activity, Context context, PeopleFragment onMargeFaceGroups) {
        this.activity = activity;
        this.context = context;
        this.onMargeFaceGroups = onMargeFaceGroups;
        photosCountMap = new HashList<>();
        otherIdToFriendMap = new HashMap<>();
        facesMap = new HashArrayList<>();
        itemsList = new ArrayList<>();
        selectedFaces = new SetNotifier<>();
        listShowing = true;
        setHasStableIds(true);
    }

    public boolean isConformDialogOpen() {
        return isConformDialogOpen;
    }

    public void setConformDialogOpen(boolean conformDialogOpen) {
        isConformDialogOpen = conformDialogOpen;
    }

    /**
     * Copies the faces into the existing facesMap with clear then putAll, but keeps the other two
     * maps by reference. setupList empties itemsList, so attachFooter always adds a fresh footer
     * and calls notifyDataSetChanged.
     */
    public void setData(HashArrayList<String, Face> faceIdToFace, HashList<String, String> faceIdToPhotoCount, Map<String, TaggableModel> otherIdToUserMap,boolean listShowing) {
        facesMap.clear();
        facesMap.putAll(faceIdToFace);
        otherIdToFriendMap = otherIdToUserMap;
        photosCountMap = faceIdToPhotoCount;
        this.listShowing = listShowing;
        setupList();
        attachFooter();
    }

    /**
     * Builds the header and face rows in a fixed order: tagged first, then untagged. A group with
     * no faces gets no header. For example, two tagged faces and no untagged faces give ["tagged",
     * f1, f2]. No notify happens here, so callers must notify or call attachFooter.
     */
    public void setupList() {
        itemsList.clear();
        if (!facesMap.safeGet("tagged").isEmpty()) {
            itemsList.add("tagged");
            itemsList.addAll(facesMap.safeGet("tagged"));
        }
        if (!facesMap.safeGet("untagged").isEmpty()) {
            itemsList.add("untagged");
            itemsList.addAll(facesMap.safeGet("untagged"));
        }
    }
    /**
     * Can only switch back to true, which stops the per-bind StopListLoadingEvent posts.
     */
    public void setListShowing(){
        listShowing = true;
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Leaving edit mode drops the selection, and the full rebind shows or hides every toggler.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        if (!editable) selectedFaces.clear();
        notifyDataSetChanged();
    }

    /**
     * A null listener is ignored, so the earlier callback stays in place.
     */
    public void setOnDataChangedListener(ListDataChangedInterface listDataChangedInterface) {
        if (listDataChangedInterface != null)
            selectedFaces.setCallback(listDataChangedInterface);
    }

    public void setOnMergeLongClickListener(OnMergeLongClickListener onMergeLongClickListener) {
        this.onMergeLongClickListener = onMergeLongClickListener;
    }

    /**
     * Returns the live selection set itself, not a snapshot.
     */
    public Set<Face> getSelectedList() {
        return selectedFaces;
    }

    /**
     * Null input changes nothing. Otherwise the selection is cleared and the deleted faces are
     * removed from both groups before the rows are rebuilt and the footer is re-added.
     */
    public void removedItems(Set<Face> deletedFaces) {
        if (deletedFaces == null) return;

        selectedFaces.clear();
        facesMap.safeGet("tagged").removeAll(deletedFaces);
        facesMap.safeGet("untagged").removeAll(deletedFaces);

        setupList();
        attachFooter();
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        Object object = itemsList.get(position);
        if (object instanceof Face) {
            Face face = (Face) object;
            return face.getId();
        } else
            return position;
    }

    @Override
    public int getItemCount() {
        return itemsList.size();
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = VIEW_TYPE_FACE;

        Object item = itemsList.get(position);
        if (item instanceof String) {
            viewType = VIEW_TYPE_HEADER;
        } else if (item instanceof Face) {
            viewType = VIEW_TYPE_FACE;
        } else if (item instanceof AlbumFooterModal) {
            viewType = VIEW_TYPE_FOOTER;
        }
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            case VIEW_TYPE_FOOTER:
                // The footer is a bare FrameLayout; FooterViewHolder fills it when bound.
                FrameLayout footer = new FrameLayout(parent.getContext());
                holder = new FooterViewHolder(footer);
                break;
            case VIEW_TYPE_HEADER:
                BaseTextView header = new BaseTextView(parent.getContext());
                header.setTextSize(15);
                header.setTextColor(Util.getColor(R.color.light_black_text));
                header.setTypeFace(parent.getContext(), Typeface.BOLD);

                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Puts the same 15 dp margin on all four sides of the header.
                int margin = Util.dpToPx(15);
                params.leftMargin = margin;
                params.rightMargin = margin;
                params.topMargin = margin;
                params.bottomMargin = margin;

                header.setLayoutParams(params);
                holder = new ViewHolder(header);
                break;
            case VIEW_TYPE_FACE:
                FacePhotosView faceView = new FacePhotosView(parent.getContext());
                int w = (Util.deviceDimensions().x / 4);
                faceView.setLayoutParams(new RecyclerView.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new ViewHolder(faceView);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // Reads the holder's current adapter position instead of the passed index, and uses it for
        // both the view type and the item lookup.
        int position = viewHolder.getAdapterPosition();
        int viewType = getItemViewType(position);

        switch (viewType) {
            case VIEW_TYPE_FOOTER: {
                bindFooterView(viewHolder);
                break;
            }

            case VIEW_TYPE_HEADER: {
                BaseTextView header = ((ViewHolder) viewHolder).header;
                String heading = (String) itemsList.get(position);

                // The two known header keys are turned into localized strings; any other string is
                // shown as it is.
                if (heading.equals("tagged")) {
                    heading = Util.getString(R.string.tagged);
                } else if (heading.equals("untagged")) {
                    heading = Util.getString(R.string.untagged);
                }

                header.setText(heading);
                break;
            }

            case VIEW_TYPE_FACE: {
                bindFaceView(viewHolder, position);
            }
        }
    }

    private void bindFaceView(RecyclerView.ViewHolder viewHolder, int position) {
        FacePhotosView facePhotosView = ((ViewHolder) viewHolder).faceView;
        Face face = (Face) itemsList.get(position);
        // Holders are recycled, so the view is reset and the old touch listeners are dropped
        // first. Otherwise the previous face's listeners would stay attached.
        facePhotosView.resetElement();
        facePhotosView.setOnTouchListener(null);
        facePhotosView.setAvatarTouchListener(null);

        // otherId wins; contactId is the fallback. The id stays empty for a face not linked to
        // anyone, which picks the untagged paths in setAvatar and setClickEvents.
        String userId = face.otherId;
        if (TextUtils.isEmpty(userId) && !TextUtils.isEmpty(face.contactId)) {
            userId = face.contactId;
        }

        int totalImages = photosCountMap.safeGet(face.groupId).size();
        // The count is shown only above one photo; a group with exactly one photo gets no count.
        if (totalImages > 1) {
            facePhotosView.setPhotoCount(totalImages);
        }

        setAvatar(userId, face, facePhotosView);
        setClickEvents(userId, face, facePhotosView);

        if (isEditable()) {
            // The toggler starts from the current selection. Each change adds the face to or
            // removes it from selectedFaces and tells the merge listener.
            facePhotosView.showToggler();
            facePhotosView.setInitialTogglerState(selectedFaces.contains(face));
            facePhotosView.setToggleListener((isChecked) -> {
                if (isChecked) {
                    selectedFaces.add(face);
                    addRemoveSelectedFaceGroup(true, face);
                    AnalyticsLib.track("PeopleTab_FaceGroupSelected");
                } else {
                    selectedFaces.remove(face);
                    addRemoveSelectedFaceGroup(false, face);
                }
            });

            // The ACTION_DOWN and ACTION_UP calls share one Handler and one runnable slot, so a
            // release can cancel the pending drag. A one-element array is used because the lambda
            // can capture only effectively final locals.
            final Handler handler = new Handler();
            final Runnable[] runnable = {null};
            View.OnTouchListener onTouchListener = (view, motionEvent) -> {
                handleFaceViewTouchEvent(view, motionEvent, runnable, facePhotosView, face, handler);
                // Returning false leaves the touch unconsumed, so taps and toggles still reach the
                // view.
                return false;
            };

            facePhotosView.setOnTouchListener(onTouchListener);
            facePhotosView.setAvatarTouchListener(onTouchListener);
        } else {
            // A long-click enters edit mode with this face already selected. setEditable rebinds
            // every row, so this face appears checked. Returning true consumes the press.
            View.OnLongClickListener onLongClickListener = (view) -> {
                setEditable(true);
                selectedFaces.add(face);
                addRemoveSelectedFaceGroup(true, face);
                return true;
            };
            facePhotosView.setOnLongClickListener(onLongClickListener);
            facePhotosView.setAvatarLongClickListener(onLongClickListener);
        }
        if (!listShowing) {
            EventBus.getDefault().post(new StopListLoadingEvent("people"));
        }
        // Every face avatar listens as a drop target for dragged face groups.
        facePhotosView.getAvatar().setOnDragListener(new MyTaggedItemDragListener(face));
    }

    // Holding an unselected face for 300 ms starts dragging it; releasing earlier cancels.
    private void handleFaceViewTouchEvent(View view, MotionEvent motionEvent, Runnable[] runnable, FacePhotosView facePhotosView, Face face, Handler handler) {
        // ACTION_DOWN schedules a runnable to run 300 ms later. When it runs, it removes the
        // view's click listeners, which stay removed until the row is bound again, and starts a
        // drag only if the face is not selected.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                runnable[0] = () -> {
                    facePhotosView.setOnClickListener(null);
                    facePhotosView.setAvatarClickListener(null);
                    boolean showingToggle = false;
                    // Selection is matched by faceId, not by Face equality.
                    for (Face f : selectedFaces) {
                        if (f.faceId.equals(face.faceId)) {
                            showingToggle = true;
                        }
                    }
                    if (!showingToggle) {
                        // Tags the view, then starts the drag at once with the view as its local
                        // state.
                        view.setTag("COMBINE_FACE_GROUPS");
                        handleDrag(true, view, face);
                    }
                };
                handler.postDelayed(runnable[0], 300);
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Cancels the pending runnable; if it has already run, the drag that started is
                // not affected.
                handler.removeCallbacks(runnable[0]);
            }
        }
    }

    public void removeSelectedFace(FacePhotosView facePhotosView, Face face) {
        // Adds the face to the selection and shows its toggler as checked.
        if (selectedFaces != null) {
            selectedFaces.add(face);
            facePhotosView.showToggler();
            facePhotosView.setInitialTogglerState(true);
        }
    }

    public void removeSelectedFace(ToggleAvatarIconViewOverlay faceToggler, Face face) {
        // Same as the FacePhotosView overload, but it works on a standalone toggle overlay.
        if (selectedFaces != null) {
            selectedFaces.add(face);
            faceToggler.showToggle();
            faceToggler.setInitialState(true);
        }
    }

    public void addRemoveSelectedFaceGroup(boolean b, Face face) {
        // Passes the selection change to the merge listener when one is set; b is true for select
        // and false for deselect.
        if (onMergeLongClickListener != null) {
            onMergeLongClickListener.onLongClickListener(b, face);
        }
    }

    /**
     * True starts the drag right away; false starts it 2000 ms later on the Timer thread.
     */
    private void handleDrag(boolean b, View view, Face face) {
        if (b) {
            makeFaceGroupDraggable(view, face);
        } else {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    makeFaceGroupDraggable(view, face);
                }
            }, 2000);
        }
    }

    private void makeFaceGroupDraggable(View view, Face face) {
        // The drag carries the faceId as both the ClipData label and its plain-text item. The
        // shadow is drawn from the view, and the view itself is the local state that drop targets
        // read through getLocalState.
        draggedViewHolderFace = face;
        String faceName = face.faceId;
        ClipData.Item item = new ClipData.Item(faceName);
        ClipData dragData = new ClipData(faceName, new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, item);
        View.DragShadowBuilder myShadow = new View.DragShadowBuilder(view);
        view.startDrag(dragData, myShadow, view, 0);
    }

    /**
     * Takes the fragment's merge selection. A null or empty list shows a toast and makes the
     * hidden dragged view visible again instead of opening the dialog.
     */
    private void mergeSelectedFaceGroups(Face face, View localDragView) {
        ArrayList<Face> listOfMergeSelectedFaces = onMargeFaceGroups.getMergeSelectedFaces();
        if (listOfMergeSelectedFaces != null && listOfMergeSelectedFaces.size() > 0) {
            openConfirmationDialog(face, listOfMergeSelectedFaces, localDragView);
        } else {
            Toast.makeText(context, context.getString(R.string.no_any_face_selected), Toast.LENGTH_SHORT).show();
            localDragView.setAlpha(1);
        }

    }

    /**
     * Opens a dialog that cannot be cancelled and has no title and a transparent background. Its
     * width is 80% of the screen; for example, 1080 px gives 864 px. Only its two buttons close
     * it.
     */
    public void openConfirmationDialog(final Face targetedFace, final ArrayList<Face> listOfMergeSelectedFaces, View localDragView) {
        isConformDialogOpen = true;

        final Dialog mergeConfirmationDialog;
        mergeConfirmationDialog = new Dialog(activity);
        mergeConfirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mergeConfirmationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mergeConfirmationDialog.setCancelable(false);
        mergeConfirmationDialog.setCanceledOnTouchOutside(false);
        mergeConfirmationDialog.setContentView(R.layout.merge_confirmation_dialog);
        Window window = mergeConfirmationDialog.getWindow();
        window.setLayout((int) (getScreenWidth((Activity) context) * 0.80), ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView lblMessage = (TextView) mergeConfirmationDialog.findViewById(R.id.txtMergeDialogLabel);
        String faceGroupName = getFaceGroupName(targetedFace);
        // The name comes from getFaceGroupName, so an unknown person reads as the "who is this"
        // string.
        lblMessage.setText("Are you sure you want to merge as \n" + faceGroupName + "?");
        TextView btnCancel = (TextView) mergeConfirmationDialog.findViewById(R.id.btnCancelMergeDialog);
        // Cancel restores the dragged view and shows the bottom tabs again.
        btnCancel.setOnClickListener(view -> {
            isConformDialogOpen = false;
            mergeConfirmationDialog.dismiss();
            localDragView.setAlpha(1);
            ((TimelineActivity) activity).toggleBottomTabView(true);
        });

        TextView btnOk = (TextView) mergeConfirmationDialog.findViewById(R.id.btnOkMergeDialog);
        // OK removes the dragged view from layout, then asks the fragment to merge, show a
        // snackbar and hide the top merge view before starting the merge task.
        btnOk.setOnClickListener(view -> {
            isConformDialogOpen = false;
            mergeConfirmationDialog.dismiss();
            localDragView.setAlpha(0);
            localDragView.setVisibility(View.GONE);
            if (onMargeFaceGroups != null) {
                onMargeFaceGroups.onMergeFaceGroups();
            }
            if (onMargeFaceGroups != null) {
                onMargeFaceGroups.showSnackBar("Merged as " + getFaceGroupName(targetedFace));
            }
            if (onMargeFaceGroups != null) {
                onMargeFaceGroups.hideTopMergeView();
            }
            callFaceMergeAPI(targetedFace, listOfMergeSelectedFaces);
        });
        mergeConfirmationDialog.show();

    }

    /**
     * Returns the default display's width in pixels.
     */
    public static int getScreenWidth(Activity context) {
        Point size = new Point();
        context.getWindowManager().getDefaultDisplay().getSize(size);
        return size.x;
    }

    public void callFaceMergeAPI(Face face, ArrayList<Face> faces) {
        // Sets the fragment's static flag before starting the task. The target face's contactId
        // and otherId go with the selected faces onto the shared executor.
        PeopleFragment.FROM_PEOPLE_TAB = true;
        MergeTask task = new MergeTask(faces, face.contactId, face.otherId);
        task.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    /**
     * Uses the same id order as binding. A missing map entry gives "you" for the signed-in user's
     * id and otherwise "who is this". A model that is neither a Friend nor a Contact gives "". For
     * example, an empty otherId with an unmapped contactId "c1" that is not the user's id gives
     * "who is this".
     */
    private String getFaceGroupName(Face face) {
        String faceOtherId = face.otherId;
        if (TextUtils.isEmpty(faceOtherId) && !TextUtils.isEmpty(face.contactId)) {
            faceOtherId = face.contactId;
        }

        String faceGroupName;
        if (!TextUtils.isEmpty(faceOtherId)){

            TaggableModel taggableModel = otherIdToFriendMap.get(faceOtherId);
            if (taggableModel == null) {
                if (faceOtherId.equals(Constants.user_id())) {
                    faceGroupName = Util.getString(R.string.you);
                } else {
                    faceGroupName = Util.getString(R.string.who_is_this);
                }

            } else if (taggableModel instanceof Friend){
                faceGroupName = ((Friend) taggableModel).name;
            } else if (taggableModel instanceof Contact){
                faceGroupName = ((Contact) taggableModel).name;
            } else {
                faceGroupName = "";
            }
        } else {
            faceGroupName = Util.getString(R.string.who_is_this);
        }

        return faceGroupName;
    }

    public void bindFooterView(RecyclerView.ViewHolder viewHolder) {
        FooterViewHolder footerViewHolder = (FooterViewHolder) viewHolder;
        // The footer receives the total row count, which includes the footer itself.
        footerViewHolder.bindFooterView(getItemCount());
    }

    /**
     * Chooses one of four tap handlers based on the person lookup. In edit mode each one flips the
     * toggler, checked at tap time. Otherwise each opens the face detail screen with different
     * extras: faceId only when the id is unmapped or empty, friend.otherId as both userId and
     * friendId for a Friend, and contactId for a Contact.
     */
    private void setClickEvents(String userId, Face face, final FacePhotosView facePhotosView) {
        if (!TextUtils.isEmpty(userId)) {

            TaggableModel taggableModel = otherIdToFriendMap.get(userId);
            if (taggableModel == null) {
                View.OnClickListener onClickListener = v -> {
                    if (isEditable()) {
                        facePhotosView.toggle();
                    } else {
                        if (onMargeFaceGroups != null) {
                            onMargeFaceGroups.onLongClickEventActivate();
                        }
                        // The event is logged as "Tagged" even when the lookup found no Friend or
                        // Contact.
                        AnalyticsLib.track("PhotosFriendsFace_Tapped", new EventProperties("Type", "Tagged"));
                        Intent intent = new Intent(v.getContext(), FaceDetailViewActivity.class);
                        intent.putExtra(States.extras.faceId.value(), face.faceId);
                        // SINGLE_TOP avoids stacking a second detail screen when it is already on
                        // top.
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        v.getContext().startActivity(intent);
                        if (onStartNewActivityCallback != null) {
                            onStartNewActivityCallback.onStart();
                        }
                    }
                };
                facePhotosView.setOnClickListener(onClickListener);
                facePhotosView.setAvatarClickListener(onClickListener);
            } else if (taggableModel instanceof Friend) {
                Friend friend = (Friend) taggableModel;
                View.OnClickListener onClickListener = v -> {
                    if (isEditable()) {
                        facePhotosView.toggle();
                    } else {
                        if (friend != null) {
                            if (onMargeFaceGroups != null) {
                                onMargeFaceGroups.onLongClickEventActivate();
                            }
                            AnalyticsLib.track("PhotosFriendsFace_Tapped", new EventProperties("Type", "Tagged"));
                            Intent intent = new Intent(v.getContext(), FaceDetailViewActivity.class);
                            intent.putExtra(States.extras.userId.value(), friend.otherId);
                            intent.putExtra(States.extras.friendId.value(), friend.otherId);
                            intent.putExtra(States.extras.faceId.value(), face.faceId);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            v.getContext().startActivity(intent);
                            if (onStartNewActivityCallback != null) {
                                onStartNewActivityCallback.onStart();
                            }
                        }
                    }
                };
                facePhotosView.setOnClickListener(onClickListener);
                facePhotosView.setAvatarClickListener(onClickListener);
            } else if (taggableModel instanceof Contact) {
                Contact contact = (Contact) taggableModel;
                View.OnClickListener onClickListener = v -> {
                    if (isEditable()) {
                        facePhotosView.toggle();
                    } else {
                        if (contact != null) {
                            if (onMargeFaceGroups != null) {
                                onMargeFaceGroups.onLongClickEventActivate();
                            }
                            AnalyticsLib.track("PhotosFriendsFace_Tapped", new EventProperties("Type", "Tagged"));
                            Intent intent = new Intent(v.getContext(), FaceDetailViewActivity.class);
                            intent.putExtra(States.extras.contactId.value(), contact.contactId);
                            intent.putExtra(States.extras.faceId.value(), face.faceId);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            v.getContext().startActivity(intent);
                            if (onStartNewActivityCallback != null) {
                                onStartNewActivityCallback.onStart();
                            }
                        }
                    }
                };
                facePhotosView.setOnClickListener(onClickListener);
                facePhotosView.setAvatarClickListener(onClickListener);
            }
        } else {
            View.OnClickListener onClickListener = v -> {
                if (isEditable()) {
                    facePhotosView.toggle();
                } else {
                    if (onMargeFaceGroups != null) {
                        onMargeFaceGroups.onLongClickEventActivate();
                    }
                    AnalyticsLib.track("PhotosFriendsFace_Tapped", new EventProperties("Type", "Untagged"));
                    Intent intent = new Intent(v.getContext(), FaceDetailViewActivity.class);
                    intent.putExtra(States.extras.faceId.value(), face.faceId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    v.getContext().startActivity(intent);
                    if (onStartNewActivityCallback != null) {
                        onStartNewActivityCallback.onStart();
                    }
                }
            };
            facePhotosView.setOnClickListener(onClickListener);
            facePhotosView.setAvatarClickListener(onClickListener);
        }
    }

    private void setAvatar(String userId, Face face, FacePhotosView facePhotosView) {
        if (!TextUtils.isEmpty(userId)) {

            TaggableModel taggableModel = otherIdToFriendMap.get(userId);
            // With no mapped model, the signed-in user's own id gets the "my face" avatar and any
            // other id gets the plain face avatar. A model of any other TaggableModel type leaves
            // the view as it was after resetElement.
            if (taggableModel == null) {
                if (userId.equals(Constants.user_id())) {
                    facePhotosView.setMyFaceAvatar(face);
                } else {
                    facePhotosView.setFaceAvatar(face);
                }
            } else if (taggableModel instanceof Friend) {
                Friend friend = (Friend) taggableModel;
                facePhotosView.setAvatar(friend, face);
            } else if (taggableModel instanceof Contact) {
                Contact contact = (Contact) taggableModel;
                facePhotosView.setContact(contact, face);
            }
        } else {
            facePhotosView.setFaceAvatar(face);
        }
    }

    /**
     * The single footer marker, kept so attachFooter can tell whether it is already in itemsList.
     */
    AlbumFooterModal albumFooterModal;

    public void attachFooter() {
        // A footer is added only when it is missing from the list. Because setupList clears the
        // list, it is re-added after every rebuild, and notifyDataSetChanged runs only in that
        // case.
        if (albumFooterModal == null || !itemsList.contains(albumFooterModal)) {
            albumFooterModal = new AlbumFooterModal();
            itemsList.add(albumFooterModal);
            notifyDataSetChanged();
        }
    }

    /**
     * One holder class serves two kinds of row: a face cell sets only faceView, and a header sets
     * only header.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        FacePhotosView faceView;
        BaseTextView header;

        public ViewHolder(FacePhotosView itemView) {
            super(itemView);
            faceView = itemView;
        }

        public ViewHolder(BaseTextView header) {
            super(header);
            this.header = header;
        }
    }

    /**
     * Each avatar's listener holds the face it represents as the drop target. It reacts only when
     * the drag's local state is a view tagged "DRAG_VIEW". Returning false from
     * ACTION_DRAG_STARTED tells the platform this view wants no more events for that drag.
     */
    public class MyTaggedItemDragListener implements View.OnDragListener {

        private Face face;

        public MyTaggedItemDragListener(Face targetedFace) {
            this.face = targetedFace;
        }

        @Override
        public boolean onDrag(View view, DragEvent dragEvent) {
            View localDragView = (View) dragEvent.getLocalState();
            if (localDragView != null && localDragView.getTag() != null && localDragView.getTag().equals("DRAG_VIEW")) {
                int dragEventAction = dragEvent.getAction();
                switch (dragEventAction) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        // Hides the dragged source view while the drag is in progress.
                        localDragView.setAlpha(0);
                        break;
                    case DragEvent.ACTION_DROP:
                        // Only a tagged face can take a merge. Dropping onto an untagged face
                        // shows a toast, restores the view and shows the bottom tabs again.
                        if (face.isTagged()) {
                            mergeSelectedFaceGroups(face, localDragView);
                        } else {
                            Toast.makeText(context, context.getResources().getString(R.string.drop_on_tagged_faces), Toast.LENGTH_SHORT).show();
                            localDragView.setAlpha(1);
                            ((TimelineActivity) activity).toggleBottomTabView(true);
                        }
                        break;

                    // getResult is false when no target reported a successful drop, and then the
                    // view and the bottom tabs are restored.
                    case DragEvent.ACTION_DRAG_ENDED:
                        if (localDragView != null) {
                            if (!dragEvent.getResult()) {
                                localDragView.setAlpha(1);
                                ((TimelineActivity) activity).toggleBottomTabView(true);
                            }
                        }
                        break;
                }
                return true;
            }
            return false;
        }
    }

    /**
     * This callback runs right after any tap opens the face detail screen.
     */
    public void setOnStartNewActivityCallback(OnStartNewActivityCallback onStartNewActivityCallback) {
        this.onStartNewActivityCallback = onStartNewActivityCallback;
    }
}
