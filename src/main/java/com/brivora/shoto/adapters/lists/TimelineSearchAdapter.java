/*
 * Shows search results as a sectioned list: a header per SearchResultsCategory, followed by rows
 * holding Friend, Album, Trip or Envelope models. Grouping and filtering are done by
 * SearchableSectionAdapter. This class tells a listener when data is replaced, refreshes after
 * filtering, and picks per-model view types and stable ids. Tapping a row opens the activity for
 * its model and hides the keyboard. Each row also supplies a date label for the quick-scroll
 * indicator.
 */
package com.brivora.shoto.adapters.lists;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.brivora.shoto.AlbumViewActivityNew;
import com.brivora.shoto.EventViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.TripViewActivityNew;
import com.brivora.shoto.UserProfileViewActivity;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.interfaces.ScrollPositionInterface;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.views.SearchHeaderView;
import com.brivora.shoto.views.listElements.SearchView;
import com.brivora.shoto.views.quickscroll.Scrollable;

import java.util.List;
import java.util.Locale;

public class TimelineSearchAdapter extends SearchableSectionAdapter<TimelineSearchAdapter.SearchResultsCategory, Model> implements ScrollPositionInterface, Scrollable {

    private ListDataChangedInterface callback;

    public TimelineSearchAdapter() {
        // Stable ids are turned on, so getItemId must return a unique and lasting id for every
        // header and row.
        super.setHasStableIds(true);
    }
    /**
     * Called after every setData, once the superclass has rebuilt the sections.
     */
    public void setDataChangedCallback(ListDataChangedInterface callback) {
        this.callback = callback;
    }


    @Override
    public void setData(HashArrayList<SearchResultsCategory, Model> unsectioned, List<SearchResultsCategory> overrideOrder) {
        super.setData(unsectioned, overrideOrder);
        if (callback != null) callback.dataChanged();
    }

    @Override
    public void filterData(String filterString) {
        // The superclass filter does not refresh the list by itself here, so every row is rebound
        // after filtering.
        super.filterData(filterString);
        notifyDataSetChanged();
    }

    @Override
    protected String getFilterOn(SectionedAdapter.SectionedData<SearchResultsCategory, Model> item) {
        // Filtering matches on the display name: a Friend's or a Contact's name, and otherwise
        // the empty string.
        String name = "";
        if (item.getValue() instanceof Friend) {
            name = ((Friend) item.getValue()).name;
        } else if (item.getValue() instanceof Contact) {
            name = ((Contact) item.getValue()).getName();
        }
        return name;
    }

    /**
     * Only delegates. Categories are built entirely by the superclass.
     */
    @Override
    protected void calculateCategories(HashArrayList<SearchResultsCategory, Model> inputData, List<SearchResultsCategory> overrideOrder) {
        super.calculateCategories(inputData, overrideOrder);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 builds a header. Every row type, 1 to 4 from getItemViewType, uses the same
        // SearchView, which is configured per model at bind time.
        if (viewType == 0) {
            return new ViewHolder(new SearchHeaderViewElement(new SearchHeaderView(parent.getContext())));
        } else {
            return new ViewHolder(new SearchElement(new SearchView(parent.getContext())));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder searchHead = (ViewHolder) holder;

        SectionedAdapter.SectionedData<SearchResultsCategory, Model> data = getItem(position);
        if (data.isHeader()) {


            String headTitle = data.getCategory().title();

            // Friends, trips, albums and events headers show their count. For a title T with 3
            // items, the header reads "T (3)". The none and recent headers show the bare title.
            switch (data.getCategory()) {
                case friends:
                case trips:
                case albums:
                case events:
                    headTitle = String.format(Locale.getDefault(), "%s (%d)",
                            data.getCategory().title(),
                            data.getCount());
                    break;

                case none:
                case recent:
                    headTitle = data.getCategory().title();
                    break;
            }
            searchHead.headerElement.header.setText(headTitle);
        } else {
            SectionedAdapter.SectionedData<SearchResultsCategory, Model> searchData = getItem(position);
            SearchResultsCategory category = searchData.getCategory();
            // A model that is none of the four handled types keeps whatever the recycled view last
            // showed, but still gets a click listener.
            Model model = searchData.getValue();

            if (model instanceof Friend) {
                Friend friend = (Friend) model;
                searchHead.searchElement.searchView.setFriend(friend, category);
            } else if (model instanceof Album) {
                Album album = (Album) model;
                searchHead.searchElement.searchView.setAlbum(album, category);
            } else if (model instanceof Trip) {
                Trip trip = (Trip) model;
                searchHead.searchElement.searchView.setTrip(trip, category);
            } else if (model instanceof Envelope) {
                Envelope envelope = (Envelope) model;
                searchHead.searchElement.searchView.setEnvelope(envelope, category);
            }

            // handleClick runs first, then the keyboard is hidden using the tapped view's window
            // token.
            searchHead.searchElement.searchView.setOnClickListener(view -> {
                handleClick(model, view.getContext());

                // hide the keyboard once a result has been picked
                InputMethodManager inputMethodManager =
                        (InputMethodManager) view.getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(
                        view.getWindowToken(), 0);
            });
        }
    }

    @Override
    public long getItemId(int position) {
        // For example, a header at position 5 gets -6. An Album whose getId() is 10 gets 10 * 8 +
        // 2 = 82, while a Friend with id 10 gets 81.
        SectionedAdapter.SectionedData<SearchResultsCategory, Model> data = getItem(position);
        // Headers use negative ids from their position. Rows combine the model's getId() with
        // the view type, so models of different types never share an id.
        if (data.isHeader())
            return -1L - position;
        else return data.getValue().getId() * 8L + getItemViewType(position);
    }

    @Override
    public int getItemViewType(int position) {
        // A superclass type of 1 marks a row, refined by model: Friend 1, Album 2, Trip 3,
        // Envelope 4. Any other model, and every header, keeps the superclass value.
        int superViewType = super.getItemViewType(position);
        if (superViewType == 1) {
            if (getItem(position).getValue() instanceof Friend) {
                return 1;
            } else if (getItem(position).getValue() instanceof Album) {
                return 2;
            } else if (getItem(position).getValue() instanceof Trip) {
                return 3;
            } else if (getItem(position).getValue() instanceof Envelope) {
                return 4;
            }
        }
        return superViewType;
    }

    @Override
    public String getIndicatorForPosition(int childPosition, int groupPosition) {
        SectionedAdapter.SectionedData<SearchResultsCategory, Model> data = getItem(childPosition);
        Model model = data.getValue();
        // Only albums, envelopes and friends have a date. Trips and contacts pass the empty string
        // to stringToDate.
        String date = "";

        if (model instanceof Album) {
            date = ((Album) model).getUnformattedDate();
        } else if (model instanceof Envelope) {
            date = ((Envelope) model).startedAt;
        } else if (model instanceof Friend) {
            date = ((Friend) model).createdAt;
        }

        // In this date pattern, '' is a literal apostrophe, so the year shows as two digits after
        // an apostrophe.
        return TimeUtil.formatDate(TimeUtil.stringToDate(date), "MMM dd ''yy");
    }

    @Override
    public int getScrollPosition(int childPosition, int groupPosition) {
        // Positions are used as they are; the group position is ignored.
        return childPosition;
    }

    @Override
    public String getScrollDate() {
        return null;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Exactly one of these is set, depending on the constructor.
         */
        SearchHeaderViewElement headerElement;
        SearchElement searchElement;

        public ViewHolder(SearchHeaderViewElement headerElement) {
            super(headerElement.itemView);
            this.headerElement = headerElement;
        }

        public ViewHolder(SearchElement searchElement) {
            super(searchElement.itemView);
            this.searchElement = searchElement;
        }

    }

    public class SearchHeaderViewElement extends RecyclerView.ViewHolder {
        SearchHeaderView header;
        public SearchHeaderViewElement(SearchHeaderView itemView) {
            super(itemView);
            this.header = itemView;
        }
    }

    public class SearchElement extends RecyclerView.ViewHolder {
        SearchView searchView;
        public SearchElement(SearchView itemView) {
            super(itemView);
            this.searchView = itemView;
        }
    }

    /**
     * The stored title is read from resources once, when the enum class is first used.
     */
    public enum SearchResultsCategory {

        none(Util.getString(R.string.select)),
        friends(Util.getString(R.string.search_category_friends)),
        albums(Util.getString(R.string.search_category_albums)),
        trips(Util.getString(R.string.search_category_trips)),
        events(Util.getString(R.string.search_category_events)),
        recent(Util.getString(R.string.search_category_recent));

        private String title;

        SearchResultsCategory(String title) {
            this.title = title;
        }

        public String title() {
            // The label key is built from the constant's name, for example
            // "label:search_category:friends". The resource title is given to DynamicLabel along
            // with the key, and the result is its body.
            return new DynamicLabel("label:search_category:" + this.name(), title).getBody();
        }
    }

    /**
     * Only the id extra is passed to the opened activity. Contacts and any other model type are
     * ignored.
     */
    private void handleClick(Model model, Context context) {
        if (model instanceof Album) {
            Album album = (Album) model;
            Intent intent = new Intent(context,AlbumViewActivityNew.class);
            intent.putExtra(States.extras.albumId.value(), album.albumId);
            context.startActivity(intent);
        } else if (model instanceof Trip) {
            Trip trip = (Trip) model;
            Intent intent = new Intent(context, TripViewActivityNew.class);
            intent.putExtra(States.extras.tripId.value(), trip.tripId);
            context.startActivity(intent);
        } else if (model instanceof Envelope) {
            Envelope envelope = (Envelope) model;
            Intent intent = new Intent(context, EventViewActivityNew.class);
            intent.putExtra(States.extras.envelopeId.value(), envelope.envelopeId);
            context.startActivity(intent);
        } else if (model instanceof Friend) {
            Friend friend = (Friend) model;
            Intent intent = new Intent(context, UserProfileViewActivity.class);
            intent.putExtra(States.extras.friendId.value(), friend.friendId);
            context.startActivity(intent);
        }
    }

}
