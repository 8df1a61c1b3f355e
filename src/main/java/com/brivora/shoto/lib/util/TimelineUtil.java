/*
 * Timeline helpers. One styles a fast scroller and attaches it to a list. The other ends
 * onboarding: it enqueues a worker, hides Intercom's launcher and in-app messages, updates
 * onboarding preferences, copies stored campaign values into analytics profile properties and
 * starts a campaign task.
 */
package com.brivora.shoto.lib.util;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.fastscroll.FastScroller;
import com.brivora.shoto.threads.queues.HighPriorityQueue;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.tasks.CampaignTask;
import com.brivora.shoto.threads.workers.OnboardingWorker;
import com.brivora.shoto.views.BaseRecyclerView;

import io.intercom.android.sdk.Intercom;

public class TimelineUtil {

    public static void setupQuickScroll(FastScroller fastScroller, BaseRecyclerView recyclerView) {
        int bubbleColor = Util.getColor(R.color.shadow_black70);
        int handleColor = Util.getColor(R.color.shadow_black50);

        fastScroller.setBubbleColor(bubbleColor);
        fastScroller.setHandleColor(handleColor);
        fastScroller.setBubbleTextAppearance(R.style.FastScrollText);
        fastScroller.setRecyclerView(recyclerView);
    }

    public static void setFinished() {
        HighPriorityQueue.getInstance().enqueueTask(new OnboardingWorker());

        Intercom intercom = AnalyticsLib.getIntercom();
        if (intercom != null) {
            intercom.setLauncherVisibility(Intercom.GONE);
            intercom.setInAppMessageVisibility(Intercom.GONE);
        }

        // Only a state at or below the initial stage is raised to complete; a later stage is left
        // as it is.
        if (PreferencesUtil.getOnboardingState() <= States.onboardingStage.initial.value()) {
            PreferencesUtil.setOnboardingState(States.onboardingStage.complete.value());
        }

        // Reset whether we should show the event onboarding
        PreferencesUtil.setEventOBActive(false);

        String branchCampaign = PreferencesUtil.getBranchCampaign();
        if (branchCampaign != null) {
            AnalyticsLib.setPeopleProperty("branch_campaign", branchCampaign);

            // The campaign SID is recorded only alongside a stored campaign.
            String branchCampaignSID = PreferencesUtil.getBranchCampaignSID();
            if (branchCampaignSID != null) {
                AnalyticsLib.setPeopleProperty("branch_campaign_sid", branchCampaignSID);
            }
        }

        // The campaign task runs on the shared AsyncTask executor, not inline on the caller's
        // thread.
        new CampaignTask().executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }

}
