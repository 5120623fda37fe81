package com.lannoren.appmakerstorenative.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.realm.GadgetSettings;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.gadgets.booking.BookingFormEditorFragment;
import com.lannoren.appmakerstorenative.utils.AppContentSettings;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import io.realm.Realm;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Home screen popup of a booking gadget: its title and a button that opens its booking form at the
 * next free interval from now.
 */
public class BookingPopupView extends LinearLayout {

    private static final int REQUEST_BOOKING = 10;

    private final TextView mTitle;
    private SlidingUpPanelLayout mPanel;
    private long mGadgetId;
    private int mIntervalMinutes;

    public BookingPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mTitle = new TextView(context);
        addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        Button button = new Button(context);
        button.setText(R.string.book_now);
        button.setOnClickListener(v -> openBookingForm());
        addView(button);
    }

    /**
     * @param hideUntilSet keep the panel hidden until a booking gadget is set
     */
    public void init(SlidingUpPanelLayout panel, boolean hideUntilSet) {
        mPanel = panel;
        if (hideUntilSet) {
            mPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            // The popup is as high as the panel, which leaves HIDDEN no range to slide it out of
            // sight: the panel takes no height until a gadget is set.
            mPanel.setPanelHeight(0);
        }
    }

    public void setFromSettings(GadgetSettings settings) {
        mGadgetId = settings.getGadgetId();
        mIntervalMinutes = settings.getIntervalMinutes();
        Realm realm = Realm.getDefaultInstance();
        RealmGadget gadget = realm.where(RealmGadget.class).equalTo("id", mGadgetId).findFirst();
        mTitle.setText(gadget != null ? gadget.getTitle() : null);
        realm.close();
        mPanel.setPanelHeight(getLayoutParams().height);
        mPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    /**
     * Opens the form over the home fragment, which is hidden with its view kept as it is and gets
     * the form's result as its target fragment; back removes the form and shows the home again.
     */
    private void openBookingForm() {
        FragmentManager fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
        Fragment home = fm.findFragmentById(R.id.container);

        int interval = Math.max(mIntervalMinutes, 1);
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone(AppContentSettings.getInstance().getTimezone()));
        int minutesOfDay = start.get(Calendar.HOUR_OF_DAY) * 60 + start.get(Calendar.MINUTE);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.add(Calendar.MINUTE, (minutesOfDay / interval + 1) * interval);

        Fragment form = BookingFormEditorFragment.newInstance(mGadgetId, interval,
                start.get(Calendar.DAY_OF_MONTH), start.get(Calendar.MONTH), start.get(Calendar.YEAR),
                start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE));
        form.setTargetFragment(home, REQUEST_BOOKING);
        fm.beginTransaction().hide(home).add(R.id.container, form).addToBackStack(null).commit();
    }
}
