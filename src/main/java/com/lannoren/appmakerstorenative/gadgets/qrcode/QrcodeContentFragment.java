/*
 * Shows one stored QR-code item: it reads the item, keeps a detached copy, sets the screen title
 * and loads the image with Glide once the first layout is done. The item's type string then picks
 * how the text view is filled and whether an action button is added below it to open a link, send
 * mail, call or send an SMS. The description goes into a CustomWebView. The options menu shares a
 * link built from the API key and the item id.
 */
package com.lannoren.appmakerstorenative.gadgets.qrcode;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmQrcodeItem;
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment;
import com.lannoren.appmakerstorenative.utils.IntentUtils;
import com.lannoren.appmakerstorenative.utils.ShareUtils;
import com.lannoren.appmakerstorenative.view.CustomWebView;
import com.bumptech.glide.Glide;

public class QrcodeContentFragment extends BaseRealmGadgetFragment {

  public static final String ARG_ITEM = "arg_item";

  private View rootView;
  private RealmQrcodeItem mItem;
  private LinearLayout linearLayout;
  private Button btnAction;
  /**
   * Kept in a field so the call button's click handler can read it after actionPhone returns.
   */
  private String phone;

  public static final String APPM = "/appm/";
  public static final String QRCODE = "#qrcode-";
  public static final String URL = "url";
  public static final String TEXT = "text";
  public static final String PHONE = "phone";
  public static final String EMAIL = "email";
  public static final String SMS = "sms";

  private TextView textView;
  /**
   * Guards the layout listener, which is never removed and so runs on every layout pass, so the
   * image loads only once.
   */
  private boolean globalLayout;
  private ImageView imageViewQrCode;

  public static QrcodeContentFragment newInstance() {
    Bundle args = new Bundle();
    QrcodeContentFragment fragment = new QrcodeContentFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_gadget_qrcode_content, container, false);
    imageViewQrCode = (ImageView) rootView.findViewById(R.id.imageViewQrCodeContentFragment);
    setHasOptionsMenu(true);

    mItem = getContentGadgetItem(RealmQrcodeItem.class);
    // With no item there is nothing to show, so the activity is closed and no view is returned.
    if (mItem == null) {
      getActivity().finish();
      return null;
    }
    // copyFromRealm gives an unmanaged copy, so the click handlers and menu code can read the item
    // without a live Realm object.
    mItem = getRealm().copyFromRealm(mItem);

    textView = (TextView) rootView.findViewById(R.id.textViewQrCodeContentFragment);
    linearLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutBottomContentFragment);
    getActivity().setTitle(mItem.getName());

    // Load the image only once, after the first layout pass
    imageViewQrCode.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        if (!globalLayout) {
          globalLayout = true;
          // An item with no image passes null to Glide, which counts it as a failed load and shows
          // ic_no_image.
          String image = mItem.getImage() == null ? null : mItem.getImage().getOriginal();
          Glide.with(getActivity())
              .load(image)
              .error(R.drawable.ic_no_image)
              .into(imageViewQrCode);
        }
      }
    });

    // The type string becomes an index first. A type that matches none of the five constants
    // leaves -1, so no action runs and the text view keeps its layout text.
    int type = -1;
    switch (mItem.getType()) {
      case URL:
        type = 0;
        break;
      case EMAIL:
        type = 1;
        break;
      case TEXT:
        type = 2;
        break;
      case PHONE:
        type = 3;
        break;
      case SMS:
        type = 4;
        break;
    }

    switch (type) {
      case 0:
        actionUrl();
        break;
      case 1:
        actionEmail();
        break;
      case 2:
        actionText();
        break;
      case 3:
        actionPhone();
        break;
      case 4:
        actionSms();
        break;
    }

    // The description is loaded for every type, including when no action matched.
    setDescription();

    return rootView;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.share_action, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_item_share) {
      // The link is the host, then "/appm/", the API key, "#qrcode-" and the id. For id 42 it ends
      // in "#qrcode-42".
      String link = "https://apps.example" + APPM + getString(R.string.api_key) + QRCODE + String.valueOf(mItem.getId());
      ShareUtils.shareText(getActivity(), link);
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  private void actionUrl() {
    textView.setText(mItem.getLink());
    addButton();
    btnAction.setText(getString(R.string.go_site));
    View.OnClickListener listener = view -> IntentUtils.openLink(getActivity(), mItem.getLink());
    // Linkify makes the link in the text clickable, and the button opens the same link through
    // IntentUtils.
    Linkify.addLinks(textView, Linkify.ALL);
    btnAction.setOnClickListener(listener);
  }

  private void actionEmail() {
    String email = mItem.getEmail();
    textView.setText(email);
    addButton();
    btnAction.setText(getString(R.string.send_mail));
    View.OnClickListener listener = view -> IntentUtils.sendEmail(getActivity(), email);
    Linkify.addLinks(textView, Linkify.ALL);
    // Tapping either the address text or the button starts the same email intent.
    textView.setOnClickListener(listener);
    btnAction.setOnClickListener(listener);
  }

  private void actionText() {
    textView.setText(mItem.getText());
  }

  private void actionPhone() {
    phone = String.valueOf(mItem.getPhone());
    addButton();
    btnAction.setText(getString(R.string.call));
    btnAction.setOnClickListener(view -> IntentUtils.callPhone(getActivity(), phone));
  }

  private void actionSms() {
    // This local phone hides the field of the same name, and the lambda captures the local.
    String phone = mItem.getSmsPhone();
    String text = mItem.getSmsText();
    textView.setText(text);
    addButton();
    btnAction.setText(getString(R.string.send_sms));
    btnAction.setOnClickListener(view -> IntentUtils.sendSms(getActivity(), phone, text));
  }

  private void setDescription() {
    String text = mItem.getDescription();
    CustomWebView webView = (CustomWebView) rootView.findViewById(R.id.htmlTextViewQrCodeContentFragment);
    webView.loadData(text);
  }

  /**
   * Creates a new button on each call, appends it to the bottom layout and points btnAction at it.
   * Each action method calls it once, so a view gets at most one button.
   */
  private void addButton() {
    btnAction = new Button(getActivity());
    btnAction.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    linearLayout.addView(btnAction);
  }
}
