/*
 * Shows the detail screen for one point of interest held in Realm. onCreate fetches the item and
 * keeps an unmanaged copy in mPoiItem, and onCreateView either fills the views through initViews
 * or closes the activity when there is no item. Each channel (Facebook, SMS, YouTube, contacts,
 * call, QR) has a button that is shown and wired to onClick only when its active flag is set, and
 * onClick turns the stored value into an ACTION_VIEW intent or opens the QR dialog. The options
 * menu handles up navigation, opening the item on a map and sharing a maps search link built from
 * its coordinates.
 */
package com.lannoren.appmakerstorenative.gadgets.poi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.lannoren.appmakerstorenative.GadgetActivityNoActionBar;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmPoiItem;
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment;
import com.lannoren.appmakerstorenative.utils.GadgetParamBundle;
import com.lannoren.appmakerstorenative.utils.ShareUtils;
import com.lannoren.appmakerstorenative.view.CustomWebView;
import com.bumptech.glide.Glide;
import com.etiennelawlor.trestle.library.Span;
import com.etiennelawlor.trestle.library.Trestle;

import java.util.ArrayList;
import java.util.List;

public class PoiDetailFragment extends BaseRealmGadgetFragment implements View.OnClickListener {


    public static final String ARG_ITEM = "arg_item";
    public static final String ARG_SHOW_QR_CODE = "show_qr_code";

    private CollapsingToolbarLayout mCollapsingToolBar;
    private ImageView mImageBackdrop;
    private Button mFacebookButton;
    private Button mSmsButton;
    private Button mYoutubeButton;
    private Button mContactsButton;
    private Button mCallButton;
    private Button mQrCodeButton;
    private CustomWebView mInfoTextView;
    private View mInfoLabelView;
    /**
     * Unmanaged copy of the item, read by initViews, onClick and the menu handlers; null when no
     * item was found, in which case onCreateView closes the activity and onClick returns at once.
     */
    private RealmPoiItem mPoiItem;

    public PoiDetailFragment() {
    }

    /**
     * The argument bundle starts empty; PoiMainFragment does not use this factory to open the
     * screen but starts it through GadgetActivityNoActionBar with its own bundle.
     */
    public static PoiDetailFragment newInstance() {
        Bundle args = new Bundle();
        PoiDetailFragment fragment = new PoiDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked, so
        // the back, map and share items would not appear.
        setHasOptionsMenu(true);

        mPoiItem = getContentGadgetItem(RealmPoiItem.class);
        // copyFromRealm returns a detached object, so the fields read later do not depend on the
        // Realm instance staying open.
        if (mPoiItem != null)
            mPoiItem = getRealm().copyFromRealm(mPoiItem);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gadget_poi_detail_item, container, false);

        mCollapsingToolBar = (CollapsingToolbarLayout) rootView.findViewById(R.id.collapsing_toolbar);
        mImageBackdrop = (ImageView) rootView.findViewById(R.id.backdrop);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbarPoi);
        mInfoTextView = (CustomWebView) rootView.findViewById(R.id.info);
        mInfoLabelView = rootView.findViewById(R.id.info_label);
        mFacebookButton = (Button) rootView.findViewById(R.id.facebook);
        mSmsButton = (Button) rootView.findViewById(R.id.sms);
        mYoutubeButton = (Button) rootView.findViewById(R.id.youtube);
        mContactsButton = (Button) rootView.findViewById(R.id.contacts);
        mCallButton = (Button) rootView.findViewById(R.id.call);
        mQrCodeButton = (Button) rootView.findViewById(R.id.qrcode);

        // The layout's toolbar becomes the activity's action bar; onCreateOptionsMenu later
        // enables its home/up button.
        getSupportActivity().setSupportActionBar(toolbar);

        if (mPoiItem != null) {
            initViews(mPoiItem);
        } else {
            // With no item there is nothing to show, so the host activity is closed; the inflated
            // view is still returned because this method must return a view.
            getActivity().finish();
        }

        return rootView;
    }

    private void initViews(RealmPoiItem poiItem) {
        mCollapsingToolBar.setTitle(poiItem.getName());
        // A missing logo passes a null URL to Glide.
        String imageUrl = poiItem.getLogo() == null ? null : poiItem.getLogo().getOriginal();
        Glide.with(this)
                .load(imageUrl)
                .centerCrop()
                .into(mImageBackdrop);

        // A null or empty description hides only the label view; otherwise the HTML text is loaded
        // into the web view.
        if (TextUtils.isEmpty(mPoiItem.getDescription()))
            mInfoLabelView.setVisibility(View.GONE);
        else
            mInfoTextView.loadData(mPoiItem.getDescription());

        // The same pattern repeats for each channel: the listener and two-line text are set only
        // when the channel is active, and visibility is always set, so an inactive button stays
        // hidden and never reaches onClick.
        if (mPoiItem.isFacebookIsActive()) {
            mFacebookButton.setOnClickListener(this);
            mFacebookButton.setText(formatWithLabel(R.string.poi_facebook, mPoiItem.getFacebookUrl()));
        }
        mFacebookButton.setVisibility(mPoiItem.isFacebookIsActive() ? View.VISIBLE : View.GONE);

        if (mPoiItem.isSmsIsActive()) {
            mSmsButton.setOnClickListener(this);
            // formatNumber changes only the displayed text; onClick still dials or texts the raw
            // stored number.
            mSmsButton.setText(formatWithLabel(R.string.poi_sms, PhoneNumberUtils.formatNumber(mPoiItem.getSmsPhone())));
        }
        mSmsButton.setVisibility(mPoiItem.isSmsIsActive() ? View.VISIBLE : View.GONE);

        if (mPoiItem.isYoutubeIsActive()) {
            mYoutubeButton.setOnClickListener(this);
            mYoutubeButton.setText(formatWithLabel(R.string.poi_youtube, mPoiItem.getYoutubeUrl()));
        }
        mYoutubeButton.setVisibility(mPoiItem.isYoutubeIsActive() ? View.VISIBLE : View.GONE);

        if (mPoiItem.isContactIsActive()) {
            mContactsButton.setOnClickListener(this);
            mContactsButton.setText(formatWithLabel(R.string.poi_contacts, mPoiItem.getEmail()));
        }
        mContactsButton.setVisibility(mPoiItem.isContactIsActive() ? View.VISIBLE : View.GONE);

        if (mPoiItem.isCallIsActive()) {
            mCallButton.setOnClickListener(this);
            mCallButton.setText(formatWithLabel(R.string.poi_call, PhoneNumberUtils.formatNumber(mPoiItem.getCallPhone())));
        }
        mCallButton.setVisibility(mPoiItem.isCallIsActive() ? View.VISIBLE : View.GONE);

        // The QR button keeps its layout text; only its listener and visibility depend on the
        // flag.
        if (mPoiItem.isQrIsActive())
            mQrCodeButton.setOnClickListener(this);
        mQrCodeButton.setVisibility(mPoiItem.isQrIsActive() ? View.VISIBLE : View.GONE);

        // When the caller sets ARG_SHOW_QR_CODE, the QR dialog opens as soon as the views are
        // built. The flag is then dropped, so a recreated view does not open another one.
        Bundle args = getArguments();
        if (args != null && args.getBoolean(ARG_SHOW_QR_CODE, false)) {
            showQrCode(poiItem);
            args.remove(ARG_SHOW_QR_CODE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.poi_details_menu, menu);
        // The cast assumes the host is an AppCompatActivity, and getSupportActionBar returns the
        // toolbar installed in onCreateView.
        AppCompatActivity supportActivity = (AppCompatActivity) getActivity();

        ActionBar actionBar = supportActivity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                return true;

            // The map screen receives this fragment's arguments with the item's latitude and
            // longitude added.
            case R.id.open_on_map: {
                GadgetParamBundle bundle = new GadgetParamBundle(getArguments());
                GadgetActivityNoActionBar.start(getActivity(), PoiMapFragment.class.getCanonicalName(),
                        PoiMapFragment.addLatLonParamsToBundle(bundle.getBundle(), mPoiItem.getLatitude(), mPoiItem.getLongitude()));
                return true;
            }
            case R.id.menu_item_share: {
                // Coordinates are joined as text, so latitude 48.85 and longitude 2.35 give the
                // link ending in /maps/search/48.85,2.35, which follows the item name in the
                // shared text.
                String uri = "https://www.google.com/maps/search/" + mPoiItem.getLatitude() + "," + mPoiItem.getLongitude();
                String text = mPoiItem.getName() + " " + uri;
                ShareUtils.shareText(getActivity(), text);
                return true;
            }

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Clicks arriving without an item are ignored.
        if (mPoiItem == null)
            return;

        final FragmentActivity activity = getActivity();
        switch (v.getId()){
            case R.id.facebook:
                launchActivityView(activity, mPoiItem.getFacebookUrl());
                break;
            case R.id.sms:
                // SMS, email and phone values may be stored without a scheme, so one is prefixed
                // before building the intent URI.
                launchActivityView(activity, checkAndAddProtocol(mPoiItem.getSmsPhone(), "sms"));
                break;
            case R.id.youtube:
                launchActivityView(activity, mPoiItem.getYoutubeUrl());
                break;
            case R.id.contacts:
                launchActivityView(activity, checkAndAddProtocol(mPoiItem.getEmail(), "mailto"));
                break;
            case R.id.call:
                launchActivityView(activity, checkAndAddProtocol(mPoiItem.getCallPhone(), "tel"));
                break;
            case R.id.qrcode:
                showQrCode(mPoiItem);
                break;
        }
    }

    /**
     * A missing QR image gives the dialog a null URL. commitAllowingStateLoss lets the dialog be
     * added even after the state was saved, at the cost that it may not be restored.
     */
    private void showQrCode(RealmPoiItem poiItem) {
        String imageUrl = poiItem.getQrImage() == null ? null : poiItem.getQrImage().getLarge();
        getFragmentManager()
                .beginTransaction()
                .add(QrcodeDialogFragment.newInstance(imageUrl), "QrcodeDialog")
                .commitAllowingStateLoss();
    }

    /**
     * Only the prefix is checked, so "5551234" with "tel" becomes "tel:5551234" and "tel:5551234"
     * is kept as is; a null value throws NullPointerException.
     */
    private static String checkAndAddProtocol(String value, String protocol) {
        return !value.startsWith(protocol) ? protocol + ":" + value : value;
    }

    /**
     * Any exception from parsing or starting the intent, such as no app handling the URI, is only
     * logged and the click does nothing.
     */
    private static void launchActivityView(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Log.e("PoDetail", "Cant start view with url: " + url);
        }
    }

    /**
     * Builds two spans: the title followed by a newline, at 70% size in secondary gray, then the
     * value at normal size, so each button shows a small label above its value.
     */
    private CharSequence formatWithLabel(@StringRes int titleId, String value) {
        Context context = getActivity();
        List<Span> spans = new ArrayList<>(2);
        String title = context.getString(titleId);
        spans.add(new Span.Builder(title + "\n").relativeSize(0.7f).foregroundColor(R.color.secondary_gray).build());
        spans.add(new Span.Builder(value).build());
        return Trestle.getFormattedText(context, spans);
    }

}
