/*
 * Shows a horizontal feed row of faces to tag, each with a "who is this" or name title, a tag or
 * edit button and a close icon. Incoming notification data is merged into one list owned by the
 * element, which the inner adapter reads by position. Tagging opens an overlay dialog whose result
 * renames the face in the background. Dismissing a face stores a next-available date on it, and
 * removing the last face removes the whole feed item. Event-bus handlers look up the faces tied to
 * deleted or hidden photos and to hidden friends or contacts on a background executor, then filter
 * them out of the list through removeFace.
 */
package com.brivora.shoto.views.listElements.feed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.data.NotificationData;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.CustomNotificationInterface;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AssetsDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.AssetsHideEvent;
import com.brivora.shoto.lib.eventbus.events.FacesHiddenEvent;
import com.brivora.shoto.lib.eventbus.events.FriendsHiddenEvent;
import com.brivora.shoto.lib.eventbus.events.OpenFacesTabEvent;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.LoggedInModel;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.pojo.FeedTagFacesData;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.viewHolder.InviteElement;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.dialogs.contextual.TagAndShareOverlayDialog;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TagFacesElement extends FeedElement implements CustomNotificationInterface {

    BaseRecyclerView recyclerView;

    BaseTextView tvHeader;
    TagFacesAdapter facesAdapter ;
    ViewGroup container ;
    /**
     * The faces shown by the adapter. removeFace may replace this reference, so the adapter always
     * reads it through the field and never keeps its own copy.
     */
    ArrayList<FeedTagFacesData> feedTagFacesDataArrayList = new ArrayList<>();
    BaseTextView tvViewAll;


    /**
     * Set by enableForceReload and cleared by the next setNotificationData.
     */
    boolean forceBindData = false;

    protected TagFacesElement(View rootView) {
        super(rootView);
    }

    public static TagFacesElement init(Context ctx) {
        int layoutId;
        layoutId = R.layout.list_item_feed_invite_list;
        return new TagFacesElement(LayoutInflater.from(ctx).inflate(layoutId, null));
    }

    @Override
    protected void setupElements(View rootView) {
        super.setupElements(rootView);
        tvHeader = rootView.findViewById(R.id.tv_header);
        recyclerView =  rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false));
        tvViewAll = rootView.findViewById(R.id.tv_view_all);
        facesAdapter = new TagFacesAdapter();
        recyclerView.setAdapter(facesAdapter);
        recyclerView.setNestedScrollingEnabled(false);
        container = rootView.findViewById(R.id.container);
        container.setBackgroundColor(Util.getColor(R.color.gray_background));
        tvHeader.setText(Util.getString(R.string.tag_your_friends));
        // View all only posts an event to open the faces tab and tracks it; this element itself
        // does not change.
        tvViewAll.setOnClickListener(view -> {
            EventBus.getDefault().post(new OpenFacesTabEvent());
            AnalyticsLib.track("FaceTagTask_ViewAll");
        });
    }

    @Override
    public void setNotificationData(NotificationData notificationData) {
        // Only the first NotificationData is kept as the element's data; later calls are used only
        // to merge faces.
        if (this.notificationData == null){
            this.notificationData = notificationData;
        }
        ArrayList<FeedTagFacesData> faces = notificationData.getFeedTagFacesData();
        List<FeedTagFacesData> current = new ArrayList<>();
        current.addAll(faces);
        // The first binding takes every incoming face with no cap. The adapter is told after a 400
        // ms delay, by posting to the list view.
        if (feedTagFacesDataArrayList.isEmpty()){
            feedTagFacesDataArrayList.addAll(current);
            recyclerView.postDelayed(() -> facesAdapter.notifyDataSetChanged(),400l);

        }
        else if (feedTagFacesDataArrayList.size()<10){
            // Incoming faces already in the list are removed first, which relies on the equality
            // of FeedTagFacesData, and appending happens only when that removal changed the
            // incoming list.
            if (current.removeAll(feedTagFacesDataArrayList)){
                if (!current.isEmpty()) {
                    // append new faces, keeping at most 10 in the list
                    int endIndex = Math.min(10 - feedTagFacesDataArrayList.size(), current.size());
                    int startIndex = feedTagFacesDataArrayList.size();
                    feedTagFacesDataArrayList.addAll(current.subList(0, endIndex));
                    recyclerView.postDelayed(() -> facesAdapter.notifyItemRangeInserted(startIndex, endIndex),400l);

                }
            }
        }

        if(forceBindData){
            forceBindData = false;
        }

    }

    public class TagFacesAdapter extends RecyclerView.Adapter {
        RecyclerView recyclerView;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new InviteElement(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_tag_faces, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            InviteElement inviteElement = (InviteElement) holder;
            // The position captured here is used by the click listeners below. Removals call
            // notifyDataSetChanged, so rebinding refreshes these captured positions.
            FeedTagFacesData facesData = feedTagFacesDataArrayList.get(position);
            inviteElement.setFaceData(facesData.getFace());
            // Tagged faces show the stored name and an edit label; untagged ones show the prompt
            // and a tag label.
            if (facesData.getFace().isTagged()){
                inviteElement.getTvTitle().setText(facesData.getName());
                inviteElement.getActionButton().setText(Util.getString(R.string.edit));
            }
            else {
                inviteElement.getTvTitle().setText(Util.getString(R.string.who_is_this));
                inviteElement.getActionButton().setText(Util.getString(R.string.tag));

            }

            inviteElement.getImageClose().setOnClickListener(view -> {
                updateNextAvailableDate(facesData.getFace());
                removeInnerListItem(position);
                AnalyticsLib.track("FaceTagTask_DismissFace");
            });

            inviteElement.getActionButton().setOnClickListener(view -> {
                tagFace(inviteElement,position);
            });




        }

        @Override
        public int getItemCount() {
            return feedTagFacesDataArrayList.size();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            this.recyclerView = recyclerView;
        }

        /**
         * Dismisses a face: it stores its next-available date, drops it from the list and
         * refreshes the adapter. Once the list is empty the whole feed item is removed.
         */
        private void removeInnerListItem(int position) {
            FeedTagFacesData feedTagFacesData = feedTagFacesDataArrayList.get(position);
            updateNextAvailableDate(feedTagFacesData.getFace());
            feedTagFacesDataArrayList.remove(position);
            finishInnerRemove(position);
        }

        private void finishInnerRemove(int pos) {
            notifyDataSetChanged();
            if (feedTagFacesDataArrayList.size() == 0) {
                removeItem();
            }

        }

        /**
         * The dialog tags the face as a group. On a pick, an empty selection resets the row to the
         * untagged labels and passes a null item, so refreshFace writes the "who is this" prompt
         * as the name.
         */
        public void tagFace(InviteElement inviteElement, int pos) {
            TagAndShareOverlayDialog tagAndShareOverlayDialog = new TagAndShareOverlayDialog(itemView.getContext());
            tagAndShareOverlayDialog.setAnalyticsFromScreenArgs("TAG_FACE_ELEMENT");
            Face face = feedTagFacesDataArrayList.get(pos).getFace();
            tagAndShareOverlayDialog.setFace(face);
            tagAndShareOverlayDialog.setShouldTagGroup(true);
            tagAndShareOverlayDialog.setItemTapListenerListener((spinnerItem, all) -> {
                sendCtaTapAnalytics(feedTagFacesDataArrayList.get(pos));
                if (all.isEmpty()){
                    inviteElement.getActionButton().setText(Util.getString(R.string.tag));
                    inviteElement.getTvTitle().setText(Util.getString(R.string.who_is_this));
                    spinnerItem = null;
                }else {
                    inviteElement.getActionButton().setText(Util.getString(R.string.edit));
                }
                refreshFace(spinnerItem,inviteElement,face,pos);
            });
            tagAndShareOverlayDialog.slideUp();
        }
    }

    /**
     * Works out the display name on the async executor and stores it on the list entry at pos, so
     * later binds show it. The title view is then updated in onPostExecute. Friends and logged-in
     * users give their own names, any other non-null item is cast to Contact, and a null item
     * keeps the default prompt.
     */
    private void refreshFace(Object spinnerItem, InviteElement inviteElement, Face face, int pos) {
        new VoidTask() {
            String name = Util.getString(R.string.who_is_this);
            @Override
            protected Void doInBackground(Void... voids) {
                if (spinnerItem!=null){
                    if (spinnerItem instanceof Friend){
                        name = ((Friend) spinnerItem).getFancyName();
                    }
                    else if (spinnerItem instanceof LoggedInModel){
                        name = ((LoggedInModel) spinnerItem).getName();
                    }else {
                        name = ((Contact) spinnerItem).getFancyName();
                    }

                }
                feedTagFacesDataArrayList.get(pos).setName(name);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                inviteElement.getTvTitle().setText(name);
            }
        }.executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }

     /**
      * Saves the dismissal on the face in the background: it sets the date from TimeUtil as the
      * next time the face is available and sets the manual dismiss flag to 1.
      */
     void updateNextAvailableDate(Face face) {
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... voids) {
                String nextAvailableDate = TimeUtil.getNextAvailableDate(false);
                face.setNextAvailableDate(nextAvailableDate);
                face.manualDismiss = 1;
                face.save();
                return null;
            }
        }.executeOnExecutor(ListElementExecutor.getExecutor());
    }

    @Override
    public void enableForceReload() {
        forceBindData = true;
    }

    /**
     * Keeps only the faces not in the given set, matched by Face equality. If nothing would remain
     * the whole feed item is removed; otherwise the list is replaced and the adapter is refreshed
     * on the UI thread.
     */
    protected void removeFace(Set<Face> removeFaceSet) {

        ArrayList<FeedTagFacesData> finalFeedFaces = new ArrayList<>();
        for (FeedTagFacesData firstData : feedTagFacesDataArrayList) {
            if (!removeFaceSet.contains(firstData.getFace())) {
                finalFeedFaces.add(firstData);
            }
        }
        if (finalFeedFaces.isEmpty()) {
            removeItem();
        } else {
            feedTagFacesDataArrayList = finalFeedFaces;
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    facesAdapter.notifyDataSetChanged();
                }
            });
        }

    }

    public void onEvent(AssetsDeletedEvent event) {
        // Only a deleted Photo with a positive face count triggers the database query; any other
        // asset yields an empty set, so removeFace leaves the list as it is.
        if (event.getAsset() != null) {
            new VoidTask() {
                List<Face> faces;

                @Override
                protected Void doInBackground(Void... voids) {
                    AssetInterface asset = event.getAsset();
                    if (Photo.class.isInstance(asset) && ((Photo) asset).faceCount > 0) {
                        //Run query to find faces of the deleted photo
                        faces = new Select().from(Face.class)
                                .where("PhotoId = ?", asset.getAssetId())
                                .execute();
                    } else {
                        faces = new ArrayList<>();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    Set<Face> removeFaceSet = new HashSet<>();
                    removeFaceSet.addAll(faces);
                    removeFace(removeFaceSet);
                }
            }.executeOnExecutor(ListElementExecutor.getExecutor());

        }
    }

    /**
     * Gathers the ids of hidden photos that have faces and finds their faces with one search on
     * PhotoId. The filtering then happens in onPostExecute.
     */
    public void onEvent(AssetsHideEvent event) {
        new VoidTask() {
            List<Face> faces;

            @Override
            protected Void doInBackground(Void... voids) {
                Set<AssetInterface> assets = event.getAssets();
                Set<String> assetIds = new HashSet<>();
                for (AssetInterface asset : assets) {
                    if (Photo.class.isInstance(asset) && ((Photo) asset).faceCount > 0) {
                        assetIds.add(asset.getAssetId());
                    }
                }
                //Run query to find faces of the hidden photos
                faces = ModelUtil.searchIn(Face.class, "PhotoId", new ModelUtil.ParamsList(assetIds));
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                Set<Face> removeFaceSet = new HashSet<>();
                removeFaceSet.addAll(faces);
                removeFace(removeFaceSet);
            }
        }.executeOnExecutor(ListElementExecutor.getExecutor());
    }

    /**
     * Hidden friends are matched to faces by OtherId and hidden contacts by ContactId. Other model
     * types are ignored, and the union of both searches is removed.
     */
    public void onEvent(FriendsHiddenEvent event) {
        new VoidTask() {
            Set<Face> faceSet;
            @Override
            protected Void doInBackground(Void... voids) {
                //Get all hidden friend ids and contact ids
                Set<Model> removedModels = event.getModels();
                Set<String> removedContacts = new HashSet<>();
                Set<String> models = new HashSet<>();
                for (Model model : removedModels) {
                    if (Friend.class.isInstance(model)) {
                        models.add(((Friend) model).otherId);
                    } else if (Contact.class.isInstance(model)) {
                        removedContacts.add(((Contact) model).contactId);
                    }
                }
                List<Face> faceList = ModelUtil.searchIn(Face.class, "OtherId", new ModelUtil.ParamsList(models));
                List<Face> contactFaces = ModelUtil.searchIn(Face.class, "ContactId", new ModelUtil.ParamsList(removedContacts));
                faceSet  = new HashSet<>();
                //Get all faces that match such ids
                faceSet.addAll(faceList);
                faceSet.addAll(contactFaces);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                removeFace(faceSet);
            }
        }.executeOnExecutor(ListElementExecutor.getExecutor());
    }

    /**
     * The hidden faces arrive in the event, so no lookup is needed.
     */
    public void onEvent(FacesHiddenEvent hiddenEvent) {
        removeFace(hiddenEvent.getFaces());
    }

    private void sendCtaTapAnalytics(FeedTagFacesData feedTagFacesData) {
        if (feedTagFacesData.getFace().isTagged()){
            AnalyticsLib.track("FaceTagTask_TagCTA");
        }
        else {
            AnalyticsLib.track("FaceTagTask_EditCTA");
        }
    }
}
