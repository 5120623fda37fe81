/*
 * Wires the activity's products, order history and cart image buttons to one shared click listener
 * and keeps at most one of them selected, tracked by the chosen button's view id. Each button gets
 * a background that shows the app's background colour when selected or pressed and white
 * otherwise. The selected id can be saved to and restored from a Bundle so the highlight survives
 * recreation of the activity. A separate badge text shows a count and hides itself when the count
 * is not positive.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.utils.AppContentSettings;

public class BottomBarController {

    public static final String ARG_SELECTION = "arg_selection";

    private ImageButton btnProducts;
    private ImageButton btnOrderHistory;
    private ImageButton btnCart;
    private View llBottomBar;
    private TextView tvBadgeCount;
    private int mSelectedId;

    /**
     * All views are looked up on the activity, so its content view must already be set. One
     * listener serves all three buttons and has to tell them apart by view id.
     */
    public BottomBarController(Activity activity, View.OnClickListener clickListener) {
        tvBadgeCount = (TextView) activity.findViewById(R.id.tvCount);
        btnProducts = (ImageButton) activity.findViewById(R.id.btnProducts);
        btnOrderHistory = (ImageButton) activity.findViewById(R.id.btnHistory);
        btnCart = (ImageButton) activity.findViewById(R.id.btnCart);
        llBottomBar = activity.findViewById(R.id.llBottomBar);
        btnProducts.setOnClickListener(clickListener);
        btnCart.setOnClickListener(clickListener);
        btnOrderHistory.setOnClickListener(clickListener);

        // getStateListDrawable is called once per button, so each button gets its own drawable
        // instance rather than sharing one.
        btnProducts.setBackground(getStateListDrawable());
        btnOrderHistory.setBackground(getStateListDrawable());
        btnCart.setBackground(getStateListDrawable());
    }

    private StateListDrawable getStateListDrawable() {
        int primaryColor = AppContentSettings.getInstance().getBackgroundColor();

        RectShape rectShape = new RectShape();
        ShapeDrawable whiteShape = new ShapeDrawable(rectShape);
        whiteShape.getPaint().setColor(Color.WHITE);

        ShapeDrawable colorShape = new ShapeDrawable(rectShape);
        colorShape.getPaint().setColor(primaryColor);

        // A StateListDrawable uses the first entry whose states match, so the empty state set must
        // stay last as the fallback. Selected and pressed both show the coloured shape. The two
        // shapes share one RectShape, which fills the whole bounds.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_selected}, colorShape);
        drawable.addState(new int[]{android.R.attr.state_pressed}, colorShape);
        drawable.addState(new int[]{}, whiteShape);
        return drawable;
    }

    public void setVisible(boolean visible) {
        llBottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Passing the id that is already stored does nothing. mSelectedId starts at 0, so an id of 0
     * changes nothing on a fresh controller. An id that matches none of the three buttons clears
     * all of them and is still stored.
     */
    public void setSelection(int selectedId) {
        if (selectedId != mSelectedId) {
            btnProducts.setSelected(false);
            btnOrderHistory.setSelected(false);
            btnCart.setSelected(false);
            mSelectedId = selectedId;
            switch (mSelectedId) {
                case R.id.btnProducts:
                    btnProducts.setSelected(true);
                    break;
                case R.id.btnHistory:
                    btnOrderHistory.setSelected(true);
                    break;
                case R.id.btnCart:
                    btnCart.setSelected(true);
                    break;
            }
        }
    }

    public int getSelectedId() {
        return mSelectedId;
    }

    void onSaveInstanceState(Bundle outState) {
        outState.putInt(ARG_SELECTION, mSelectedId);
    }

    /**
     * ARG_SELECTION reads as 0 when the key is absent, and setSelection ignores that unless some
     * other id is currently stored.
     */
    void onRestoreSavedInstanceState(Bundle savedInstanceState) {
        setSelection(savedInstanceState.getInt(ARG_SELECTION));
    }

    /**
     * tvBadgeCount is null when the activity's layout has no tvCount view, and then the count is
     * dropped. The text is set even for a count of zero or less, which hides the badge.
     */
    void updateBadgeCount(int count) {
        if (tvBadgeCount != null) {
            tvBadgeCount.setText(String.valueOf(count));
            tvBadgeCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The cart icon is replaced only when the flag is true; passing false leaves whatever icon the
     * button already shows.
     */
    public void applyFFG(boolean isFFG) {
        if (isFFG) {
            btnCart.setImageDrawable(ContextCompat.getDrawable(btnCart.getContext(), R.drawable.ic_cart_selector_label));
        }
    }

    interface BottomBarInteractionListener {
        void openFragmentById(int id);

        BottomBarController getBottomBarController();
    }

}
