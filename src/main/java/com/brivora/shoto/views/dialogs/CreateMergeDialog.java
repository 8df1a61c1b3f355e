/*
 * Shows a dialog where the user picks which of the passed albums and trips to merge and may type a
 * title, then hands the merge to SupportUtil.mergeAlbums. onCreate inflates the layout, wires the
 * views, builds the list from the passed selection and registers for EventBus events. The
 * adapter's change callback and the title watcher share myAlbumDataList and newAlbumName to decide
 * whether the merge button is shown. The merge target is the first picked row, or the first passed
 * row when nothing is picked; its album id and default title are resolved by its type. A
 * MergeAlbumStatusEvent shows its message as a toast and closes the dialog.
 */
package com.brivora.shoto.views.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.MergeAlbumAdapter;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.MergeAlbumStatusEvent;
import com.brivora.shoto.lib.util.SupportUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.pojo.SmartAlbumData;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.buttons.AlphaBaseButton;
import com.brivora.shoto.views.buttons.AlphaImageButton;
import com.brivora.shoto.views.textViews.BaseEditText;

import java.util.ArrayList;

public class CreateMergeDialog extends AbstractDialog {

    private BaseEditText editTitle;
    private AlphaImageButton action_close;
    private View empty_view;
    private AlphaBaseButton addPhotos;
    private BaseRecyclerView recyclerView;
    /**
     * Rows shown in the list and passed to mergeAlbums; replaced by a copy of selectedAlbumList in
     * setUpAdapter.
     */
    private ArrayList<Object> smartAlbumData = new ArrayList<>();
    /**
     * Latest title text, kept so the adapter callback can decide button visibility without reading
     * the field.
     */
    private String newAlbumName = "";
    /**
     * The empty default is replaced by the constructor argument before any use.
     */
    private SetNotifier<Object> selectedAlbumList = new SetNotifier<>();
    /**
     * Rows picked in the adapter; stays null until the adapter's change callback first runs.
     */
    SetNotifier<Object> myAlbumDataList;
    private Context context;

    public CreateMergeDialog(Context context, SetNotifier<Object> selectedAlbumList) {
        super(context);
        this.selectedAlbumList = selectedAlbumList;
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupDefault(R.layout.dialog_merge_album);
        setupDialog();
        // Registration lets onEvent receive MergeAlbumStatusEvent while the dialog is open.
        EventBus.getDefault().register(this);
    }


    private void setupDialog() {

        editTitle = findViewById(R.id.editTitle);
        action_close = findViewById(R.id.action_close);
        empty_view = findViewById(R.id.empty_view);
        addPhotos = findViewById(R.id.addPhotos);
        recyclerView = findViewById(R.id.recyclerView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Must follow the recyclerView lookup and layout manager setup, since it sets the adapter
        // on that view.
        setUpAdapter();

        action_close.setOnClickListener(view -> {
            dismiss();
        });

        addPhotos.setOnClickListener(view -> {
            // Computed once per click; when any passed row is a plain album, a trip target takes
            // its first album's title as the default name, otherwise the trip's own title.
            boolean checkForAnyAlbumAvailable = checkForAnyAlbumAvailable();
            if (myAlbumDataList != null) {
                ArrayList<Object> dataList = new ArrayList<>();
                dataList.addAll(myAlbumDataList);
                if (dataList.size() > 0) {
                    String albumName = "";
                    String albumId = "";
                    // The first picked row is the merge target; its id and default name are
                    // resolved below.
                    Object mergeAlbum = dataList.get(0);
                    if (mergeAlbum instanceof SmartAlbumData) {
                        SmartAlbumData smartAlbumData = (SmartAlbumData) mergeAlbum;
                        // A trip-backed smart album has no album model of its own, so the id comes
                        // from the trip's first album.
                        if (smartAlbumData.isOpenTrip()) {
                            Trip trip = smartAlbumData.getTrip();
                            ArrayList<Album> mAlbumList = (ArrayList<Album>) trip.getTripAlbums();
                            if (mAlbumList != null && mAlbumList.size() > 0) {
                                Album album = mAlbumList.get(0);
                                if (album != null) {
                                    if (checkForAnyAlbumAvailable) {
                                        albumName = album.getTitle();
                                    } else {
                                        albumName = trip.title;
                                    }
                                    albumId = album.getAlbumId();
                                }
                            }
                        } else {
                            // For a smart album that is not a trip, the model is cast to Album
                            // directly.
                            Album album = (Album) smartAlbumData.getModel();
                            if (album != null) {
                                albumName = album.getTitle();
                                albumId = album.getAlbumId();
                            }
                        }
                    } else if (mergeAlbum instanceof Album) {
                        Album album = (Album) mergeAlbum;
                        if (album != null) {
                            albumName = album.getTitle();
                            albumId = album.getAlbumId();
                        }
                    } else if (mergeAlbum instanceof Trip) {
                        // Example: passing only two trips makes checkForAnyAlbumAvailable false,
                        // so a picked trip "Rome" gives the default name "Rome"; adding one plain
                        // album to the passed rows switches the default to the trip's first album
                        // title.
                        Trip trip = (Trip) mergeAlbum;
                        ArrayList<Album> mAlbumList = (ArrayList<Album>) trip.getTripAlbums();
                        if (mAlbumList != null && mAlbumList.size() > 0) {
                            Album album = mAlbumList.get(0);
                            if (album != null) {
                                if(checkForAnyAlbumAvailable){
                                    albumName = album.getTitle();
                                }else {
                                    albumName = trip.title;
                                }

                                albumId = album.getAlbumId();
                            }
                        }
                    }

                    // A non-empty typed title overrides the derived name; an empty one keeps it.
                    String title = albumName;
                    if (!TextUtils.isEmpty(editTitle.getText().toString())) {
                        title = editTitle.getText().toString();
                    }
                    // The callback closes the dialog once the merge reports completion.
                    SupportUtil.mergeAlbums(getContext(), smartAlbumData, title, albumId, selectedAlbumList, mergeAlbum,
                            () -> {
                                dismiss();
                            });
                } else {
                    // A non-null but empty pick falls back to the first passed row, and the raw
                    // title text is sent even when empty.
                    String albumId = getAlbumId();
                    SupportUtil.mergeAlbums(getContext(), smartAlbumData, editTitle.getText().toString(), albumId, selectedAlbumList, smartAlbumData.get(0),
                            () -> {
                                dismiss();
                            });
                }

            } else {
                // With no adapter callback yet, the same fallback to the first passed row is used.
                String albumId = getAlbumId();
                SupportUtil.mergeAlbums(getContext(), smartAlbumData, editTitle.getText().toString(), albumId, selectedAlbumList, smartAlbumData.get(0),
                        () -> {
                            dismiss();
                        });
            }
        });


        // Hides the empty view as soon as the title field gains focus; losing focus does not
        // restore it.
        editTitle.setOnFocusChangeListener((v, focused) -> {
            if (focused) {
                empty_view.setVisibility(View.GONE);
            }
        });


        editTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The button is shown when the title is non-empty or at least one row is picked;
                // the adapter callback applies the same rule from its side.
                newAlbumName = editable.toString();
                if (TextUtils.isEmpty(newAlbumName)) {
                    if (myAlbumDataList != null && myAlbumDataList.size() > 0) {
                        addPhotos.setVisibility(View.VISIBLE);
                    } else {
                        addPhotos.setVisibility(View.GONE);
                    }
                } else {
                    addPhotos.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Resolves the album id of the first passed row with the same type rules as the click handler,
     * without a name; returns the empty string when nothing matches, e.g. a trip with no albums.
     */
    private String getAlbumId() {
        String albumId = "";
        Object mergeAlbum = smartAlbumData.get(0);
        if (mergeAlbum instanceof SmartAlbumData) {
            SmartAlbumData smartAlbum = (SmartAlbumData) mergeAlbum;
            if (smartAlbum.isOpenTrip()) {
                ArrayList<Album> albumslist = (ArrayList<Album>) smartAlbum.getTrip().getTripAlbums();
                if (albumslist != null && albumslist.size() > 0) {
                    Album firstAlbum = albumslist.get(0);
                    if (firstAlbum != null) {
                        albumId = firstAlbum.getAlbumId();
                    }
                }

            } else {
                Album album = (Album) smartAlbum.getModel();
                if (album != null) {
                    albumId = album.getAlbumId();
                }
            }
        } else if (mergeAlbum instanceof Album) {
            Album album = (Album) mergeAlbum;
            if (album != null) {
                albumId = album.getAlbumId();
            }
        } else if (mergeAlbum instanceof Trip) {
            Trip trip = (Trip) mergeAlbum;
            ArrayList<Album> mAlbumList = (ArrayList<Album>) trip.getTripAlbums();
            if (mAlbumList != null && mAlbumList.size() > 0) {
                Album firstAlbum = mAlbumList.get(0);
                if (firstAlbum != null) {
                    albumId = firstAlbum.getAlbumId();
                }
            }
        }
        return albumId;
    }

    /**
     * Returns true at the first row that is a plain Album or a non-trip SmartAlbumData. Example:
     * [Trip, trip SmartAlbumData, Album] returns true at index 2; a list of only trips, or an
     * empty list, returns false.
     */
    private boolean checkForAnyAlbumAvailable() {
        for (int i = 0; i < smartAlbumData.size(); i++) {
            Object object = smartAlbumData.get(i);
            if (object instanceof SmartAlbumData) {
                // This local shadows the smartAlbumData field inside the loop only.
                SmartAlbumData smartAlbumData = (SmartAlbumData) object;
                if (!smartAlbumData.isOpenTrip()) {
                    return true;
                }
            } else if (object instanceof Album) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the passed selection into a fresh list; the adapter and its change listener are set
     * only when that copy is non-empty, so with no rows myAlbumDataList stays null.
     */
    private void setUpAdapter() {
        smartAlbumData = new ArrayList<>();
        smartAlbumData.addAll(selectedAlbumList);
        if (smartAlbumData.size() > 0) {
            MergeAlbumAdapter rowAdapter = new MergeAlbumAdapter(context, smartAlbumData);
            recyclerView.setAdapter(rowAdapter);

            rowAdapter.setOnDataChangedListener(() -> {
                // Refreshes the picked rows each time the adapter reports a change, so the click
                // handler always reads the current selection.
                myAlbumDataList = rowAdapter.getSelectedData();
                if (myAlbumDataList != null && myAlbumDataList.size() > 0) {
                    addPhotos.setVisibility(View.VISIBLE);
                } else {
                    if (TextUtils.isEmpty(newAlbumName)) {
                        addPhotos.setVisibility(View.GONE);
                    } else {
                        addPhotos.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }


    /**
     * Called through EventBus after a merge reports status; the message is shown and the dialog
     * closes, independent of the mergeAlbums callback.
     */
    public void onEvent(MergeAlbumStatusEvent event) {
        ToastUtil.makeShortToast(event.getMessage());
        dismiss();
    }


}
