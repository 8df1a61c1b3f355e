/*
 * Flattens a map of categories to value lists into one list, where each category's header row is
 * followed by its values. RecyclerView sees headers as type 0 and values as type 1.
 */
package com.brivora.shoto.adapters.lists;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.feature.footer.AlbumFooterModal;
import com.brivora.shoto.lib.HashArrayList;

import java.util.ArrayList;
import java.util.List;

public abstract class SectionedAdapter<T, V> extends RecyclerView.Adapter {

    protected List<SectionedData> data;
    private AlbumFooterModal albumFooterModal = new AlbumFooterModal();

    public void setData(HashArrayList<T, V> data, List<T> categories) {
        calculateCategories(data, categories);

        // Appends a footer row after the sections; its value is a non-null string, so isHeader is
        // false and it is typed as an item.
        if (this.data != null && !this.data.contains(albumFooterModal)) {
            this.data.add(new SectionedData(albumFooterModal, "AlbumFooterModal"));
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (data == null) ? 0 : data.size();
    }

    protected void calculateCategories(HashArrayList<T, V> hashArrayList, List<T> categories) {
        data = new ArrayList<>();
        // this might exclude item if categories would not contain one being used
        for (T category : categories) {
            // Categories with no entry in the map are skipped and get no header; the header's
            // count is the number of values, e.g. 3 for a list of three.
            List<V> value = hashArrayList.get(category);
            if (value != null) {
                data.add(new SectionedData(category, null, value.size()));
                for (V dataValue : value) {
                    data.add(new SectionedData(category, dataValue));
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).isHeader() ? 0 : 1;
    }

    public SectionedData<T, V> getItem(int position) {
        return data.get(position);
    }

    public static class SectionedData<T, V> {
        int count = 0;
        T category;
        V value;

        public SectionedData(T category, V value, int count) {
            this.category = category;
            this.value = value;
            this.count = count;
        }

        public SectionedData(T category, V value) {
            this(category, value, 0);
        }

        /**
         * A header is any entry with a category and no value, so a null value inside a list would
         * also read as a header.
         */
        public Boolean isHeader() {
            return (category != null && value == null);
        }

        public T getCategory() {
            return category;
        }

        public V getValue() {
            return value;
        }

        public int getCount() { return count; }
    }
}
