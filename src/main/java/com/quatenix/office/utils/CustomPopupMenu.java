/*
 * Shows a menu resource as a dropdown list in a PopupWindow beside an anchor view, with row icons
 * that switch between enabled and disabled images. The window, its ListView and the inflated Menu
 * are built on the first show() and reused afterwards. Each show() then lets the
 * ActionItemListener adjust the menu, snapshots the visible items into MenuAdapter, sizes the
 * popup from the widest measured row and posts the positioning to the anchor's queue. Clicks on
 * enabled rows go to the listener with the item id and then dismiss the popup. The background is
 * applied only when the window is first built, so setBackgroundRes must be called before the first
 * show().
 */
package com.quatenix.office.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.view.menu.MenuBuilder;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quatenix.office.R;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomPopupMenu implements PopupWindow.OnDismissListener,
        AdapterView.OnItemClickListener {

    /**
     * Used for inflation, resources and display metrics; it is cast to Activity when the popup
     * opens near the bottom of the screen, so in that case it must be an Activity.
     */
    private Context activity;
    /**
     * Filled from menuRes once, on the first getListPopupWindow() call, and kept afterwards; the
     * listener changes item state on it before each show.
     */
    private Menu menu;
    private MenuAdapter adapter;
    private ActionItemListener listener;
    private PopupWindow mListPopupWindow;
    private int style;
    private int menuRes;
    private int backgroundRes;
    /**
     * Replaced by show(View) only while the popup is hidden.
     */
    private View anchorView;
    private int verticalOffset;
    private int horizontalOffset;
    private LayoutInflater mInflater;
    /**
     * FrameLayout created on first use and passed as the parent when rows are inflated for
     * measuring, so item layout params resolve without attaching the rows anywhere.
     */
    private ViewGroup measureParent;
    static final int ITEM_LAYOUT = R.layout.popup_menu_item;
    /**
     * Width bounds in pixels; popupMinWidth never exceeds popupMaxWidth, so the clamp in show()
     * always lands inside both.
     */
    private int popupMinWidth;
    private int popupMaxWidth;

    private static final int[] STATE_ENABLED = {android.R.attr.state_enabled};
    /**
     * A negated attribute matches when the enabled state is absent, so this entry selects the
     * disabled image.
     */
    private static final int[] STATE_DISABLED = {-android.R.attr.state_enabled};
    /**
     * Each row is {menu item id, enabled drawable, disabled drawable}; setMenuImage uses the first
     * row whose id matches, and the new-document rows use the same drawable for both states.
     */
    private static final int[][] MENU_ICON_TABLE = {
            {R.id.menu_insert_textbox, R.drawable.f_menu_textbox, R.drawable.f_menu_textbox_off},
            {R.id.menu_insert_image, R.drawable.f_menu_image, R.drawable.f_menu_image_off},
            {R.id.menu_insert_camera,R.drawable.f_menu_camera,R.drawable.f_menu_camera_off},
            {R.id.menu_insert_shape, R.drawable.f_menu_figure, R.drawable.f_menu_figure_off},
            {R.id.menu_insert_memo, R.drawable.f_menu_memo, R.drawable.f_menu_memo_off},
            {R.id.menu_insert_slide, R.drawable.f_menu_newslide, R.drawable.f_menu_newslide_off},

            {R.id.menu_filter, R.drawable.f_menu_filter, R.drawable.f_menu_filter_off},
            {R.id.menu_replace, R.drawable.f_menu_find, R.drawable.f_menu_find_off},
            {R.id.menu_saveas, R.drawable.f_menu_saveas, R.drawable.f_menu_saveas_off},
            {R.id.menu_sendto, R.drawable.f_menu_send, R.drawable.f_menu_send_off},
            {R.id.menu_thumbnail, R.drawable.f_menu_thumbnail, R.drawable.f_menu_thumbnail_off},
            {R.id.menu_view_auto_save, R.drawable.f_menu_tempview, R.drawable.f_menu_tempview_off},
            {R.id.menu_set_pw, R.drawable.f_menu_lock, R.drawable.f_menu_lock_off},
            {R.id.menu_slide_view_note, R.drawable.f_menu_slidenote, R.drawable.f_menu_slidenote_off},
            {R.id.menu_bookmark, R.drawable.f_menu_bookmark, R.drawable.f_menu_bookmark_off},
            {R.id.menu_document_info, R.drawable.f_menu_docinfo, R.drawable.f_menu_docinfo_off},
            {R.id.menu_program_info, R.drawable.f_menu_pginfo, R.drawable.f_menu_pginfo_off},
            {R.id.menu_customercenter, R.drawable.f_menu_customercenter, R.drawable.f_menu_customercenter_off},
            {R.id.menu_item_share_view, R.drawable.f_menu_presentation, R.drawable.f_menu_presentation_off},
            {R.id.menu_share_url, R.drawable.f_menu_url, R.drawable.f_menu_url_off},

            {R.id.menu_paste2, R.drawable.f_menu_paste, R.drawable.f_menu_paste_off},
            {R.id.menu_slide_delete_current_page, R.drawable.f_menu_slidedel, R.drawable.f_menu_slidedel_off},
            {R.id.menu_cell_unhide, R.drawable.f_menu_hidecell, R.drawable.f_menu_hidecell_off},

            // new document
            {R.id.menu_new_word, R.drawable.img_word, R.drawable.img_word},
            {R.id.menu_new_slide, R.drawable.img_slide, R.drawable.img_slide},
            {R.id.menu_new_cell, R.drawable.img_cell, R.drawable.img_cell},
            {R.id.action_edit_item, R.drawable.f_menu_edit, R.drawable.f_menu_edit_off},
            {R.id.action_resultview, R.drawable.f_menu_formresult, R.drawable.f_menu_formresult_off},
    };

    /**
     * StateListDrawables keyed by row index into MENU_ICON_TABLE, filled on demand by getMenuIcon
     * and kept for the life of this popup.
     */
    private HashMap<Integer, Drawable> menuIconMap = new HashMap<Integer, Drawable>();

    public CustomPopupMenu(Context context, View anchorView, int style, int menuRes) {
        activity = context;
        this.style = style;
        this.menuRes = menuRes;
        this.backgroundRes = 0;
        this.verticalOffset = 0;
        this.horizontalOffset = 0;
        menu = newMenuInstance(context);
        mInflater = LayoutInflater.from(context);
        adapter = new MenuAdapter();
        this.anchorView = anchorView;

        Resources r = context.getResources();
        DisplayMetrics dm = r.getDisplayMetrics();
        // Taking the shorter side gives the same limits in portrait and landscape.
        int displayWidth = Math.min(dm.widthPixels, dm.heightPixels);
        // Example: on a 1080x1920 display the shorter side is 1080 and half of it is 540; if the
        // dialog width dimension resolves to less, popupMaxWidth is 540 and popupMinWidth is
        // min(200, 540) = 200.
        popupMaxWidth = Math.max(displayWidth / 2, r
                .getDimensionPixelSize(R.dimen.abc_config_prefDialogWidth));
        popupMinWidth = Math.min(200, popupMaxWidth);
    }

    @Override
    public void onDismiss() {
    }

    public void setListener(ActionItemListener listener) {
        this.listener = listener;
    }

    public void setBackgroundRes(int backgroundRes) {
        this.backgroundRes = backgroundRes;
    }

    public void setVerticalOffset(int verticalOffset) {
        this.verticalOffset = verticalOffset;
    }

    public void setHorizontalOffset(int horizontalOffset) {
        this.horizontalOffset = horizontalOffset;
    }

    /**
     * MenuBuilder is loaded by class name. If lookup or construction throws, the trace is printed
     * and the support library's MenuBuilder is used instead.
     */
    private Menu newMenuInstance(Context context) {
        Menu menu = null;
        try {
            Class<?> menuBuilderClass = Class
                    .forName("com.android.internal.view.menu.MenuBuilder");
            Constructor<?> menuBuilderConstructor = menuBuilderClass
                    .getDeclaredConstructor(Context.class);
            menu = (Menu) menuBuilderConstructor.newInstance(context);
        } catch (Exception e) {
            e.printStackTrace();
            menu = new MenuBuilder(context);
        }
        return menu;
    }

    /**
     * False before the first show(), since the window is only created there.
     */
    public boolean isShowing() {
        return mListPopupWindow == null ? false : mListPopupWindow.isShowing();
    }

    public void show() {
        if (isShowing()) {
            return;
        }
        final int currWidth;
        PopupWindow listPopup = getListPopupWindow();
        if (listener != null) {
            // Runs after getListPopupWindow() has inflated the menu and before the snapshot, so
            // visibility and enabled changes made here appear in the rows.
            listener.onPreparePopupMenu(menu);
        }
        // Rebuilds the row list from the currently visible items; without it, items hidden or
        // shown by the listener would keep their old rows.
        adapter.updateData();

        try {
            // Clamps the widest row into [popupMinWidth, popupMaxWidth]; with limits 200 and 540,
            // a 350 px row gives 350, a 150 px row or an empty menu (width 0) gives 200, and a 700
            // px row gives 540.
            currWidth = Math.max(popupMinWidth,
                    Math.min(measureContentWidth(adapter), popupMaxWidth));
            listPopup.setWidth(currWidth);
            // A zero spec is MeasureSpec.UNSPECIFIED, so the content is measured at its natural
            // size before the window is shown.
            listPopup.getContentView().measure(0, 0);

        // Position the popup once the anchor has been laid out; near the bottom it opens upwards
        anchorView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    int screenMaxY = activity.getResources().
                            getDisplayMetrics().heightPixels;
                    int anchorLeft;
                    int anchorTop;
                    int yOffset = 0;
                    int xOffset = 0;

                    int[] posArray = new int[2];
                    anchorView.getLocationOnScreen(posArray);
                    anchorLeft = posArray[0];
                    anchorTop = posArray[1];
                    int anchorBottom = anchorTop + anchorView.getHeight();

                    float density = activity.getResources().getDisplayMetrics().density;

                    // Opens upwards when the anchor's bottom lies within its own measured height
                    // of the screen bottom; otherwise the popup drops down directly under the
                    // anchor with no vertical offset.
                    if (anchorBottom > screenMaxY - anchorView.getMeasuredHeight()) {
                        int bottomAreaHeight = (int) (298 * density);

                        // Requires the constructor's context to be an Activity; otherwise the cast
                        // fails and is rethrown as a RuntimeException from the posted runnable.
                        Activity hostActivity = (Activity)activity;
                        Point realScreenPoint = Util.getRealScreenSize(hostActivity);
                        int rX = realScreenPoint.x;


                        // If the popup would run past the real screen width, it shifts left so its
                        // right edge sits 8 dp inside; e.g. rX 1080, width 400, anchorLeft 800,
                        // density 2 gives 1080 - 400 - 16 - 800 = -136.
                        if (rX < currWidth + anchorLeft) {
                            xOffset = (int) (rX - currWidth - (8 * density)) - anchorLeft;
                        } else {
                            xOffset = (int) (8 * density);
                        }
                        // Lifts the popup above the anchor by a fixed 298 dp plus the anchor
                        // height and 1 dp; with density 2 and a 100 px anchor, yOffset = -596 -
                        // 100 - 2 = -698.
                        yOffset = -bottomAreaHeight - anchorView.getHeight()
                                - (int) (1 * density);
                    } else {
                        // Below the anchor the popup is shifted 8 dp to the left.
                        xOffset = -(int) (8 * density);
                    }
                    listPopup.showAsDropDown(anchorView, xOffset, yOffset);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the cached window; the first call also inflates menuRes into menu, so the menu
     * resource is inflated once per instance.
     */
    private PopupWindow getListPopupWindow() {
        if (mListPopupWindow != null) {
            return mListPopupWindow;
        }
        MenuInflater menuInflater = new MenuInflater(activity);
        menuInflater.inflate(menuRes, menu);
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.popup_menu_list, null);
        ListView listView = (ListView) view.findViewById(R.id.popup_menu_list);
        listView.setAdapter(adapter);
        listView.setDivider(null);
        listView.setOnItemClickListener(this);
        // The last argument makes the window focusable, which lets the key listener below receive
        // Back and Menu presses.
        mListPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mListPopupWindow.setFocusable(true);
        mListPopupWindow.setTouchable(true);
        mListPopupWindow.setOutsideTouchable(true);
        mListPopupWindow.getContentView().setFocusableInTouchMode(true);
        mListPopupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean b = false;
                // Back and Menu are consumed on both down and up events so they do not reach the
                // activity, and the popup is dismissed only on key up.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        || keyCode == KeyEvent.KEYCODE_MENU) {
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        mListPopupWindow.dismiss();
                    b = true;
                }
                return b;
            }
        });
        // Applied only here, when the window is built; later setBackgroundRes calls do not change
        // an existing window.
        if (backgroundRes != 0) {
            Drawable background = activity.getResources().getDrawable(backgroundRes);
            mListPopupWindow.setBackgroundDrawable(background);
        }
        return mListPopupWindow;
    }

    /**
     * The anchor changes only while the popup is hidden; if it is showing, the call is ignored and
     * the old anchor stays.
     */
    public void show(View anchorView) {
        if (isShowing()) {
            return;
        }
        this.anchorView = anchorView;
        show();
    }

    public void hide() {
        if (!isShowing()) {
            return;
        }
        mListPopupWindow.dismiss();
    }

    /**
     * Adapter over a snapshot of the menu's visible items; it holds MenuItem references, so title,
     * enabled and checked state are read live when rows are bound, but the set of rows changes
     * only in updateData.
     */
    private class MenuAdapter extends BaseAdapter {

        private List<MenuItem> visibleMenuItems = new ArrayList<MenuItem>();

        @Override
        public int getCount() {
            return visibleMenuItems.size();
        }

        @Override
        public MenuItem getItem(int position) {
            return visibleMenuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).getItemId();
        }

        /**
         * Reuses convertView; each bind resets title, enabled state, text colour and icon, so a
         * recycled row never keeps a previous item's image.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(ITEM_LAYOUT, parent, false);
            }
            final MenuItem menuItem = getItem(position);
            try {
                final TextView textView = (TextView) convertView.findViewById(R.id.title);
                textView.setText(menuItem.getTitle());
                textView.setEnabled(menuItem.isEnabled());

                // Enabled and disabled rows get two fixed text colours.
                textView.setTextColor(Color.parseColor((menuItem.isEnabled()) ? "#555555" : "#cccccc"));

                // Must run before the check-image block below, which overrides the table icon for
                // items that carry their own icon.
                setMenuImage(menuItem.getItemId(), convertView, menuItem.isEnabled());

                // For QuatenixAll builds an item with its own icon shows a check image instead,
                // replacing any table icon.
                if(ConfigUtil.isQuatenixAll() && menuItem.getIcon() != null ) {
                    ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
                    imageView.setVisibility(View.VISIBLE);
                    if( menuItem.isChecked() ) {
                        imageView.setImageResource(R.drawable.icon_c_on);
                    } else {
                        imageView.setImageResource(R.drawable.icon_c);
                    }
                    // The check image is always shown enabled, even on disabled items.
                    imageView.setEnabled(true);
                }

            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            return convertView;
        }

        /**
         * Builds one StateListDrawable per table row; the image it shows follows the enabled state
         * of the ImageView it is set on.
         */
        private Drawable getMenuIcon(int index, View convertView) {
            if (!menuIconMap.containsKey(index)) {
                StateListDrawable sld = new StateListDrawable();
                sld.addState(STATE_ENABLED, convertView.getContext().getResources()
                        .getDrawable(MENU_ICON_TABLE[index][1]));
                sld.addState(STATE_DISABLED, convertView.getContext().getResources()
                        .getDrawable(MENU_ICON_TABLE[index][2]));
                menuIconMap.put(index, sld);
            }
            return menuIconMap.get(index);
        }

        /**
         * Linear scan of MENU_ICON_TABLE; items without a row still get a visible icon view but no
         * drawable, which clears any image left in a recycled row.
         */
        private void setMenuImage(int menuId, View convertView, boolean enabled) {
            for (int index = 0, n = MENU_ICON_TABLE.length; index < n; index++) {
                if (MENU_ICON_TABLE[index][0] == menuId) {

                    ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
                    Drawable drawable = getMenuIcon(index, convertView);
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setImageDrawable(drawable);
                    // Selects the enabled or disabled image of the StateListDrawable.
                    iconView.setEnabled(enabled);
                    return;
                }
            }
            ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(null);
        }

        /**
         * Must be called after the menu is inflated and prepared; notifyDataSetChanged refreshes
         * the ListView if it is already attached.
         */
        public void updateData() {
            visibleMenuItems.clear();
            for (int i = 0, n = menu.size(); i < n; i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible()) {
                    visibleMenuItems.add(item);
                }
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Disabled rows are ignored and the popup stays open.
        if (adapter.getItem(position).isEnabled()) {
            if (listener != null) {
                MenuItem item = adapter.getItem(position);
                // The listener is notified before the dismiss, so it runs while the popup is still
                // showing.
                listener.onItemClicked(item.getItemId(), item);
            }
            mListPopupWindow.dismiss();
        }
    }

    /**
     * Measures every row with unspecified specs and returns the largest width in pixels, or 0 for
     * an empty adapter; one row view is reused per view type instead of inflating one per item.
     */
    private int measureContentWidth(ListAdapter adapter) {
        int maxWidth = 0;
        View itemView = null;
        int itemType = 0;
        final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int positionType = adapter.getItemViewType(i);
            // A view of one type cannot be reused for another, so the reused view is dropped when
            // the type changes.
            if (positionType != itemType) {
                itemType = positionType;
                itemView = null;
            }

            if (measureParent == null) {
                measureParent = new FrameLayout(activity);
            }

            itemView = adapter.getView(i, itemView, measureParent);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);

            final int itemWidth = itemView.getMeasuredWidth();

            if (itemWidth > maxWidth) {
                maxWidth = itemWidth;
            }
        }

        return maxWidth;
    }
}
