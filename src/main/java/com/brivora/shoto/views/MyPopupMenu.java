package com.brivora.shoto.views;

import android.content.Context;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.annotation.AttrRes;
import androidx.annotation.MenuRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.view.menu.ShowableListMenu;
import androidx.appcompat.widget.ForwardingListener;

import com.brivora.shoto.R;

/**
 * Popup menu on appcompat's MenuBuilder and MenuPopupHelper that always shows item icons.
 */
public class MyPopupMenu {
    private final Context mContext;
    private final MenuBuilder mMenu;
    private final View mAnchor;
    final MenuPopupHelper mPopup;
    private View.OnTouchListener mDragListener;
    OnMenuItemClickListener mMenuItemClickListener;
    OnDismissListener mOnDismissListener;

    public MyPopupMenu(@NonNull Context context, @NonNull View anchor) {
        this(context, anchor, Gravity.NO_GRAVITY);
    }

    public MyPopupMenu(@NonNull Context context, @NonNull View anchor, int gravity) {
        this(context, anchor, gravity, R.attr.popupMenuStyle, 0);
    }

    /**
     * The shorter constructors pass NO_GRAVITY, R.attr.popupMenuStyle and style resource 0.
     */
    public MyPopupMenu(@NonNull Context context, @NonNull View anchor, int gravity, @AttrRes int popupStyleAttr, @StyleRes int popupStyleRes) {
        mContext = context;
        mAnchor = anchor;
        mMenu = new MenuBuilder(context);
        mMenu.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                // With no listener set, every selection is reported as not handled.
                return mMenuItemClickListener != null && mMenuItemClickListener.onMenuItemClick(item);
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        });
        // The false argument makes the popup show all items, not only the overflow ones.
        mPopup = new MenuPopupHelper(context, mMenu, anchor, false, popupStyleAttr, popupStyleRes);
        mPopup.setGravity(gravity);

        // Icons appear even where the platform would hide them in popup menus.
        mPopup.setForceShowIcon(true);

        mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Dismissal is reported only when a listener is set; otherwise it is ignored.
                if (mOnDismissListener != null) {
                    mOnDismissListener.onDismiss(MyPopupMenu.this);
                }
            }
        });
    }

    /**
     * Set gravity for popup menu, default is {@link Gravity#NO_GRAVITY}
     *
     * @param gravity the gravity.
     */
    public void setGravity(int gravity) {
        mPopup.setGravity(gravity);
    }

    /**
     * @return the gravity
     * @see #setGravity(int)
     */
    public int getGravity() {
        return mPopup.getGravity();
    }

    /**
     * Returns a touch listener that can drag this menu to temporarily display it.
     *
     * @return the drag listener
     */
    public View.OnTouchListener getDragToOpenListener() {
        // Created on first request and reused, so all callers share one forwarding listener tied
        // to the anchor.
        if (mDragListener == null) {
            // A drag from the anchor opens the menu, and releasing the touch closes it again.
            mDragListener = new ForwardingListener(mAnchor) {
                @Override
                protected boolean onForwardingStarted() {
                    show();
                    return true;
                }

                @Override
                protected boolean onForwardingStopped() {
                    dismiss();
                    return true;
                }

                @Override
                public ShowableListMenu getPopup() {
                    return mPopup.getPopup();
                }
            };
        }

        return mDragListener;
    }

    /**
     * Returns the {@link Menu} associated with this popup.  Populate the returned Menu with items
     * before calling {@link #show()}.
     *
     * @return the {@link Menu} associated with this popup.
     * @see #show()
     * @see #inflate(int)
     * @see #getMenuInflater()
     */
    public Menu getMenu() {
        return mMenu;
    }

    /**
     * @return a {@link MenuInflater} that can be used to inflate menu items from XML into the menu
     * returned by {@link #getMenu()}
     * @see #getMenu()
     */
    public MenuInflater getMenuInflater() {
        // A new inflater on every call.
        return new SupportMenuInflater(mContext);
    }

    /**
     * Inflate a menu resource into this PopupMenu. This is equivalent to
     * calling <code>popupMenu.getMenuInflater().inflate(menuRes, popupMenu.getMenu())</code>.
     *
     * @param menuRes Menu resource to inflate
     */
    public void inflate(@MenuRes int menuRes) {
        getMenuInflater().inflate(menuRes, mMenu);

    }

    /**
     * Show the menu popup anchored to the view specified during construction.
     *
     * @see #dismiss()
     */
    public void show() {
        mPopup.show();
    }

    /**
     * Dismiss the menu popup.
     *
     * @see #show()
     */
    public void dismiss() {
        mPopup.dismiss();
    }

    /**
     * Sets the listener to be called when the user selects a menu item from this menu.
     *
     * @param menuItemClickListener the listener
     */
    public void setOnMenuItemClickListener(@Nullable OnMenuItemClickListener menuItemClickListener) {
        mMenuItemClickListener = menuItemClickListener;
    }

    public void setOnDismissListener(@Nullable OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    /**
     * @return the ListView being used to display this menu, if showing. Otherwise, null.
     */
    @Nullable
    ListView getMenuListView() {
        // The list view exists only while the popup is showing.
        if (!mPopup.isShowing()) {
            return null;
        }
        return mPopup.getListView();
    }

    /**
     * Callback interface used to notify the application that a menu item has been selected.
     */
    public interface OnMenuItemClickListener {
        /**
         * Called when a menu item has been invoked.
         *
         * @param item The menu item that was invoked.
         * @return true if the click was handled.
         */
        boolean onMenuItemClick(MenuItem item);
    }

    /**
     * Callback interface used to notify the application that the menu has closed.
     */
    public interface OnDismissListener {
        /**
         * Called when a menu has been dismissed.
         *
         * @param menu The menu that was dismissed.
         */
        void onDismiss(MyPopupMenu menu);
    }
}
