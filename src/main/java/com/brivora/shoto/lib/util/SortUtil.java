package com.brivora.shoto.lib.util;

import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.HashArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class SortUtil {

    /**
     *
     * @param dataItems   List of assets based on which the data will be sorted
     * @param keys        Filled with the group timestamps, newest first
     * @param forceCreatedAt if this value is true, then the date will be taken from created_at not from started_at
     * @return            Map of assets grouped by the same day
     */
    public static HashArrayList<Object, AssetInterface>  sortDataByDate(List<AssetInterface> dataItems, List<Object> keys, boolean forceCreatedAt) {

        // For empty input this empty map is returned, and keys is left unchanged.
        HashArrayList<Object, AssetInterface> result = new HashArrayList<>();
        HashArrayList<Object, AssetInterface> resultByDate = new HashArrayList<>();
        if (dataItems.isEmpty()) {
            return result;
        }
        String previousTimeStamp = getTimeString(dataItems.get(0), forceCreatedAt);
        Long previousGroupTimeStamp = TimeUtil.stringToDate(previousTimeStamp).getTime(); //For comparing dates of Old and new Items

        // An asset joins the current group if it falls on the same day as the group's key, which
        // is the timestamp of the group's first asset. Otherwise it starts a new group. Day D at
        // 10:00 and 08:00, then day D-1 at 23:00, give two keys: D 10:00 and D-1 23:00. Days are
        // merged only when they are adjacent in the input.
        for (AssetInterface asset : dataItems) {
            String timeStamp = getTimeString(asset, forceCreatedAt);
            Long currentTimeStamp = TimeUtil.stringToDate(timeStamp).getTime();
            boolean itemAdded = false;
            if (TimeUtil.isSameDay(new Date(currentTimeStamp), new Date(previousGroupTimeStamp))) {
                    resultByDate.put(previousGroupTimeStamp, asset);
                    itemAdded = true;
            }

            if (!itemAdded) {
                resultByDate.put(currentTimeStamp, asset);
                previousGroupTimeStamp = currentTimeStamp;
            }
        }

        List<Object> sortedKeyList = new ArrayList<>(resultByDate.keySet());
        // Keys are sorted newest first.
        Collections.sort(sortedKeyList, timeComparator);
        // keys is cleared and refilled, so the caller's list ends up matching the returned map.
        keys.clear();
        keys.addAll(sortedKeyList);

        return resultByDate;
    }

    public static HashArrayList<Object, AssetInterface>  sortDataByDate(List<AssetInterface> dataItems, List<Object> keys) {
        return sortDataByDate(dataItems, keys, false);
    }

    private static String getTimeString(AssetInterface asset, boolean forceCreatedAt) {
        // Uses created_at when forced or when the asset is not the user's own; otherwise
        // started_at.
        if (forceCreatedAt || !asset.isUsers()) {
            return asset.getCreatedAt();
        }
        return asset.getStartedAt();
    }

    /**
     * Keys must be Long; any other type throws ClassCastException. The arguments are swapped to
     * give descending order.
     */
    protected static Comparator<Object> timeComparator = new Comparator<Object>() {
        public int compare(Object arg0, Object arg1) {
            Long timeStamp0 = (Long) arg0;
            return ((Long) arg1).compareTo(timeStamp0);
        }
    };
}
