/*
 * Listens for connectivity broadcasts and tracks whether the network came up or went down. Once
 * connected, it queues a DeviceCreatorWorker on the high priority queue if Device.getDevice()
 * returns null, and otherwise records an "App connect" analytics event.
 */
package com.brivora.shoto.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.models.Device;
import com.brivora.shoto.threads.queues.HighPriorityQueue;
import com.brivora.shoto.threads.workers.DeviceCreatorWorker;

import java.util.concurrent.atomic.AtomicBoolean;

public class NetworkReceiver extends BroadcastReceiver {

    static AtomicBoolean currentlyWorking;
    boolean isConnected = false;

    public NetworkReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
	if(currentlyWorking==null) {
	    currentlyWorking = new AtomicBoolean(false);
	}

        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (info != null) {
                if (info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                    LogUtil.controlledLog("Network", "Internet YAY");
                    isConnected = true;
                } else if (info.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
                    LogUtil.controlledLog("Network", "No internet :(");
                    isConnected = false;
                }
            }
        }

        // isConnected keeps its previous value for states other than CONNECTED and DISCONNECTED,
        // such as CONNECTING, and for a broadcast with no network info, so this check then uses
        // this instance's last known state.
        if (isConnected) {
	    if (Device.getDevice() == null) {
	        createDevice();
            }
            else {
	        AnalyticsLib.track("App connect");
	    }
        }
    }

    /**
     * The flags are set before enqueueing because the queue may run the worker at once on its own
     * thread.
     */
    private void createDevice() {
        DeviceCreatorWorker worker = new DeviceCreatorWorker(false);

        //set the sendAlive flag of the worker
        worker.setSendAlive(true);

        HighPriorityQueue.getInstance().enqueueTask(worker);
    }

}
