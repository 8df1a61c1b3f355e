/*
 * Starts the background work for a share. An album subject gets a SharingTask, while a trip
 * subject is wrapped in a RequestControllerTrip and sent either as a request or as a trip share.
 * The dialog is then closed unless setCloseOnSave(false) was called.
 */
package com.brivora.shoto.lib.controllers;

import android.content.Context;

import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.threads.queues.executors.ShareAndRequestTaskExecutor;
import com.brivora.shoto.threads.tasks.RequestTripsTask;
import com.brivora.shoto.threads.tasks.SharingTask;
import com.brivora.shoto.threads.tasks.TripSharingTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ShareAndRequestController extends ShareController {

    Boolean closeOnSave = true;

    public ShareAndRequestController(AlbumInterface subject){
        super(subject);
        this.album = subject;
    }

    public void submit(Context context) {
        // Subjects of any other type start no task but still reach the close step.
        if(album instanceof Album) {

            SharingTask share = new SharingTask(context, this);
            share.executeOnExecutor(ShareAndRequestTaskExecutor.getExecutor());

        } else if(album instanceof TripGroupDecorator){

            // The trip request carries this controller's download flag, people and assets, and a
            // link back to this controller.
            RequestControllerTrip trip = new RequestControllerTrip(getActualTrip());
            trip.setDownloadable(canDownload);
            trip.setSelectedPeople(selectedPeople);
            trip.setSelectedAssets(selectedAssets);

            trip.setShouldShare(true);
            trip.setShareController(this);

            List<RequestControllerTrip> tripList = new ArrayList<>();
            tripList.add(trip);

            // fromRequest picks RequestTripsTask, which gets the one-trip list and only a weak
            // reference to the context.
            if (fromRequest) {

                RequestTripsTask task = new RequestTripsTask(tripList, true, new WeakReference<>(context));
                task.executeOnExecutor(ShareAndRequestTaskExecutor.getExecutor());

            } else {

                TripSharingTask share = new TripSharingTask(context, this);
                share.executeOnExecutor(ShareAndRequestTaskExecutor.getExecutor());

            }
        }

        // Runs as soon as the task has been passed to the executor.
        if(closeOnSave){
            close();
        }
    }


    public void setCloseOnSave(Boolean closeOnSave) {
        this.closeOnSave = closeOnSave;
    }
}
