/*
 * Shows hidden photos and hidden people in two tabs of a pager, behind an authentication flag kept
 * in the global cache. On a fresh launch the flag comes from the intent; without it the screen
 * closes with a toast. onPause clears the flag, so returning to the screen makes onResume show a
 * PIN or pattern verify dialog with this activity as its callback. The tab adapter records each
 * fragment it instantiates, so the unhide button, back key and tab switches can reach the live
 * fragment and end its edit mode. An overlay options panel changes the password or fingerprint
 * setting, and event bus events can lock paging or close the screen.
 */
package com.brivora.shoto;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.fenchtose.tooltip.Tooltip;
import com.fenchtose.tooltip.TooltipAnimation;
import com.google.android.material.tabs.TabLayout;
import com.brivora.shoto.fragments.HiddenAbstractFragment;
import com.brivora.shoto.fragments.HiddenPeopleFragment;
import com.brivora.shoto.fragments.HiddenPhotosFragment;
import com.brivora.shoto.interfaces.HiddenPhotosVerificationCallback;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.HiddenVerificationErrorEvent;
import com.brivora.shoto.lib.eventbus.events.drag.DisableViewPagerEvent;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.views.CenteredLoadingScreen;
import com.brivora.shoto.views.NonSwipeableViewPager;
import com.brivora.shoto.views.SettingsItemToggle;
import com.brivora.shoto.views.actionBars.BaseToolbar;
import com.brivora.shoto.views.buttons.AlphaImageButton;
import com.brivora.shoto.views.hidephoto.SetHiddenPatternDialog;
import com.brivora.shoto.views.hidephoto.SetHiddenPinDialog;
import com.brivora.shoto.views.hidephoto.VerifyHiddenPatternDialog;
import com.brivora.shoto.views.hidephoto.VerifyHiddenPinDialog;
import com.brivora.shoto.views.textViews.AlphaBaseText;
import com.brivora.shoto.views.toolTips.ToolTipSmallView;

import java.util.WeakHashMap;

public class HiddenPhotosActivity extends AbstractAppCompatActivity implements HiddenPhotosVerificationCallback {

    BaseToolbar toolbar;
    TabLayout tabLayout;
    AlphaImageButton hiddenOptions;
    RelativeLayout optionsView;
    AlphaImageButton closeOptions;
    AlphaBaseText changePwd, resetHidden;
    SettingsItemToggle fingerprintToggle;
    ViewGroup container;
    AlphaBaseText unhideBtn;
    CenteredLoadingScreen loadingScreen;

    NonSwipeableViewPager viewPager;
    TabsAdapter tabsAdapter;
    /**
     * Mirrors whether optionsView is visible; showOptionsMenu is the only method that writes it,
     * and it changes the visibility at the same time, so the two stay in step.
     */
    boolean optionsMenuVisible = false;
    /**
     * Starts true and is cleared only by stopToolTip; showHiddenToolTip checks it together with
     * tooltip so a second tooltip is not stacked on one already showing.
     */
    boolean shouldShowToolTip = true;
    Tooltip tooltip;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hidden_photos);
        Bundle data = null;
        if (getIntent() != null) {
            data = getIntent().getExtras();
        }
        // Only a fresh launch with no saved state reads the flag from the extras, and a missing
        // key counts as false. When the activity is recreated, the cached flag is left as it was.
        if (data != null && savedInstanceState == null) {
            if (data.getBoolean("authenticated", false)) {
                GlobalCache.getInstance().setIsAuthenticated(true);
            } else {
                GlobalCache.getInstance().setIsAuthenticated(false);
            }
        }

        // A fresh launch without authentication closes before any view is wired, so nothing below
        // runs. After recreation this check is skipped and onResume asks for verification instead.
        if (savedInstanceState == null && !GlobalCache.getInstance().getIsAuthenticated()) {
            ToastUtil.makeShortToast(Util.getString(R.string.hide_photos_access_denied));
            finish();
            return;
        }


        container = (ViewGroup) findViewById(R.id.container);

        unhideBtn = (AlphaBaseText) findViewById(R.id.unhideBtn);
        unhideBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment is picked by the pager's current item. getFragment returns null
                // only if that position was never instantiated.
                HiddenAbstractFragment frag = (HiddenAbstractFragment) tabsAdapter.getFragment(viewPager.getCurrentItem());
                if (frag != null) {
                    frag.unhide();
                }
            }
        });

        loadingScreen = (CenteredLoadingScreen) findViewById(R.id.loadingScreen);
        // The loading screen starts stopped; onResume starts it only when it shows a verify
        // dialog, and onVerificationSuccess stops it again.
        loadingScreen.stopLoading();

        toolbar = (BaseToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
        }

        hiddenOptions = (AlphaImageButton) findViewById(R.id.hiddenOptions);
        hiddenOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleOptionsMenu();
            }
        });

        setupTabs();
        setupOptionsMenu();

        // Registration comes after the views are set up, because the onEvent handlers use
        // viewPager.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Verification appears only when the screen is unauthenticated and the cache does not
        // report a verify dialog already showing. Type 1 shows the PIN dialog and type 2 the
        // pattern dialog; any other value, such as 0, shows nothing and leaves the loading screen
        // stopped.
        if (!GlobalCache.getInstance().getIsAuthenticated() && !GlobalCache.getInstance().getIsShowingHiddenVerification()) {
            if (PreferencesUtil.getHiddenProtectedType() == 1) {
                loadingScreen.startLoading();
                VerifyHiddenPinDialog d = new VerifyHiddenPinDialog(this, this, false);
                d.slideUp();
            } else if(PreferencesUtil.getHiddenProtectedType() == 2) {
                loadingScreen.startLoading();
                VerifyHiddenPatternDialog d = new VerifyHiddenPatternDialog(this, this, false);
                d.slideUp();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag on every pause means leaving the screen and coming back always goes
        // through verification in onResume.
        GlobalCache.getInstance().setIsAuthenticated(false);
    }

    @Override
    public void onBackPressed() {
        // Reads the tab layout's selected position; the listeners in setupTabs keep it in sync
        // with the pager.
        HiddenAbstractFragment frag = (HiddenAbstractFragment) tabsAdapter.getFragment(tabLayout.getSelectedTabPosition());
        // Back is handled in this order: a fragment in edit mode first, then an open options
        // panel, and only after that the activity itself.
        if (frag == null || !(frag.isEditable())) {
            if (optionsMenuVisible) {
                showOptionsMenu(false);
            } else
                super.onBackPressed();
        } else {
            frag.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onVerificationSuccess() {
        loadingScreen.stopLoading();
    }

    @Override
    public void onVerificationExited() {
        // Leaving the verify dialog without passing it closes the screen, so the content is never
        // left reachable.
        finish();
    }

    @Override
    public void onVerificationError() {

    }

    /**
     * The options button and the unhide button are never visible together. Nothing happens while
     * hiddenOptions is null, for example when onCreate returned early before finding the views.
     */
    public void showOptionsButton(boolean showOptions) {
        if (hiddenOptions != null) {
            if (showOptions) {
                hiddenOptions.setVisibility(View.VISIBLE);
                unhideBtn.setVisibility(View.GONE);
            } else {
                hiddenOptions.setVisibility(View.GONE);
                unhideBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setupTabs() {
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        // Add two tabs to the tabLayout.
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.photos_c)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.people)));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = (NonSwipeableViewPager) findViewById(R.id.viewPager);
        tabsAdapter = new TabsAdapter(getSupportFragmentManager());

        viewPager.setAdapter(tabsAdapter);
        // With only two pages, a limit of 1 keeps the other page instantiated next to the current
        // one.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setPagingEnabled(true);

        // When the page changes in the ViewPager, update the tabLayout to match.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // When a tabLayout is selected, update the ViewPager to match.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());

                // Any tab selection takes both fragments out of edit mode through their
                // onBackPressed, so a selection made on one tab does not carry over to the other.
                HiddenAbstractFragment frag = (HiddenAbstractFragment) tabsAdapter.getFragment(0);
                if (frag != null) {
                    if (frag.isEditable()) {
                        frag.onBackPressed();
                    }
                }
                frag = (HiddenAbstractFragment) tabsAdapter.getFragment(1);
                if (frag != null) {
                    if (frag.isEditable()) {
                        frag.onBackPressed();
                    }
                }

                // Each tab position sends its own analytics event name.
                if (tab.getPosition() == 0) {
                    AnalyticsLib.track("h_photo");
                } else if (tab.getPosition() == 1) {
                    AnalyticsLib.track("h_people");
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void setupOptionsMenu() {
        optionsView = (RelativeLayout) findViewById(R.id.optionsView);

        closeOptions = (AlphaImageButton) findViewById(R.id.closeOptions);
        changePwd = (AlphaBaseText) findViewById(R.id.changePwd);
        resetHidden = (AlphaBaseText) findViewById(R.id.resetHidden);
        fingerprintToggle = (SettingsItemToggle) findViewById(R.id.fingerprintToggle);

        // The panel starts hidden, matching optionsMenuVisible = false, and a tap on the panel
        // itself closes it.
        optionsView.setVisibility(View.GONE);
        optionsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionsMenu(false);
            }
        });

        fingerprintToggle.setTitle(Util.getString(R.string.hide_photos_options_enable_fingerprint));
        fingerprintToggle.setTitleColor(Util.getColor(R.color.text_black_options));
        fingerprintToggle.setTitleSize(17);
        // The toggle shows the stored preference; a change is saved at once and toggleOptionsMenu
        // then flips the panel's visibility.
        fingerprintToggle.setChecked(PreferencesUtil.getFingerprintEnabled());
        fingerprintToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferencesUtil.setFingerprintEnabled(isChecked);
                toggleOptionsMenu();
            }
        });

        closeOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLib.track("password");
                showOptionsMenu(false);
            }
        });

        changePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLib.track("changepassword");
                // Type 2 edits the pattern; every other type, including PIN (1), opens the PIN
                // dialog.
                if (PreferencesUtil.getHiddenProtectedType() == 2) {
                    SetHiddenPatternDialog dialog = new SetHiddenPatternDialog(HiddenPhotosActivity.this);
                    dialog.slideUp();
                } else {
                    SetHiddenPinDialog dialog = new SetHiddenPinDialog(HiddenPhotosActivity.this);
                    dialog.slideUp();
                }
                toggleOptionsMenu();
            }
        });

        resetHidden.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleOptionsMenu();
            }
        });
    }

    private void handleOptionsMenu() {
        // Type 0 means no protection is stored yet, so the first tap sets a PIN instead of opening
        // the panel.
        if (PreferencesUtil.getHiddenProtectedType() == 0) {
            // Means it was not set before. Let someone set a password.
            SetHiddenPinDialog dialog = new SetHiddenPinDialog(this);
            dialog.slideUp();
        } else {
            // Means it was set, so show the options menu to modify.
            showOptionsMenu(true);
        }
    }

    private void toggleOptionsMenu() {
        if (optionsMenuVisible) {
            showOptionsMenu(false);
        } else {
            showOptionsMenu(true);
        }
    }

    private void showOptionsMenu(boolean show) {
        if (show) {
            optionsView.setVisibility(View.VISIBLE);
            optionsMenuVisible = true;
        } else {
            optionsView.setVisibility(View.GONE);
            optionsMenuVisible = false;
        }
    }

    /**
     * Only events flagged as hidden are applied, so drag events meant for other screens do not
     * change this pager. Paging stays off for as long as the event says disable.
     */
    public void onEvent(DisableViewPagerEvent event) {
        if (event.isHidden()) {
            viewPager.setPagingEnabled(!event.isDisable());
        }
    }

    /**
     * A verification error posted on the bus closes the screen.
     */
    public void onEvent(HiddenVerificationErrorEvent event) {
        finish();
    }

    /**
     * Creates the two tab fragments and remembers the instance for each position, so the activity
     * can call into the page that is currently live.
     */
    private class TabsAdapter extends FragmentStatePagerAdapter {

        /**
         * The keys are autoboxed positions 0 and 1, which Integer.valueOf caches. Entries
         * therefore stay until a later instantiateItem for the same position overwrites them.
         */
        private WeakHashMap<Integer, Fragment> integerWeakHashMap = new WeakHashMap<>();

        public TabsAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Photos Fragment for the 1st tabLayout
                    return new HiddenPhotosFragment();
                case 1:
                    // People Fragment for the 2nd tabLayout
                    return new HiddenPeopleFragment();
                default:
                    // Positions outside 0..1 throw; getCount keeps the pager inside that range.
                    throw new IllegalStateException("Invalid position");
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns either a fragment the manager restored or a new one from getItem.
            // Recording it here captures both cases, whereas getItem alone would miss fragments
            // restored after recreation.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            integerWeakHashMap.put(position, fragment);
            return fragment;
        }

        public Fragment getFragment(int position) {
            return integerWeakHashMap.get(position);
        }

        // Returns total number of tabLayout [Photos, People]
        @Override
        public int getCount() {
            // Must match the two tabs added in setupTabs and the two cases in getItem.
            return 2;
        }
    }

    public void showTip() {
        showHiddenToolTip();
    }

    public void showHiddenToolTip() {
        // Once the stored flag is set, the tip is never shown again; it is set right after the
        // first show.
        if (PreferencesUtil.getHideSettingsTipShown()) {
            return;
        }

        // When shouldShowToolTip is false and a tooltip still exists, one is already up. After
        // stopToolTip, tooltip is null, but the stored flag checked above already blocks another
        // show.
        if (!shouldShowToolTip) {
            // Check if its not shown already.
            if (tooltip != null) {
                return;
            }
        }
        // The tip is anchored on the options button and drawn inside container; when it is
        // dismissed, by the user, by timeout or by its button, stopToolTip runs.
        tooltip = getTipBuilder(hiddenOptions, getTooltipView(), container, R.color.tool_tip)
                .withListener(new Tooltip.Listener() {
                    @Override
                    public void onDismissed() {
                        stopToolTip();
                    }
                })
                .show();
        PreferencesUtil.setHideSettingsTipShown(true);
    }

    protected Tooltip.Builder getTipBuilder(View anchor, View content, ViewGroup container, int tintColor) {
        // The tip's dimensions go through dpToPx so they scale with screen density, and the tint
        // comes from the given color resource.
        return new Tooltip.Builder(this)
                .anchor(anchor, 3)
                .content(content)
                .into(container)
                .withTip(new Tooltip.Tip(Util.dpToPx(10), Util.dpToPx(4), Util.getColor(tintColor)))
                .checkForPreDraw(true)
                .autoAdjust(true)
                .animate(new TooltipAnimation(1, 500))
                .autoCancel(3000)
                .cancelable(true);
    }

    private void stopToolTip() {
        // Saves the shown flag and drops the reference, so showHiddenToolTip has no stale tooltip
        // to compare against.
        PreferencesUtil.setHideSettingsTipShown(true);
        shouldShowToolTip = false;
        if (tooltip != null) {
            tooltip.dismiss();
            tooltip = null;
        }
    }

    protected View getTooltipView() {
        ToolTipSmallView v = new ToolTipSmallView(this);
        v.setTitle(Util.getString(R.string.hide_photos_settings_tip));
        v.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tooltip's own button dismisses it, and the library's onDismissed then calls
                // stopToolTip to record it as shown.
                if (tooltip != null) {
                    tooltip.dismiss();
                }
            }
        });
        return v;
    }
}
