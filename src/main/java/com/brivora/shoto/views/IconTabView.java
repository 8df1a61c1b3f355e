package com.brivora.shoto.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.brivora.shoto.R;
import com.brivora.shoto.views.tabItems.HomeTabItem;
import com.brivora.shoto.views.tabItems.TabItem;

import java.util.ArrayList;
import java.util.List;

public class IconTabView extends LinearLayout implements HomeTabItem.HomeTabItemCallback {
    /**
     * POS_REMINDER is only ever reported through iconTabViewListener. It is never used to index
     * tabItems, so it needs no matching tab.
     */
    private final int POS_GALLERY = 0, POS_HOME = 1, POS_ME = 2, POS_REMINDER = 4;
    List<TabItem> tabItems;
    /**
     * currentSelectedPosition is the last position the user asked for, while selectedTab is the
     * tab actually marked selected. The two can differ, for example while the pager is still
     * switching.
     */
    private int currentSelectedPosition=0;
    private int selectedTab;
    private OnTabSelectionListener tabSelectionListener;
    private ViewPager viewPager;
    private int textSize = 12;
    /*
     * When the user clicks on any of the non-home Tab items this is called.
     * */
    private OnClickListener tabsClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the Integer index assigned in init, counted among TabItem children only.
            currentSelectedPosition = (int) view.getTag();
            if (viewPager != null) {
                // With a pager, selection happens later through onPageSelected. Clicking the tab
                // that is already shown changes nothing there, but the listener below still hears
                // about the click.
                if (selectedTab != currentSelectedPosition) {
                    viewPager.setCurrentItem(currentSelectedPosition);
                }
            } else {
                // This must run before notifyListener, which reads the title from selectedTab.
                setSelectedTabPosition(currentSelectedPosition, false);
                notifyListener(currentSelectedPosition);
                toggleHomeButton();
            }

            if (iconTabViewListener != null)
                iconTabViewListener.onItemClicked(currentSelectedPosition);
        }
    };
    private IconTabViewListener iconTabViewListener;

    public IconTabView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public IconTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public IconTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public IconTabView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr);
    }

    /*
     * When the home tab is the selected position, the home tab shows its reminder button and hides its title;
     * otherwise the home tab shows its title again.
     * */
    public void toggleHomeButton() {
        // This requires at least two tab items; the home tab is looked up at index POS_HOME.
        if(currentSelectedPosition!=POS_HOME) {
            TabItem tabItem = tabItems.get(POS_HOME);
            if (tabItem instanceof HomeTabItem) {
                HomeTabItem homeTabItem = (HomeTabItem) tabItem;
                homeTabItem.fmReminder.setVisibility(View.GONE);
                homeTabItem.tvTitle.setVisibility(VISIBLE);
            }
        } else {
            TabItem tabItem = tabItems.get(currentSelectedPosition);
            if (tabItem instanceof HomeTabItem) {
                HomeTabItem homeTabItem = (HomeTabItem) tabItem;
                homeTabItem.fmReminder.setVisibility(VISIBLE);
                homeTabItem.tvTitle.setVisibility(GONE);
            }
            // This also reports POS_HOME to iconTabViewListener, so a click that lands on home
            // notifies it twice.
            onHomeButtonClick();
        }
    }

    /*
     * Setting up the icon tab view from the layout given in the attributes and collecting all its Tab Items.
     *  1) If the tab is Home tab, we set a callback for when user clicks on the home Icon
     *  2) Otherwise the common tab click listener is used
     * */
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Load attributes
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.iconTabView, defStyleAttr, 0);

        try {
            // view inflater
            int resId = a.getResourceId(0, 0);
            LayoutInflater.from(context).inflate(
                    resId, this, true);
        } finally {
            // The TypedArray is recycled even if inflation throws.
            a.recycle();
        }
        // The inflated layout's root must be a ViewGroup whose direct children are the tab items.
        ViewGroup container = (ViewGroup) getChildAt(0);
        final int N = container.getChildCount();
        int position = 0;
        tabItems = new ArrayList<>();
        for (int x = 0; x < N; x++) {
            View v = container.getChildAt(x);
            if (v instanceof TabItem) {
                TabItem tabItem = ((TabItem) v);
                // Only TabItem children are counted, so other views between tabs don't shift
                // indices. Each index must equal the matching pager page index.
                int pos = position++;
                tabItem.setTag(pos);
                tabItem.setSelected(false);

                tabItems.add(tabItem);
                //If home tab item, then listen for the icon clicks at the top.
                if (tabItem instanceof HomeTabItem) {
                    ((HomeTabItem) tabItem).setCallback(this);
                } else {
                    // The home tab gets no click listener; its clicks arrive through
                    // onHomeButtonClick or onNotificationButtonClick instead.
                    tabItem.setOnClickListener(tabsClickListener);
                }
            }
        }
        // This lets the inflated container draw beyond this view's bounds.
        setClipChildren(false);
    }


    private TabItem getTabItem(int index) {
        return tabItems.get(index);
    }


    private void notifyListener(int position) {
        if (tabSelectionListener != null) {
            // The title comes from selectedTab, not from position, so callers must update
            // selectedTab first.
            tabSelectionListener.onTabSelected(position, getTabItem(selectedTab).getTitle());
        }
    }

    public void setTabTextSize(int textSize) {
        this.textSize = textSize;
        // Only the tabs collected in init are updated.
        for (TabItem tab : tabItems) {
            tab.setTabTextSize(this.textSize);
        }
    }

    public void setTabSelectionListener(OnTabSelectionListener tabSelectionListener) {
        this.tabSelectionListener = tabSelectionListener;
    }

    public void setSelectedTabPosition(int position, boolean notify) {
        // An out-of-range position throws here, before any selection changes. Re-selecting the
        // current tab leaves it selected, because setSelected(true) runs last.
        TabItem tab1 = getTabItem(selectedTab);
        TabItem tab2 = getTabItem(position);
        tab1.setSelected(false);
        tab2.setSelected(true);
        this.selectedTab = position;
        if (notify)
            notifyListener(position);
    }

    public void setViewPager(ViewPager pager) {
        this.viewPager = pager;
        // Each call adds another listener, so calling this twice delivers every page change twice.
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setSelectedTabPosition(position, true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public String getSelectedItemTitle() {
        return getTabItem(selectedTab).getTitle();
    }

    public TabItem getTabItemAtPosition(int position) {
        return getTabItem(position);
    }

    public void setIconTabViewListener(IconTabViewListener iconTabViewListener) {
        this.iconTabViewListener = iconTabViewListener;
    }

    /*
     * When the home position is given, the first and third tabs slide outwards; for any other position they move back into place.
     * The tab at the given position gets the inactive circle background, all others lose their background.
     * */
    public void collapseTabs(int position) {
        // This hard-codes tabs 0 and 2, so the layout must hold at least three tabs. For example,
        // on home they slide 100 px left and right over 300 ms.
        if (position != 1) { //Not home. Bring tabs back into place
            tabItems.get(0).animate().translationX(0).setDuration(300).start();
            tabItems.get(2).animate().translationX(0).setDuration(300).start();
        } else {
            tabItems.get(0).animate().translationX(-100).setDuration(300).start();
            tabItems.get(2).animate().translationX(100).setDuration(300).start();
        }

        ((ImageView) tabItems.get(position).findViewById(R.id.tabImage)).setBackgroundResource(R.drawable.circle_grey_inactive);

        for (int i = 0; i < tabItems.size(); i++) {
            if (i != position) {
                ((ImageView) tabItems.get(i).findViewById(R.id.tabImage)).setBackground(null);
            }
        }
    }

    /*
     * Selects the home position, moving the pager to it if it isn't selected yet, and informs the listener.
     * */
    @Override
    public void onHomeButtonClick() {
        currentSelectedPosition = POS_HOME;
        if (viewPager != null) {

            // Re-setting the current page fires no onPageSelected, so the already-selected case
            // selects and notifies by hand.
            if (selectedTab != currentSelectedPosition) {
                viewPager.setCurrentItem(currentSelectedPosition);
            } else {
                setSelectedTabPosition(currentSelectedPosition, false);
                notifyListener(currentSelectedPosition);
            }
        } else {
            setSelectedTabPosition(currentSelectedPosition, false);
            notifyListener(currentSelectedPosition);
            // toggleHomeButton would call back into this method, so the home display is set here.
            TabItem tabItem = tabItems.get(POS_HOME);
            if (tabItem instanceof HomeTabItem) {
                HomeTabItem homeTabItem = (HomeTabItem) tabItem;
                homeTabItem.fmReminder.setVisibility(VISIBLE);
                homeTabItem.tvTitle.setVisibility(GONE);
            }
        }

        if (iconTabViewListener != null)
            iconTabViewListener.onItemClicked(currentSelectedPosition);

    }

    @Override
    public void onNotificationButtonClick() {
        // No tab is selected here. A later toggleHomeButton therefore treats 4 as a non-home
        // position.
        currentSelectedPosition = POS_REMINDER;

        if (iconTabViewListener != null)
            iconTabViewListener.onItemClicked(currentSelectedPosition);

    }

    /**
     * There is no bounds check; toggleHomeButton relies on this value.
     */
    public void setCurrentSelectedPosition(int currentSelectedPosition) {
        this.currentSelectedPosition = currentSelectedPosition;
    }

    public interface OnTabSelectionListener {

        void onTabSelected(int position, String title);

    }

    public interface IconTabViewListener {
        void onItemClicked(int position);
    }
}
