/*
 * Computes pixel sizes for the layout once, from the device width and dp conversions, and keeps
 * them in a lazily created singleton. The constructor builds large, medium and small image grids
 * with a 1.25 width-to-height ratio. It widens each grid's padding so that two tiles plus the
 * padding exactly fill the container. Status-bar and action-bar heights are looked up on the first
 * getter call and cached. The static navigation-bar helpers query system resources on every call
 * and keep no state.
 */
package com.brivora.shoto.lib;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.TypedValue;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

public class CalculatedConstants {
    /**
     * Created by getInstance on its first call and then reused.
     */
    private static CalculatedConstants instance;

    private int medium_width = 0;
    private int medium_height = 0;
    private int small_image_width = 0;
    private int small_image_height = 0;
    private int thumbnail_height = 0;
    private int timeline_padding = 0;
    private int thumbnail_width = 0;
    private int large_width = 0;
    private int large_height = 0;
    private int vertical_thumbnail_width = 0;
    private int vertical_thumbnail_height = 0;
    private int vertical_timeline_padding = 0;
    private int merge_width = 0;
    private int merge_height = 0;
    private int avatar_xxlarge = 0;
    private int avatar_xlarge = 0;
    private int avatar_large = 0;
    private int avatar_medium = 0;
    private int avatar_medium_large = 0;
    private int avatar_xxx_large = 0;
    private int avatar_mediumsmall = 0;
    private int avatar_small = 0;
    private int avatar_xsmall = 0;
    private int avatar_xmediumsmall = 0;
    private int avatar_me_list = 0;
    private int avatar_tag_and_share_list = 0;
    private int avatar_64 = 0;
    /**
     * The 30 here is replaced in the constructor by dpToPx(30).
     */
    private int avatar_30 = 30;
    private int avatar_53 = 0;
    private int notificationsLargeHeight = 0;
    private int notificationsMediumLargeHeight = 0;
    private int notificationsSmallHeight = 0;
    private int albumMatchCardHeight = 0;

    private int small_width = 0;
    private int small_height = 0;

    /**
     * -1 marks a height that has not been looked up yet; getStatusBarHeight replaces it once the
     * system resource is found.
     */
    private int statusBar_height = -1;
    /**
     * 0 means unresolved; getActionBarHeight fills it on the first successful theme lookup.
     */
    private int actionBarHeight = 0;
    private int photo_table_padding = 0;

    private CalculatedConstants() {
        Point deviceDimensions = Util.deviceDimensions();

        large_width = deviceDimensions.x;
        // A large image spans the full width at a 1.25 ratio; a width of 1080 gives floor(864.0) =
        // 864.
        large_height = (int) Math.floor(large_width / 1.25);

        this.vertical_timeline_padding = Util.dpToPx(5);
        vertical_thumbnail_width = (int) Math.floor((deviceDimensions.x - vertical_timeline_padding)
                / 2.0);

        // 保证增量，像素完美的头
        while (vertical_timeline_padding + vertical_thumbnail_width * 2 !=
                large_width) {
            // The two-column row must sum exactly to large_width. With width 1080 and a starting
            // padding of 15, the width is floor(1065 / 2) = 532, and 15 + 1064 = 1079, so the
            // padding grows to 16. The row sum minus the padding is always 0 or 1 here, so at most
            // one step is needed.
            this.vertical_timeline_padding++;
        }
        // Recomputed with the final padding; in the example this is still 532, and the height is
        // floor(532 / 1.25) = 425.
        vertical_thumbnail_width = (int) Math.floor((deviceDimensions.x - vertical_timeline_padding)
                / 2.0);
        vertical_thumbnail_height = (int) Math.floor(vertical_thumbnail_width / 1.25);
        // ------------
        medium_width = Math.round(large_width * 0.75f);
        // With width 1080 the medium tile is round(810.0) = 810 by round(648.0) = 648.
        medium_height = Math.round(medium_width / 1.25f);

        this.timeline_padding = Util.dpToPx(8);
        thumbnail_height = (int) Math.floor((medium_height - this.timeline_padding) / 2.0);
        // 保证增量，像素完美的头
        while (timeline_padding + thumbnail_height * 2 != medium_height) {
            // Two stacked thumbnails plus the padding must equal medium_height. With 648 and a
            // starting padding of 24, the height is floor(624 / 2) = 312, which already fits
            // exactly, so the loop does not run.
            this.timeline_padding++;
        }
        thumbnail_height = (int) Math.floor((medium_height - this.timeline_padding) / 2.0);
        // The thumbnail width keeps the 1.25 ratio; 312 gives floor(390.0) = 390.
        thumbnail_width = (int) Math.floor(thumbnail_height * 1.25);
        // ------------

        small_width = Math.round(medium_width * 0.75f);
        small_height = Math.round(small_width / 1.25f);
        // timeline_padding is reused for the small grid, so after construction it holds the small
        // grid's padding, not the medium one.
        this.timeline_padding = Util.dpToPx(4);
        small_image_height = (int) Math.floor((small_height - this.timeline_padding) / 2.0);
        // Same exact-fit rule as the medium grid. With width 1080, small_width is round(607.5) =
        // 608 and small_height is round(486.4) = 486; a starting padding of 12 gives an image
        // height of 237, and 12 + 474 = 486 fits at once.
        while (timeline_padding + small_image_height * 2 != small_height) {
            this.timeline_padding++;
        }
        small_image_height = (int) Math.floor((small_height - this.timeline_padding) / 2.0);
        small_image_width = (int) Math.floor(small_image_height * 1.25);
        // ------------
        this.photo_table_padding =  Util.dpToPx(2);

        // The padding grows until the width minus both side paddings splits evenly into three
        // columns. With 1080 and a start of 5, 1070 leaves a remainder of 2, so the padding
        // becomes 6 and 1068 divides evenly. Each step subtracts 2, so every remainder is reached
        // within two steps.
        while ((deviceDimensions.x - photo_table_padding * 2) % 3 != 0) {
            this.photo_table_padding++;
        }
        // ------------

        notificationsLargeHeight = Util.dpToPx(410);
        notificationsMediumLargeHeight = Util.dpToPx(230);
        notificationsSmallHeight = Util.dpToPx(85);

        albumMatchCardHeight = Util.dpToPx(300);
        // ------------

        merge_width = (int) Math.floor(deviceDimensions.x / 2.0);
        // Half the width at a 1.25 ratio; width 1080 gives 540 by floor(432.0) = 432.
        merge_height = (int) Math.floor(merge_width / 1.25f);

        avatar_xlarge = Util.dpToPx(80);
        avatar_xxlarge = Util.dpToPx(100);
        avatar_medium_large = Util.dpToPx(70);
        avatar_xxx_large = Util.dpToPx(105);
        avatar_large = Util.dpToPx(57);
        avatar_medium = Util.dpToPx(45);
        avatar_mediumsmall = Util.dpToPx(35);
        avatar_small = Util.dpToPx(24);
        avatar_xmediumsmall = Util.dpToPx(27);
        avatar_xsmall = Util.dpToPx(18);
        avatar_me_list = Util.dpToPx(40);
        avatar_tag_and_share_list = Util.dpToPx(50);

        avatar_64 = Util.dpToPx(64);
        avatar_30 = Util.dpToPx(30);
        avatar_53 = Util.dpToPx(53);
    }

    /**
     * The constructor reads the device dimensions at the moment of this first call; the values are
     * not recomputed afterwards.
     */
    public static CalculatedConstants getInstance() {
        if (instance == null) {
            instance = new CalculatedConstants();
        }

        return instance;
    }

    /**
     * 返回true/false, 如果有/没有导航栏
     */
    public static boolean hasNavBar(Context context) {
        // API level 19 and below always report no navigation bar, before any other check runs.
        if(Build.VERSION.SDK_INT <= 19) {
            return false;
        }
        // 模拟器总是有导航栏
        if (Build.FINGERPRINT.startsWith("generic")) {
            return true;
        }
        // 没有实体菜单键和返回键时认为有导航栏
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        // True only when the device has neither a permanent menu key nor a back key.
        boolean hasBackMenuKeys = !hasMenuKey && !hasBackKey;
        // 查询系统配置是否显示导航栏
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("config_showNavigationBar",
                "bool", "android");
        // A missing config resource counts as false.
        boolean hasOnScreen = (resourceId > 0 ? resources.getBoolean(resourceId) :
                false);
        // 导航栏高度大于0也视为有导航栏
        int screenHeight = getNavigationBarHeight(context, true);
        if (hasBackMenuKeys || hasOnScreen || screenHeight > 0) {
            return true;
        }
        return false;
    }

    /**
     *  获取导航栏的高度，如果有，或高度0px如果没有
     */
    public static int getNavigationBarHeight(Context context, boolean checkNav) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen",
                "android");
        // With checkNav false the height is gated on hasNavBar, which calls back here with true,
        // so the recursion ends after one level; without the resource the result is 0.
        if (resourceId > 0 && (checkNav || hasNavBar(context))) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public int getStatusBarHeight() {
        // If the resource is missing, the field stays -1, that value is returned, and the lookup
        // is retried on the next call.
        if (statusBar_height == -1) {
            int statusBarHeightId = CustomApplication.getContext().getResources().getIdentifier(
                    "status_bar_height", "dimen", "android");
            if (statusBarHeightId > 0) {
                statusBar_height = CustomApplication.getContext().getResources()
                        .getDimensionPixelSize(statusBarHeightId);
            }
        }

        return statusBar_height;
    }

    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        // A resolved height is cached; if the theme lacks actionBarSize, 0 is returned and the
        // lookup repeats on each call.
        if (actionBarHeight == 0 && CustomApplication.getContext().getTheme().resolveAttribute(
                android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(
                    tv.data,
                    CustomApplication.getContext().getResources().getDisplayMetrics()
            );
        }

        return actionBarHeight;
    }

    public int getMedium_width() {
        return medium_width;
    }

    public int getMedium_height() {
        return medium_height;
    }

    public int getSmall_image_width() {
        return small_image_width;
    }

    public int getSmall_image_height() {
        return small_image_height;
    }

    public int getThumbnail_height() {
        return thumbnail_height;
    }

    public int getThumbnail_width() {
        return thumbnail_width;
    }

    public int getLarge_height() {
        return large_height;
    }

    public int getLarge_width() {
        return large_width;
    }

    public int getVertical_thumbnail_width() {
        return vertical_thumbnail_width;
    }

    public int getMerge_height() {
        return merge_height;
    }

    public int getMerge_width() {
        return merge_width;
    }

    public int getAvatar_xxlarge() {
        return avatar_xxlarge;
    }

    public int getAvatar_xlarge() {
        return avatar_xlarge;
    }

    public int getAvatar_large() {
        return avatar_large;
    }

    public int getAvatar_medium() {
        return avatar_medium;
    }

    public int getAvatar_me_list() {
        return avatar_me_list;
    }

    public int getAvatar_mediumsmall() {
        return avatar_mediumsmall;
    }

    public int getAvatar_small() {
        return avatar_small;
    }

    public int getAvatar_xsmall() {
        return avatar_xsmall;
    }

    public int getAvatar_xmediumsmall() {
        return avatar_xmediumsmall;
    }

    public int getAvatar_medium_large() {
        return avatar_medium_large;
    }

    public int getAvatar_xxx_large() {
        return avatar_xxx_large;
    }

    public int getNotificationsLargeHeight() {
        return notificationsLargeHeight;
    }

    public int getAlbumMatchCardHeight() {
        return albumMatchCardHeight;
    }

    public int getNotificationsMediumLargeHeight() {
        return notificationsMediumLargeHeight;
    }

    public int getNotificationsSmallHeight() {
        return notificationsSmallHeight;
    }

    public int getAvatar_tag_and_share_list() {
        return avatar_tag_and_share_list;
    }

    public int getAvatar_64() {
        return avatar_64;
    }

    public int getAvatar_30() {
        return avatar_30;
    }

    public int getAvatar_53() {
        return avatar_53;
    }
}
