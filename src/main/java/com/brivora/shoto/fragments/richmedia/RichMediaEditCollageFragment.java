/*
 * Lets the user finish a collage from a list of assets. When the view is created, each asset is
 * resized to a file and one file is loaded into each collage region in the background, behind a
 * loading screen. Pressing done checks that every region is filled, then resolves the target trip,
 * album or friend on the rich-media executor and renders the collage to an output file. A
 * non-empty file goes to the media scanner, whose callback hands the path and uri to the
 * presenter. The presenter's result stream, subscribed in setupViews, shows the created dialog or
 * an error and finishes the activity.
 */
package com.brivora.shoto.fragments.richmedia;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivora.shoto.R;
import com.brivora.shoto.fragments.AbstractFragment;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.collage.CollageBigImageLoaderNC;
import com.brivora.shoto.lib.collage.CollagePreviewCreatorLoaderNC;
import com.brivora.shoto.lib.collage.data.Collage;
import com.brivora.shoto.lib.collage.data.CollageFillData;
import com.brivora.shoto.lib.collage.data.CollageRegionData;
import com.brivora.shoto.lib.collage.ui.widgets.CollageViewGroup;
import com.brivora.shoto.lib.collage.utils.CollageRegion;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.activities.RichMediaCreationErrorEvent;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.presenter.fragments.ManualRichMediaPresenter;
import com.brivora.shoto.presenter.workers.ImageResizeWorkerPresenter;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.queues.executors.RichMediaExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.CenteredLoadingScreen;
import com.brivora.shoto.views.buttons.SpinnerButton;
import com.brivora.shoto.views.dialogs.bottomsheet.RichMediaCreatedDialog;
import com.brivora.shoto.views.textViews.BaseTextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RichMediaEditCollageFragment extends AbstractFragment {
    protected CollageViewGroup collageViewGroup;
    protected View imageBack;
    protected SpinnerButton nextBtn;
    protected BaseTextView title;
    protected CenteredLoadingScreen loadingScreen;
    String albumId = null;
    String tripId = null;
    String userId = null;
    private Friend friend;
    private CollageFillData collageFillData;
    private ArrayList<AssetInterface> list;
    private AlbumInterface albumInterface;
    ManualRichMediaPresenter manualRichMediaPresenter;
    Disposable disposable;


    protected VoidTask getDataTask;
    protected ViewGroup rootView;

    /**
     * Fields are assigned directly on the new instance. The collage is copied into a new
     * CollageFillData only when non-null, so a null collage leaves collageFillData null. The asset
     * list is kept as given, and its order matters because getData pairs the i-th resized file
     * with the i-th region.
     */
    public static Fragment getInstance(Collage collageFillData, String albumId, String tripId, String userId, ArrayList<AssetInterface> list) {

        RichMediaEditCollageFragment fragment = new RichMediaEditCollageFragment();
        fragment.albumId = albumId;
        fragment.tripId = tripId;
        fragment.userId = userId;


        if (collageFillData != null)
            fragment.collageFillData = new CollageFillData(collageFillData);

        fragment.list = list;

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(getLayout(), container, false);
        setupViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Disposes the presenter subscription so a result arriving after destruction is not
        // handled.
        if (disposable != null)
            disposable.dispose();
        super.onDestroy();
    }

    protected int getLayout() {
        return R.layout.fragment_rich_media_edit_collage;
    }

    @Override
    protected void setupViews(ViewGroup rootView) {
        imageBack = rootView.findViewById(R.id.image_back);
        title = rootView.findViewById(R.id.tv_title);
        nextBtn = rootView.findViewById(R.id.nextBtn);
        collageViewGroup = rootView.findViewById(R.id.collage_view_group);
        loadingScreen = rootView.findViewById(R.id.loadingScreen);
        imageBack.setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());
        nextBtn.setWhiteSpinner();
        nextBtn.setTextSize(15);
        nextBtn.setBackgroundResource(R.drawable.button_blue_gradient);
        nextBtn.stopLoading();
        nextBtn.activate();
        nextBtn.setText(Util.getString(R.string.done));
        // The button is disabled and put into loading before onDone, so repeated taps cannot start
        // a second render; each failure path turns loading off and re-enables it.
        nextBtn.setOnClickListener(v -> {
            nextBtn.setEnabled(false);
            nextBtn.startLoading();
            onDone();
        });
        // The collage must be set before getData finishes, because its post-execute calls
        // invalidateRegionData on this view group.
        collageViewGroup.setCollage(collageFillData);

        collageViewGroup.setRegionClickListener(new CollageViewGroup.RegionClickListener() {
            @Override
            public void onRegionClicked(CollageRegion region) {


            }
        });
        // The presenter must exist before setCallbacks subscribes to its callback. The loading
        // screen started here is stopped only in getData's onPostExecute.
        manualRichMediaPresenter = new ManualRichMediaPresenter();
        loadingScreen.startLoading();

        setCallbacks();

        getData();


    }

    private void setCallbacks() {
        // Results are observed on the main thread. Non-null data shows the created dialog, and
        // null data or an error shows the failure toast. Either way closeActivity finishes the
        // activity and disposes this subscription, so only the first result is handled.
        disposable = manualRichMediaPresenter.getCallback()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(assetInterfaceResult -> {
                    if (assetInterfaceResult.getData() != null) {
                        showRichMediaCreated(assetInterfaceResult.getData());
                    } else {
                        showErrorToast();
                    }

                    closeActivity();
                }, throwable -> {
                    closeActivity();
                    showErrorToast();
                });
    }

    /**
     * Also called from inside the subscriber itself, which is why the disposal happens here rather
     * than only in onDestroy.
     */
    private void closeActivity() {
        if (getActivity() != null) {
            getActivity().finish();
        }
        disposable.dispose();
    }


    private void onDone() {
        // If any region lacks data, for example because getData stopped early, the render is
        // refused and the button is restored with the same failure message used elsewhere.
        if (collageFillData.hasAllRegions())
            performAction();
        else {
            nextBtn.stopLoading();
            Toast.makeText(Util.getAnyContext(), Util.getString(R.string.failed_to_create_rich_media_message), Toast.LENGTH_SHORT).show();
            nextBtn.setEnabled(true);
        }
    }

    /**
     * Each asset is resized by its own ImageResizeWorkerPresenter, and the files keep the asset
     * order. The result is null when the list is empty or when any resulting file does not exist;
     * for example, with three assets, a missing second file makes the result null.
     */
    private List<File> provideFiles() {


        List<File> list1 = new ArrayList<>();

        for (AssetInterface assetInterface : list) {

            File file = new ImageResizeWorkerPresenter().handleRichMediaResize(assetInterface);

            list1.add(file);

        }


        boolean allthere = true;
        for (File file : list1) {
            if (!file.exists()) {
                allthere = false;
                break;
            }
        }
        if (!allthere || list1.size() == 0)
            return null;


        return list1;


    }


    /**
     * The scan completion callback is reposted to the UI thread before the path and uri reach the
     * presenter.
     */
    private void runMediaScanner(String outputPath) {
        MediaScannerConnection.scanFile(CustomApplication.getContext(), new String[]{outputPath}, null, (path, uri) ->
                ThreadUtil.postToUiThread(() -> doAfterOnFinish(path, uri)));
    }


    /**
     * The background step resolves the target and renders the collage; any exception there is
     * logged and leaves outputPath null. The post-execute step treats an empty path, a missing
     * file or a zero-length file as an error. On error it shows the toast and finishes the
     * activity; otherwise it starts the media scanner, which continues the flow through
     * doAfterOnFinish.
     */
    protected void performAction() {

        new VoidTask() {

            // These fields are written in doInBackground and read in onPostExecute.
            boolean error = false;
            String outputPath = null;

            @Override
            protected Void doInBackground(Void... params) {

                try {


                    // Only one target is resolved, in the order trip, album, user. If both tripId
                    // and albumId are set, only the trip is used, wrapped in a TripGroupDecorator.
                    // A user id sets friend and leaves albumInterface unchanged.
                    if (!TextUtils.isEmpty(tripId)) {
                        Trip trip = Trip.searchById(tripId);
                        albumInterface = new TripGroupDecorator(trip);
                    } else if (!TextUtils.isEmpty(albumId)) {
                        Album album = Album.searchByAlbumId(albumId);
                        albumInterface = album;
                    } else if (!TextUtils.isEmpty(userId)) {
                        friend = Friend.searchByOtherId(userId);
                    }


                    outputPath = new CollagePreviewCreatorLoaderNC(getContext(), collageFillData).performLoad();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (!TextUtils.isEmpty(outputPath)) {


                    File file = new File(outputPath);
                    if (!file.exists() || file.length() <= 0)
                        error = true;
                    else {

                        runMediaScanner(outputPath);

                    }
                } else error = true;

                if (error) {

                    showErrorToast();

                    nextBtn.stopLoading();
                    if (getActivity() != null)
                        getActivity().finish();
                    nextBtn.setEnabled(true);
                }


            }
        }.executeOnExecutor(RichMediaExecutor.getExecutor());


    }

    private void doAfterOnFinish(String path, Uri uri) {
        // The collage type tag and the shared list are passed along, and the activity goes in a
        // WeakReference so this call does not keep it alive.
        manualRichMediaPresenter.doAfterOnFinishAsync(path, uri, albumInterface, list, friend, "collage", new WeakReference<>(getActivity()));
    }

    private void showErrorToast() {
        // Posting to the UI thread lets callers on any thread use this; it also posts a
        // RichMediaCreationErrorEvent with an empty message.
        ThreadUtil.postToUiThread(() -> {
            EventBus.getDefault().post(new RichMediaCreationErrorEvent(""));

            Toast.makeText(Util.getAnyContext(), Util.getString(R.string.failed_to_create_rich_media_message), Toast.LENGTH_SHORT).show();

        });

    }


    private void showRichMediaCreated(AssetInterface assetInterface) {
        // The dialog opens 1500 ms later on whatever activity Util.getActivityRef returns then,
        // because this fragment's activity is finished right after the result. Nothing is shown if
        // no activity is available.
        ThreadUtil.postToUiThreadDelayed(() -> {
            WeakReference<Activity> weakReference = Util.getActivityRef();

            if (weakReference != null && weakReference.get() != null) {


                RichMediaCreatedDialog richMediaCreatedDialog = new RichMediaCreatedDialog((Context) Util.getActivityRef().get(), assetInterface, "collage");
                richMediaCreatedDialog.show();

            }


        }, 1500);

    }


    /**
     * Regions are filled in order with the file at the same index, each loaded by
     * CollageBigImageLoaderNC from the file's absolute path. Any exception ends the loop, and it
     * is only logged. For example, with four regions but three files, list.get(3) throws, so the
     * last region stays empty and onDone later refuses to render.
     */
    protected void getData() {
        getDataTask = new VoidTask() {
            @Override
            protected Void doInBackground(Void... params) {


                try {

                    List<File> list = provideFiles();

                    int i = 0;

                    for (CollageRegion collageRegion : collageFillData.getCollageRegions()) {
                        File file = list.get(i);
                        CollageRegionData data = new CollageBigImageLoaderNC(collageRegion, file.getAbsolutePath()).performLoad();
                        collageFillData.setRegionData(collageRegion, data);
                        i++;

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs whether or not loading succeeded, so the view is redrawn with whatever
                // regions got data and the loading screen is always hidden.
                collageViewGroup.invalidateRegionData();

                loadingScreen.stopLoading();
            }
        };

        getDataTask.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }
}
