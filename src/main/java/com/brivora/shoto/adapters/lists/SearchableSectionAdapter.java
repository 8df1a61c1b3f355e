/*
 * Adds a text filter over the sectioned rows: setData rebuilds the sections and reapplies the last
 * filter, and getItemCount and getItem read only the filtered list.
 */
package com.brivora.shoto.adapters.lists;

import com.brivora.shoto.lib.HashArrayList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class SearchableSectionAdapter<T, V> extends SectionedAdapter<T, V> {
    protected List<SectionedAdapter.SectionedData> filteredData;
    protected String filter = "";

    @Override
    public int getItemCount() {
        return (filteredData == null) ? 0 : filteredData.size();
    }

    @Override
    public void setData(HashArrayList<T, V> data, List<T> categories) {
        // Unlike the base setData, this adds no footer row.
        calculateCategories(data, categories);
        this.filterData(this.filter);
        notifyDataSetChanged();
    }

    protected abstract String getFilterOn(SectionedData<T, V> user);

    @Override
    public SectionedData<T, V> getItem(int position) {
        return filteredData.get(position);
    }

    public void filterData(String filter) {
        this.filter = filter;
        filteredData = new ArrayList<>();

        // A null or empty filter shows every row; otherwise a row matches when getFilterOn
        // contains the filter, ignoring case.
        if (filter == null || filter.isEmpty()) {
            filteredData.addAll(data);
            return;
        }

        // keep headers for now, drop the ones left without matching items below
        Set<T> categories = new HashSet<>();
        for (SectionedData<T,V> item : data) {
            if (item.isHeader()) {
                filteredData.add(item);
            } else {
                String filterOn = getFilterOn(item);
                if (filterOn.toLowerCase().contains(filter.toLowerCase())) {
                    filteredData.add(item);
                    categories.add(item.getCategory());
                }
            }
        }
        // With filter "an", the item "Anna" under A stays along with header A, while header B goes
        // if no item under it matched; header counts keep their unfiltered values.
        Iterator<SectionedData> iter = filteredData.iterator();
        while (iter.hasNext()) {
            SectionedData<T,V> item = iter.next();
            if (item.isHeader() && !categories.contains(item.getCategory())) {
                iter.remove();
            }
        }
    }
}
