/*
 * Counts recommended shares from friends that were created since the friends tab was last opened,
 * and shows the count in the tab title. The background step first collects the ids of friends who
 * are active or hidden and not dismissed. It drops those with a pending request in the global
 * cache, then counts matching Share rows. onPostExecute writes the title only if the tab view is
 * still alive.
 */
package com.brivora.shoto.threads.tasks;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.views.tabItems.CountImageTabItem;
import com.brivora.shoto.views.tabItems.TabItem;

import java.lang.ref.WeakReference;
import java.util.List;

public class SetFriendsTabCountTask extends VoidTask {
    WeakReference<TabItem> counter;

    int count = 0;

    public SetFriendsTabCountTask(WeakReference<TabItem> counter) {
        this.counter = counter;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        String selectString = "(Status = ? OR Status = ?) " +
                "AND (DismissedAt IS NULL OR DismissedAt = '')";
        List<String> users = ModelUtil.search(Friend.class, "OtherId", selectString,
                new String[]{States.status.active.value(),
                        States.status.hidden.value()});
        // Friends whose ids are in the cached requested set are left out of the count.
        users.removeAll(GlobalCache.getInstance().getRequestedFriends());
        String date = PreferencesUtil.getFriendsTabOpened();
        String[] userArray = users.toArray(new String[users.size()]);
        String ids = ModelUtil.makeSafeQuery(userArray);
        String statusStr = States.status.recommended.value();
        String selection = "OtherId IN (" + ids + ") AND Status = '"
                + statusStr + "' AND CreatedAt >= '" + date + "'";
        count = ModelUtil.getCount(Share.class, selection, null, "OtherId");
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (counter != null && counter.get() != null) {
            String oldTitle = Util.getString(R.string.friends_c);
            // With a count of 3 the title becomes the base string plus " (3)"; a count of 0 leaves
            // the base string unchanged.
            String title = count > 0 ? oldTitle + " (" + count + ")" : oldTitle;
            counter.get().setTitle(title);
            if (counter.get() instanceof CountImageTabItem) {
                ((CountImageTabItem) counter.get()).reset();
            }
        }
    }
}
