/*
 * Shows a bottom-aligned, full-width dialog that walks the user through one of three onboarding
 * page sequences in a ViewPager, with a circle indicator and one button. The constructor builds
 * the window, finds the views and adapter, then calls setType, which picks the pages, records in
 * preferences that the sequence was shown, and wires the pager. Swipes and the button share
 * currentPosition and isLastPos, which updatePageBottom keeps in step while switching the button
 * between next and got it.
 */
package com.brivora.shoto.views.dialogs.contextual;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.IntDef;
import androidx.viewpager.widget.ViewPager;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.fragments.OnBoardingFragmentAdapter;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.views.BaseViewPager;
import com.brivora.shoto.views.dialogs.AbstractAppCompatDialog;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

public class OnboardingDialog extends AbstractAppCompatDialog {
    /**
     * Any type value other than these three falls back to the share-and-get pages without setting
     * a shown flag.
     */
    public final static int SHARE_AND_GET = 0;
    public final static int TAG_AND_SHARE = 1;
    public final static int VIEW_AND_SHARE = 2;
    OnBoardingFragmentAdapter adapter;
    BaseViewPager viewPager;
    BaseTextView tvNext;
    CircleIndicator indicator;
    /**
     * Updated by swipes through updatePageBottom and by the next button, so a tap always advances
     * from the page on screen.
     */
    int currentPosition;
    boolean isLastPos = false;
    int count = 0;
    int dialogType = 0;

    /**
     * Order matters: setupDefault must set the content view before setupViews can find its views,
     * and the adapter must exist before setType fills it. getLayout runs from this constructor, so
     * a subclass override runs before that subclass's fields are initialised.
     */
    public OnboardingDialog(Context context, int dialogType) {
        super(context, 0);
        this.dialogType = dialogType;
        setupDefault(getLayout());
        setupViews();
        setType(dialogType);
    }

    private void setupViews() {
        viewPager = findViewById(R.id.view_pager);
        tvNext = findViewById(R.id.tv_next);
        indicator = findViewById(R.id.indicator);
        adapter = new OnBoardingFragmentAdapter(count, new WeakReference<>(getContext()));
    }


    /**
     * Resets to the first page on every call. Tag-and-share and view-and-share send their
     * analytics event here; share-and-get reports per page from the listener instead.
     */
    public void setType(int type) {
        this.dialogType = type;
        ArrayList<OnboardingModel> onboardingModelList =new ArrayList<>();
        switch (type) {
            case SHARE_AND_GET:
                onboardingModelList = createShareAndGetData();
                PreferencesUtil.setIsOnboardingShareAndGetShown(true);
                break;
            case TAG_AND_SHARE:
                onboardingModelList = createTagAndShareData();
                PreferencesUtil.setIsOnboardingTagAndShareShown(true);
                AnalyticsLib.track("tag&shareonboarding");
                break;
            case VIEW_AND_SHARE:
                onboardingModelList = createViewAndShareData();
                PreferencesUtil.setIsOnboardingViewAndShareShown(true);
                AnalyticsLib.track("view&shareonboarding");
                break;
            default:
                onboardingModelList = createShareAndGetData();
        }
        currentPosition = 0;
        // An empty list counts as already on the last page, so the button would dismiss rather
        // than advance.
        isLastPos = onboardingModelList.size() == 0;

        sendDataToViews(onboardingModelList, type);
        setListener();
        updatePageBottom(currentPosition);
    }

    private void sendDataToViews(ArrayList<OnboardingModel> onboardingModelList, int type) {
        adapter.setModels(onboardingModelList, type);
        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);

        //Hide the indicator when there is only one page
        if (onboardingModelList.size() == 1) {
            // INVISIBLE rather than GONE keeps the indicator's space in the layout.
            indicator.setVisibility(View.INVISIBLE);
        } else {
            indicator.setVisibility(View.VISIBLE);
        }

    }

    private void setListener() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Both swipes and the button's setCurrentItem arrive here, keeping currentPosition
                // and the button label on the visible page.
                updatePageBottom(position);
                if (dialogType == SHARE_AND_GET) {
                    String screen = "";
                    // Index 0 gives Screen 1, 1 gives Screen 2, and any later index gives Screen
                    // 3.
                    if (position == 0) {
                        screen = "Screen 1";
                    } else if (position == 1) {
                        screen = "Screen 2";
                    }else{
                        screen = "Screen 3";
                    }
                    EventProperties eventProperties = new EventProperties("Screen", screen);
                    AnalyticsLib.track("share&getonboarding", eventProperties);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The listener is added after the adapter is set, so the first page never reaches
        // onPageSelected; it is tracked once here.
        if (dialogType == SHARE_AND_GET) {
            EventProperties eventProperties = new EventProperties("Screen", "Screen 1");
            AnalyticsLib.track("share&getonboarding", eventProperties);
        }

        tvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With three pages, taps on pages 0 and 1 move to 1 and 2; on page 2 isLastPos is
                // true and the tap closes the dialog.
                if (isLastPos) {
                    dismiss();
                } else {
                    currentPosition++;
                    viewPager.setCurrentItem(currentPosition);
                }
            }
        });
    }


    private void updatePageBottom(int position) {
        this.currentPosition = position;
        // True only at the adapter's final index, e.g. position 2 when it reports 3 pages.
        isLastPos = (adapter.getCount() - 1 == currentPosition);
        tvNext.setText(Util.getString(isLastPos ? R.string.got_it : R.string.next));
    }


    /**
     * Text and drawable id for one page, handed to the adapter; as a non-static inner class each
     * instance holds its enclosing dialog.
     */
    public class OnboardingModel {
        String title = "";
        String subtitle = "";
        int drawableId;

        public OnboardingModel(String title, String subtitle, int drawableId) {
            this.title = title;
            this.subtitle = subtitle;
            this.drawableId = drawableId;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public int getDrawableId() {
            return drawableId;
        }
    }

    private ArrayList<OnboardingModel> createViewAndShareData() {
        OnboardingModel onboardingModel1 = new OnboardingModel(Util.getString(R.string.share_photos),
                Util.getString(R.string.share_subtitle_onboarding), R.drawable.shoto_icon_onboard_share);
        ArrayList<OnboardingModel> onboardingModelList = new ArrayList<>();
        onboardingModelList.add(onboardingModel1);
        return onboardingModelList;
    }

    private ArrayList<OnboardingModel> createShareAndGetData() {
        OnboardingModel onboardingModel1 = new OnboardingModel(Util.getString(R.string.photos_organized),
                Util.getString(R.string.share_and_get_subtitle_1), R.drawable.shoto_onboard_share_get_1);
        OnboardingModel onboardingModel2 = new OnboardingModel(Util.getString(R.string.share_photos),
                Util.getString(R.string.share_and_get_subtitle_2), R.drawable.shoto_onboard_share_get_2);
        OnboardingModel onboardingModel3 = new OnboardingModel(Util.getString(R.string.recieve_photos),
                Util.getString(R.string.share_and_get_subtitle_3), R.drawable.shoto_onboard_share_get_3);
        ArrayList<OnboardingModel> onboardingModelList = new ArrayList<>();
        onboardingModelList.add(onboardingModel1);
        onboardingModelList.add(onboardingModel2);
        onboardingModelList.add(onboardingModel3);
        return onboardingModelList;
    }

    private ArrayList<OnboardingModel> createTagAndShareData() {
        OnboardingModel onboardingModel = new OnboardingModel(Util.getString(R.string.who_was_with_you),
                Util.getString(R.string.tag_and_share_subtitle_onboarding), R.drawable.shoto_icon_onboard_tag_share);
        ArrayList<OnboardingModel> onboardingModelList = new ArrayList<>();
        onboardingModelList.add(onboardingModel);
        return onboardingModelList;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({SHARE_AND_GET, TAG_AND_SHARE, VIEW_AND_SHARE})
    public  @interface OnBoardingDialogType{}

    /**
     * The no-title feature must be requested before setContentView, since Android rejects feature
     * requests once content is set. Any exception is reported and swallowed, so construction
     * continues.
     */
    @Override
    protected void setupDefault(int layout) {
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setBackgroundDrawable(new ColorDrawable(Util.getColor(R.color.white)));
            setContentView(layout);
            setCancelable(true);
            alignBottom();
        }catch (Exception e){
            ExceptionHandler.sendException(e);
        }
    }

    protected void alignBottom() {
        // Copies the current attributes so only gravity and width change, pinning the window to
        // the bottom at the x value of deviceDimensions.
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(getWindow().getAttributes());
        wmlp.gravity = Gravity.BOTTOM;
        wmlp.width = Util.deviceDimensions().x;
        getWindow().setAttributes(wmlp);
    }

    /**
     * A replacement layout must still contain view_pager, tv_next and indicator for setupViews.
     */
    protected int getLayout() {
        return R.layout.dialog_onboarding;
    }
}
