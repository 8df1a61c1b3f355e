/*
 * Search dialog for the timeline. It wires an edit field and a result list to the shared
 * TimelineSearchData singleton, which filters and feeds the adapter. The bundle passed to
 * setArguments chooses which kinds of items are searched. Each text change updates the clear icon
 * and result caption, then runs handleSearch, which keeps a small state machine in the field's
 * tag. The first change after opening shows recent items, and later changes set the filter. The
 * adapter's data-changed callback switches between the list and the empty-state label.
 */
package com.brivora.shoto.views.dialogFragments;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.TimelineSearchAdapter;
import com.brivora.shoto.adapters.lists.data.TimelineSearchData;
import com.brivora.shoto.interfaces.RightDrawableOnTouchListener;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.textViews.BaseEditText;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.lang.ref.WeakReference;

public class SearchDialog extends AbstractDialogFragment {

    TimelineSearchAdapter adapter;

    BaseEditText searchView;

    BaseRecyclerView recyclerView;

    BaseTextView tvEmptyState;

    ImageView ivBack;

    BaseTextView tvResult;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        // Missing keys read as false; args must not be null, or getBoolean throws here.
        boolean album = args.getBoolean("search_albums");
        boolean eventLog = args.getBoolean("search_envelopes");
        boolean profiles = args.getBoolean("search_friends");

        // The search types are pushed into the singleton as soon as arguments are set, before any
        // view exists.
        TimelineSearchData.getInstance().setSearchTypes(album, eventLog, profiles, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCancelable(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_search, container, false);
        setupViews(root);
        return root;
    }

    protected void setupViews(View view) {
        initRecyclerView(view);
        initSearchView(view);
        initButtons(view);
    }

    private void initRecyclerView(View container) {
        recyclerView = container.findViewById(R.id.recyclerView);
        tvEmptyState = container.findViewById(R.id.tvEmptyState);

        tvEmptyState.setVisibility(View.GONE);

        adapter = new TimelineSearchAdapter();

        LinearLayoutManager layoutManager = new LinearLayoutManager(
                getContext(),
                LinearLayoutManager.VERTICAL,
                false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(adapter);

        adapter.setDataChangedCallback(() -> {
            int itemCount = adapter.getItemCount();
            // The empty label only appears when a query has been typed and found nothing; an empty
            // query with no items keeps the list visible instead.
            boolean empty = itemCount == 0 && !TextUtils.isEmpty(searchView.getText());

            recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
            tvEmptyState.setVisibility(empty ? View.VISIBLE : View.GONE);
        });

        // The singleton gets only a weak reference, so it does not keep this dialog's adapter
        // alive after the dialog is gone.
        TimelineSearchData.getInstance().setAdapter(new WeakReference<>(adapter));
    }

    private void initSearchView(View container) {
        tvResult = container.findViewById(R.id.tvResult);

        searchView = container.findViewById(R.id.searchView);
        // The hint depends on the same search_friends flag that setArguments read.
        searchView.setHint(getArguments().getBoolean("search_friends") ? R.string.search_friends_hint : R.string.search_gallery_hint);
        searchView.setFocusHandlersSingleLine(getContext(), null);
        searchView.setOnTouchListener(new RightDrawableOnTouchListener() {
            @Override
            public boolean onDrawableTouch(final MotionEvent event) {
                // The tag is set to clear before the text is emptied, so the text change raised by
                // setText goes through the clear branch and resets the filter to an empty string.
                searchView.setTag(SearchState.clear);
                searchView.setText("");
                return true;
            }
        });

        searchView.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(final CharSequence s, int start,
                                      int before, int count) {
                updateViews(s);
                handleSearch(s);
            }

        });

        // The tag is set to primary before setText, so the text change this raises shows recent
        // items rather than filtering; handleSearch then moves the tag to clear.
        searchView.setTag(SearchState.primary);
        searchView.setText("");
        searchView.setCursorVisible(true);
        searchView.requestFocus();
        searchView.showKeyboard();
    }

    /**
     * Uses the state from the previous change to pick an action, then stores the next state. For
     * example, on open (primary, "") it shows recents and the state becomes clear; typing "a" sets
     * the filter to "a" and the state becomes search; deleting it sets the filter to "" and the
     * state becomes clear.
     */
    private void handleSearch(CharSequence search) {
        if (searchView.getTag() != null) {
            SearchState currentState = (SearchState) searchView.getTag();

            switch (currentState) {
                case primary:
                    TimelineSearchData.getInstance().showRecentIfPossible();
                    break;
                case clear:
                case search:
                    TimelineSearchData.getInstance().setCurrentFilter(search.toString());
                    break;
            }

            searchView.setTag(TextUtils.isEmpty(search) ? SearchState.clear : SearchState.search);
        } else {
            TimelineSearchData.getInstance().setCurrentFilter(search.toString());
            searchView.setTag(TextUtils.isEmpty(search) ? SearchState.clear : SearchState.search);
        }
    }

    private void updateViews(CharSequence search) {
        Drawable drawable;

        // The right-hand cancel icon, which RightDrawableOnTouchListener reacts to, exists only
        // while there is text.
        if (TextUtils.isEmpty(search)) {
            drawable = null;
        } else {
            drawable = ContextCompat.getDrawable(searchView.getContext(), R.drawable.search_cancel);
        }

        searchView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

        tvResult.setVisibility(TextUtils.isEmpty(search) ? View.GONE : View.VISIBLE);

        String formatted;
        if (TextUtils.isEmpty(search)) {
            formatted = "“”";
        } else {
            // The query is lowercased and wrapped in curly quotes; for example, "Beach" becomes
            // “beach”. That same string is placed in the template and passed to decorateText with
            // italic and highlight-color spans.
            formatted = String.format("“%s”", search.toString().toLowerCase());
        }

        String template = getString(R.string.search_gallery_results, formatted);
        SpannableString s = new SpannableString(template);

        tvResult.setText(Util.decorateText(s,
                formatted,
                new StyleSpan(Typeface.ITALIC),
                new ForegroundColorSpan(ContextCompat.getColor(tvResult.getContext(), R.color.search_results_color_highlighted))));
    }

    private void initButtons(View container) {
        ivBack = container.findViewById(R.id.ivBack);
        ivBack.setOnClickListener(view -> dismiss());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stored as the search field's tag to record what the last text change did: primary before the
     * first change, clear for an empty query, and search for a non-empty one.
     */
    private enum SearchState {
        clear,
        search,
        primary
    }
}
