/*
 * Builds and submits a data-entry form whose fields come from locally stored records for the
 * current gadget. Field records are copied into FormEditorItem objects, each gets an inflated row
 * view, and conditional-logic rules decide which rows are added to the container. Select and
 * checkbox changes re-run the rules, so visibility tracks the current answers. On send, values
 * from visible fields are gathered into a "field[id]" keyed map, per-user "keep after submit"
 * values are rewritten, and the map goes to the server. Those kept values seed the rows the next
 * time they are built.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.request.FormEditorSendRequest;
import com.lannoren.appmakerstorenative.data.realm.ConditionalLogicFormEditor;
import com.lannoren.appmakerstorenative.data.realm.FormEditorLocation;
import com.lannoren.appmakerstorenative.data.realm.FormEditorSelectOption;
import com.lannoren.appmakerstorenative.data.realm.Info;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.data.realm.Rules;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment;
import com.lannoren.appmakerstorenative.glide_transformations.LogoTransformation;
import com.lannoren.appmakerstorenative.managers.LocationChecker;
import com.lannoren.appmakerstorenative.utils.BitmapUtils;
import com.lannoren.appmakerstorenative.utils.CheckInternetConnection;
import com.lannoren.appmakerstorenative.utils.ChooseImageHelper;
import com.lannoren.appmakerstorenative.utils.CustomDatePicker;
import com.lannoren.appmakerstorenative.utils.Glider;
import com.lannoren.appmakerstorenative.utils.MaterialEditTextMassValidator;
import com.lannoren.appmakerstorenative.view.CustomWebView;
import com.bumptech.glide.Glide;
import com.rengwuxian.materialedittext.MaterialEditText;

import io.realm.RealmResults;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Form fragment; each field's current answer lives in its FormEditorItem, and the row views are
 * rebuilt from kept values whenever setLayout runs.
 */
public class FormEditorMainFragment extends BaseRealmGadgetFragment implements View.OnClickListener {
    //types
    private static final String SELECT = "select";
    /**
     * Compared with FormEditorItem.getType() in setLayout, setShowField and sendData; an item
     * whose type matches none of these gets no view and is never sent.
     */
    private static final String MULTISELECT = "multiselect";
    private static final String DATESELECT = "dateselect";
    private static final String INPUT = "input";
    private static final String TEXTAREA = "textarea";
    private static final String IMAGE = "image";
    private static final String LOCATION = "location";
    /**
     * Prefix of each request key: field id 12 becomes "field[12]", and location parts add a suffix
     * such as "field[12][latitude]".
     */
    private static final String FIELD = "field[";

    /**
     * Request code for the GPS settings screen; onActivityResult ignores it so that result is
     * never read as an image pick.
     */
    private static final int REQUEST_CODE_GPS_SETTINGS = 1122;
    /**
     * Id of the "choose place" placeholder at spinner position 0; sendData leaves out the "[id]"
     * key for a location carrying this id.
     */
    public static final int CHOOSER_ITEM_ID = -1;
    private TextView tvTitle;
    private CustomWebView webViewDescription;
    private ImageView ivPicture;
    private LinearLayout llGadget;
    /**
     * Keyed by logic id, yet setShowField looks entries up by field id, so each logic entry must
     * share the id of the field it controls. Stays null when the gadget has no logic, and
     * setShowField then does nothing.
     */
    private HashMap<Long, ConditionalLogicFormEditor> mLogicFormEditorHashMap;
    /**
     * Null when the gadget has no field records; every method that loops over it checks for null
     * first.
     */
    private ArrayList<FormEditorItem> mFormEditorItemList;
    private CheckBox chbSendCopy;
    /**
     * Field id to the string saved by saveKeepAfterSubmit; null when nothing is kept for this
     * gadget and token.
     */
    private HashMap<Long, String> mKeepAfterSubmitMap;
    /**
     * Image field whose button was tapped last, so onActivityResult knows which row gets the
     * chosen picture.
     */
    private FormEditorItem mFormEditorItemImage;
    /**
     * Either the user token or the app API key; keep rows are stored and read under this value.
     */
    private String mToken;
    /**
     * Set by checkMandatory or an empty mandatory location during sendData; reset at the start of
     * each send.
     */
    private boolean mIsMandatory;
    /**
     * Scratch reference to the row currently being built or read; the builders, sendData and
     * onActivityResult all overwrite it.
     */
    private LinearLayout linearLayoutType;
    private ChooseImageHelper mChooseImageHelper;
    private String mTitle;

    /**
     * @inheritDoc
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Finds the header views and wires the three buttons to onClick; field rows are added
        // later in onViewCreated.
        View view = inflater.inflate(R.layout.fragment_gadget_formeditor_main, container, false);
        tvTitle = (TextView) view.findViewById(R.id.text_view_title);
        ivPicture = (ImageView) view.findViewById(R.id.image);
        webViewDescription = (CustomWebView) view.findViewById(R.id.text_view_description);
        llGadget = (LinearLayout) view.findViewById(R.id.linear_layout);
        chbSendCopy = (CheckBox) view.findViewById(R.id.send_copy);
        view.findViewById(R.id.button_reset).setOnClickListener(this);
        view.findViewById(R.id.button_send).setOnClickListener(this);
        view.findViewById(R.id.button_cancel).setOnClickListener(this);
        mChooseImageHelper = new ChooseImageHelper(this);
        initRootSubgadgets();
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mChooseImageHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The token must be set before loadKeepData, because kept rows are filtered by it. The
        // send-copy box is shown only to a signed-in user.
        mToken = UserToken.getStaticToken();
        if(mToken == null) {
            mToken = getString(R.string.api_key);
        } else {
            chbSendCopy.setVisibility(View.VISIBLE);
        }
        // Order matters: kept values must be loaded before the rows are built, the logic map must
        // exist before setShowField, and setLayout must run before setShowField because the
        // builders set the select and multiselect state that the rules read.
        loadKeepData();
        initItems();
        initGadgetData();
        setLayout();
        setShowField();
        showLayout();
    }

    /**
     * method to initialize all gadget data
     */
    private void initGadgetData() {
        // Fills the header and the conditional-logic map. mTitle, used as the title of every
        // dialog, is set only when info exists.
        RealmGadget realmGadget = getRealmGadget();
        if(realmGadget != null) {
            Info info = realmGadget.getFormEditorInfo();
            if(info != null) {
                String title = info.getTitle();
                if (title != null) {
                    tvTitle.setText(title);
                } else {
                    tvTitle.setVisibility(View.GONE);
                }
                String html = info.getDescription();
                if(html != null) {
                    webViewDescription.loadData(html);
                }
                mTitle = realmGadget.getTitle();
            }
            // The photo path may be null; whatever Glide and LogoTransformation do with it decides
            // the image shown.
            String path = realmGadget.getFormEditorPhoto() == null ? null : realmGadget.getFormEditorPhoto().getOriginal();
            Glide.with(getActivity()).load(path).asBitmap().transform(new LogoTransformation(getActivity())).into(ivPicture);
            if(realmGadget.getConditionalLogicContainer() != null && !realmGadget.getConditionalLogicContainer().getConditionalLogicFormEditorArrayList().isEmpty()) {
                mLogicFormEditorHashMap = new HashMap<>();
                List<ConditionalLogicFormEditor> list = realmGadget.getConditionalLogicContainer().getConditionalLogicFormEditorArrayList();
                for(ConditionalLogicFormEditor editor : list) {
                    // copyFromRealm gives detached copies, so the rules stay usable outside a
                    // transaction.
                    mLogicFormEditorHashMap.put(editor.getId(), getRealm().copyFromRealm(editor));
                }
            }
        }
    }

    /**
     * method to initialize field items to display in the layout
     */
    private void initItems() {
        // Each stored field is copied out of Realm and wrapped, so item state can change without a
        // write transaction. List order is query order, which is the row order on screen.
        RealmResults<RealmFormEditorItem> fields = getRealm().where(RealmFormEditorItem.class).equalTo("gadgetId", getGadgetId()).findAll();
        if(!fields.isEmpty()) {
            mFormEditorItemList = new ArrayList<>();
            for(RealmFormEditorItem item : fields) {
                mFormEditorItemList.add(new FormEditorItem(getRealm().copyFromRealm(item)));
            }
        }
    }

    /**
     * method to load saved field data
     */
    private void loadKeepData() {
        // Reloaded after every successful send dispatch, so the rebuilt form shows what was just
        // kept. The map is reset to null first so stale values never survive an empty result.
        RealmResults<FormEditorItemKeep> fields = getRealm().where(FormEditorItemKeep.class).equalTo("gadgetId", getGadgetId()).equalTo("token", mToken).findAll();
        mKeepAfterSubmitMap = null;
        if(!fields.isEmpty()) {
            mKeepAfterSubmitMap = new HashMap<>(fields.size());
            for(FormEditorItemKeep field : fields) {
                mKeepAfterSubmitMap.put(field.getFieldId(), field.getValue());
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Reset rebuilds every row from the kept values, not from blanks, after the user confirms.
        // It then gives the title focus.
        switch (v.getId()) {
            case R.id.button_reset:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(mTitle)
                        .setMessage(getString(R.string.form_editor_reset_message))
                        .setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
                        .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                            dialog.dismiss();
                            setLayout();
                            setShowField();
                            showLayout();
                            tvTitle.setFocusableInTouchMode(true);
                            tvTitle.requestFocus();
                        });
                builder.show();
                break;
            case R.id.button_cancel:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
                break;
            case R.id.button_send:
                sendData();
                break;
        }
    }

    /**
     * method to initialize layouts entries with its data
     */
    private void setLayout() {
        // Inflates a fresh row for each item and stores it on the item; old rows are dropped, so
        // anything typed but not kept is lost.
        if(mFormEditorItemList != null) {
            for(FormEditorItem item : mFormEditorItemList) {
                switch (item.getType()) {
                    case SELECT:
                        select(item);
                        break;
                    case MULTISELECT:
                        multiselect(item);
                        break;
                    case DATESELECT:
                        dateselect(item);
                        break;
                    case INPUT:
                        input(item);
                        break;
                    case TEXTAREA:
                        textarea(item);
                        break;
                    case IMAGE:
                        image(item);
                        break;
                    case LOCATION:
                        location(item);
                        break;
                }
            }
        }
    }

    /**
     * method to initialize show field
     */
    private void setShowField() {
        // Each rule is true when its referenced select or multiselect field matches its input
        // under "is", or does not match under any other operator. A rule pointing at a missing
        // field, or at a field of another type, stays false. "any" stops at the first true rule
        // and "all" at the first false one, so showField ends up as the combined result. With no
        // rules it stays false. Example: "all" with rules A is 3 and B is 5, where A=3 and B=6,
        // gives true then false and stops, so a "show" action hides the field.
        if(mFormEditorItemList != null && mLogicFormEditorHashMap != null)
        for(FormEditorItem item : mFormEditorItemList) {
            if (item.isConditionalLogic()) {
                ConditionalLogicFormEditor conditionalLogicFormEditor = mLogicFormEditorHashMap.get(item.getId());
                if(conditionalLogicFormEditor != null) {
                    // Any action type other than "show" inverts the result, so a matching "hide"
                    // rule hides the field.
                    boolean isShow = "show".equals(conditionalLogicFormEditor.getActionType());
                    boolean isConditionalLogicTypeANY = "any".equals(conditionalLogicFormEditor.getLogicType());
                    boolean showField = false;
                    for(Rules rule : conditionalLogicFormEditor.getRules()) {
                        boolean isCondition = "is".equals(rule.getOperator());
                        showField = false;
                        for(FormEditorItem fobj : mFormEditorItemList) {
                            if(fobj.getId() == rule.getField()) {
                                switch (fobj.getType()) {
                                    case SELECT:
                                        if((fobj.getSelected() == rule.getInput() && isCondition) || (fobj.getSelected() != rule.getInput() && !isCondition)) {
                                            showField = true;
                                        }
                                        break;
                                    case MULTISELECT:
                                        if((fobj.getMultiselect().get(rule.getInput()) && isCondition) || (!fobj.getMultiselect().get(rule.getInput()) && !isCondition)) {
                                            showField = true;
                                        }
                                        break;
                                }
                            }
                        }
                        // Short-circuit: for "any", one true rule settles the result; for "all",
                        // one false rule does.
                        if(isConditionalLogicTypeANY ? showField : !showField) {
                            break;
                        }
                    }
                    if(isShow) {
                        item.setShow(showField);
                    } else {
                        item.setShow(!showField);
                    }
                }
            }
        }
    }

    /**
     * method to show field on the layout
     */
    private void showLayout() {
        // Re-adds only visible rows, in list order. Hidden rows keep their views on the item, so
        // their contents survive being shown again.
        if(mFormEditorItemList != null) {
            llGadget.removeAllViews();
            for (FormEditorItem item : mFormEditorItemList) {
                if(item.getLinearLayout() != null && item.isShow()) {
                    llGadget.addView(item.getLinearLayout());
                }
            }
        }
    }

    /**
     * request current location from gps provider and puts it to item value and shows up to textview
     * @param item - item which will store the selected value
     * @param tvCurrentLocation textview where location will be shown
     */
    private void setCurrentLocation(FormEditorItem item, final TextView tvCurrentLocation) {
        // Clears the previous text, red colour and error before a new lookup. Progress starts only
        // when checkConnectionAndGps passes, and each callback stops it.
        final LocationChecker locationChecker = new LocationChecker(getActivity());
        tvCurrentLocation.setText("");
        tvCurrentLocation.setTextColor(Color.BLACK);
        tvCurrentLocation.setError(null);
        locationChecker.setCallback(new LocationChecker.LocationCheckerCallback() {
            @Override
            public void onLocationChanged(@NonNull Location newLocation) {
            }

            @Override
            public void onAddressReceived(Address address) {
                stopProgress(false);
                // A received address with no current fix is treated like a failure:
                // checkConnectionAndGps runs again for its GPS prompt.
                Location currentLocation = locationChecker.getCurrentLocation();
                if (currentLocation != null) {
                    String string = LocationChecker.getAddressAsString(address);
                    String latitude = String.valueOf(currentLocation.getLatitude());
                    String longitude = String.valueOf(currentLocation.getLongitude());
                    tvCurrentLocation.setText(string);
                    // The address text is stored both on screen and on the item; sendData reads
                    // only the item's location.
                    FormEditorLocation formEditorLocation = new FormEditorLocation("Current location", string, latitude, longitude);
                    item.setFormEditorLocation(formEditorLocation);
                } else {
                    checkConnectionAndGps();
                }
            }

            @Override
            public void onError() {
                // An empty error string still marks the view as in error next to the red message.
                tvCurrentLocation.setError("");
                tvCurrentLocation.setText(R.string.form_editor_location_error);
                tvCurrentLocation.setTextColor(Color.RED);

                stopProgress(false);
                checkConnectionAndGps();
            }
        });
        if(checkConnectionAndGps()) {
            startProgress();
            locationChecker.connect(false, true);
        }
    }

    /**
     * method to check if internet and gps are on
     * @return true if they on else false
     */
    private boolean checkConnectionAndGps() {
        // True only when online with the GPS provider on. When online with GPS off, it offers the
        // settings screen and returns false. When offline, it returns false without any prompt.
        // The callbacks ignore the result and call it only for the prompt.
        if(CheckInternetConnection.isConnected(getActivity())) {
            if(!((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.setting))
                        .setMessage(getString(R.string.now_gps_off_enable_it))
                        .setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
                        .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, REQUEST_CODE_GPS_SETTINGS);
                        }).show();
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * method which inflate layout for type location
     * @param item - field data
     */
    private void location(FormEditorItem item) {
        // The "use my location" button resets the spinner to its placeholder and clears the stored
        // location before a fresh lookup. The place chooser is hidden when the field has no
        // predefined places.
        linearLayoutType = (LinearLayout) View.inflate(getActivity(), R.layout.fragment_gadget_formeditor_location, null);
        TextView tvTitle = (TextView) linearLayoutType.findViewById(R.id.header);
        tvTitle.setText(item.getTitle());
        TextView tvHelp = (TextView) linearLayoutType.findViewById(R.id.tvHelp);
        tvHelp.setText(item.getTitleHelp());
        final TextView tvCurrentLocation = (TextView) linearLayoutType.findViewById(R.id.tvCurrentLocation);
        final Spinner spinner = (Spinner) linearLayoutType.findViewById(R.id.spinner);
        linearLayoutType.findViewById(R.id.btnUseMyLocation).setOnClickListener((v) -> {
            spinner.setSelection(0);
            //delete old location
            item.setFormEditorLocation(null);
            setCurrentLocation(item, tvCurrentLocation);
        });
        if(item.getFormEditorLocationList().size() > 0) {
            final ArrayAdapter<FormEditorLocation> arrayAdapter = new ArrayAdapter<FormEditorLocation>(getActivity(), android.R.layout.simple_spinner_dropdown_item);
            List<FormEditorLocation> listLocation = new ArrayList<>();
            // Position 0 is always the placeholder, so real places start at index 1.
            listLocation.add(new FormEditorLocation(CHOOSER_ITEM_ID, getString(R.string.choose_place)));
            listLocation.addAll(item.getFormEditorLocationList());
            arrayAdapter.addAll(listLocation);
            spinner.setAdapter(arrayAdapter);
            // The kept value is the field's selected place id (see sendData). It is matched
            // against every adapter entry, and the spinner moves to the matching one. A kept "-1"
            // lands on the placeholder.
            if(item.isKeepAfterSubmit() && mKeepAfterSubmitMap != null) {
                String value = mKeepAfterSubmitMap.get(item.getId());
                if (!TextUtils.isEmpty(value)) {
                    int position = Integer.parseInt(value);
                    for(int i = 0; i < arrayAdapter.getCount(); i++) {
                        if(arrayAdapter.getItem(i).getId() == position) {
                            spinner.setSelection(i);
                        }
                    }
                }
            }
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentAdapter, View view, int position, long id) {
                    // Choosing the placeholder only resets the selected id; a location already
                    // stored on the item, such as one from "use my location", is left in place.
                    if(position != 0) {
                        FormEditorLocation formEditorLocation = arrayAdapter.getItem(position);
                        item.setFormEditorLocation(formEditorLocation);
                        item.setSelected(formEditorLocation.getId());
                    } else {
                        item.setSelected(-1L);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentAdapter) {

                }
            });
        } else {
            linearLayoutType.findViewById(R.id.llChoosePlaceContainer).setVisibility(View.GONE);
        }
        item.setLinearLayout(linearLayoutType);
    }

    /**
     method which inflate layout for type image
     * @param item - field data
     */
    private void image(final FormEditorItem item) {
        // The picked image path is shown in text_view_path, and sendData reads it back from there,
        // so that text view is where the field's value lives.
        linearLayoutType = (LinearLayout) View.inflate(getActivity(), R.layout.fragment_gadget_formeditor_image, null);
        TextView tvTitle = (TextView) linearLayoutType.findViewById(R.id.header);
        tvTitle.setText(item.getTitle());
        linearLayoutType.findViewById(R.id.button).setOnClickListener((v) -> {
            if(mChooseImageHelper != null) {
                mChooseImageHelper.selectImage();
            }
            // Records which image field asked, for onActivityResult to update.
            mFormEditorItemImage = item;
        });
        if(item.isKeepAfterSubmit() && mKeepAfterSubmitMap != null) {
            String keep_path = mKeepAfterSubmitMap.get(item.getId());
            // A kept path is restored only if the file still exists; the "file not chosen" string
            // is the marker for no image.
            if(keep_path != null && !keep_path.equals(getString(R.string.file_not_chosen))) {
                File file = new File(keep_path);
                if(file.exists()) {
                    ((TextView) linearLayoutType.findViewById(R.id.text_view_path)).setText(keep_path);
                    Glider.show(getActivity(), file, (ImageView)linearLayoutType.findViewById(R.id.imageView));
                } else {
                    Log.e(getActivity().getPackageName(), "Keep image file not find!");
                }
            }
        } else {
            // The help text is shown only when no kept value is being restored.
            if(!TextUtils.isEmpty(item.getTitleHelp())) {
                ((TextView)linearLayoutType.findViewById(R.id.text_view_help)).setText(item.getTitleHelp());
            }
        }
        item.setLinearLayout(linearLayoutType);
    }

    /**
     method which inflate layout for type select
     * @param item - field data
     */
    private void select(final FormEditorItem item) {
        // The selected id defaults to -1, meaning nothing chosen. A kept id pre-fills the option's
        // title and marks it selected. Tapping or focusing the field opens the full list, and a
        // pick updates the selection and re-runs conditional logic.
        linearLayoutType = (LinearLayout) View.inflate(getActivity(), R.layout.fragment_gadget_formeditor_select_autocomplete, null);
        TextView tvTitle = (TextView) linearLayoutType.findViewById(R.id.header);
        tvTitle.setText(item.getTitle());
        final AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView)linearLayoutType.findViewById(R.id.autoCompleteTextView);
        long selectedId = -1;
        if(item.isKeepAfterSubmit() && mKeepAfterSubmitMap != null) {
            String value = mKeepAfterSubmitMap.get(item.getId());
            if(value != null) {
                selectedId = Long.parseLong(value);
            }
        }
        List<FormEditorSelectOption> list = item.getSelectOptions();
        if(list != null) {
            for (FormEditorSelectOption option : list) {
                // Only an option whose id equals the kept id is applied; if the kept option no
                // longer exists, the field stays empty.
                if (selectedId == option.getId()) {
                    autoCompleteTextView.setText(option.getTitle());
                    item.setSelected(selectedId);
                }
            }
        }
        autoCompleteTextView.setAdapter(new FormEditorSpinnerAdapter(getActivity(), list));
        autoCompleteTextView.setOnClickListener((view)-> {
                if (!autoCompleteTextView.isPopupShowing()) {
                    autoCompleteTextView.showDropDown();
                }
        });
        autoCompleteTextView.setOnFocusChangeListener((view, hasFocus) -> {
                // isAdded keeps the dropdown from opening when the fragment is no longer attached.
                if(hasFocus && isAdded()) {
                    autoCompleteTextView.showDropDown();
                }
        });
        // The id passed on is the row id reported by FormEditorSpinnerAdapter, which becomes the
        // field's selected value.
        autoCompleteTextView.setOnItemClickListener((parent, view, position, id) -> selectedListener(item, id));
        autoCompleteTextView.setThreshold(1);
        item.setLinearLayout(linearLayoutType);
    }

    /**
     method which inflate layout for type for textarea(sub input)
     * @param item - field data
     */
    private void textarea(FormEditorItem item) {
        // Textarea shares the input layout; sendData tells the two apart only by type, and only
        // INPUT gets email validation.
        input(item);
    }

    /**
     method which inflate layout for type input
     * @param item - field data
     */
    private void input(FormEditorItem item) {
        // A kept non-empty value fills the text. The help hint is set only when keep-after-submit
        // is off or nothing is kept at all, so a kept empty value leaves no hint.
        linearLayoutType = (LinearLayout) View.inflate(getActivity(), R.layout.fragment_gadget_formeditor_input, null);
        TextView tvTitle = (TextView) linearLayoutType.findViewById(R.id.header);
        tvTitle.setText(item.getTitle());
        if(item.isKeepAfterSubmit() && mKeepAfterSubmitMap != null) {
            String value = mKeepAfterSubmitMap.get(item.getId());
            if(!TextUtils.isEmpty(value)) {
                ((EditText)linearLayoutType.findViewById(R.id.edit_text_input)).setText(value);
            }
        } else if(!TextUtils.isEmpty(item.getTitleHelp())) {
            ((EditText)linearLayoutType.findViewById(R.id.edit_text_input)).setHint(item.getTitleHelp());
        }
        item.setLinearLayout(linearLayoutType);
    }

    /**
     method which inflate layout for type dateselect
     * @param item - field data
     */
    private void dateselect(FormEditorItem item) {
        // The kept value has the form day.month.year written by sendData, with a one-based month.
        // Example: "7.1.Y" gives day 7 and month 1, and updateDate receives month 0, matching the
        // +1 applied when the value was read.
        linearLayoutType = (LinearLayout) View.inflate(getActivity(), R.layout.fragment_gadget_formeditor_dateselect, null);
        TextView tvTitle = (TextView) linearLayoutType.findViewById(R.id.header);
        tvTitle.setText(item.getTitle());
        if(item.isKeepAfterSubmit() && mKeepAfterSubmitMap != null) {
            String value = mKeepAfterSubmitMap.get(item.getId());
            if(!TextUtils.isEmpty(value)) {
                StringTokenizer tokenizer = new StringTokenizer(value, ".");
                int day = Integer.parseInt(tokenizer.nextToken());
                int month = Integer.parseInt(tokenizer.nextToken());
                int year = Integer.parseInt(tokenizer.nextToken());
                CustomDatePicker customDatePicker = (CustomDatePicker)linearLayoutType.findViewById(R.id.date_picker);
                customDatePicker.updateDate(year, month - 1, day);
                item.setDate(value);
            }
        }
        item.setLinearLayout(linearLayoutType);
    }

    /**
     method which inflate layout for type multiselect
     * @param item - field data
     */
    private void multiselect(FormEditorItem item) {
        // The kept value is a list such as "3, 7". StringTokenizer treats both comma and space as
        // delimiters, giving ids 3 and 7, which start checked.
        linearLayoutType = (LinearLayout) View.inflate(getActivity(), R.layout.fragment_gadget_formeditor_multiselect, null);
        TextView tvTitle = (TextView) linearLayoutType.findViewById(R.id.header);
        tvTitle.setText(item.getTitle());
        HashMap<Long, Boolean> keepMap = null;
        if(item.isKeepAfterSubmit() && mKeepAfterSubmitMap != null) {
            String value = mKeepAfterSubmitMap.get(item.getId());
            if(value != null && !TextUtils.isEmpty(value)) {
                StringTokenizer tokenizer = new StringTokenizer(value, ", ");
                keepMap = new HashMap<>();
                do {
                    keepMap.put(Long.valueOf(tokenizer.nextToken()), true);
                } while(tokenizer.hasMoreTokens());
            }

        }
        LinearLayout linearLayoutCheckBox = (LinearLayout)linearLayoutType.findViewById(R.id.linear_layout_check_box);
        List<FormEditorSelectOption> list = item.getSelectOptions();
        if(list != null) {
            HashMap<Long, Boolean> hashMap = new HashMap<>();
            for(FormEditorSelectOption option : list) {
                CheckBox checkBox = (CheckBox) View.inflate(getActivity(), R.layout.fragment_gadget_formeditor_multiselect_item, null);
                checkBox.setText(option.getTitle());
                long id = option.getId();
                // Each checkbox's view id is the option id cast to int, and checkBoxListener reads
                // it back as the map key, so option ids must fit in an int for the round trip to
                // hold.
                checkBox.setId((int) id);
                checkBox.setOnClickListener((v) -> checkBoxListener(item, v));
                if(keepMap != null && keepMap.get(id) != null) {
                    checkBox.setChecked(true);
                    hashMap.put(id, true);
                } else {
                    hashMap.put(id, false);
                }
                linearLayoutCheckBox.addView(checkBox);
            }
            // Every option gets an explicit true or false entry, so the map holds all of this
            // field's options.
            item.setMultiselect(hashMap);
        }
        item.setLinearLayout(linearLayoutType);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful non-GPS results are passed to the image helper. A non-null path updates
        // the row of the last image field whose button was tapped.
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK && requestCode != REQUEST_CODE_GPS_SETTINGS) {
            //set the new intent receipt from gallery and camera
            String path = null;
            if (mChooseImageHelper != null) {
                path = mChooseImageHelper.onActivityResult(requestCode, data);
            }
            if(path != null) {
                linearLayoutType = mFormEditorItemImage.getLinearLayout();
                ((TextView) linearLayoutType.findViewById(R.id.text_view_path)).setText(path);
                Glider.show(getActivity(), new File(path), (ImageView)linearLayoutType.findViewById(R.id.imageView));
            }
        }
    }

    /**
     * checkbox click listener to save his data into gadget
     * @param item the field data
     * @param v the view
     */
    private void checkBoxListener(FormEditorItem item, View v) {
        // Writes the checkbox state under its option id, then re-evaluates conditional logic and
        // rebuilds the visible row list.
        HashMap<Long, Boolean> map = item.getMultiselect();
        map.put((long)v.getId(), ((CheckBox)v).isChecked());
        item.setMultiselect(map);
        setShowField();
        showLayout();
    }

    /**
     * selected click listener to save his data into gadget
     * @param item the field data
     * @param id the selected id
     */
    private void selectedListener(FormEditorItem item, long id) {
        // Stores the picked id, then re-runs conditional logic so dependent fields appear or
        // disappear at once.
        item.setSelected(id);
        setShowField();
        showLayout();
    }

    /**
     * method to send data to the server
     */
    private void sendData() {
        // Every kept row for this gadget and token is deleted first, then each visible kept field
        // writes its value again. Hidden fields therefore lose their kept values, and kept values
        // are saved even when validation then fails.
        if(mFormEditorItemList != null) {
            Map<String, String> map = new HashMap<>();
            mIsMandatory = false;
            MaterialEditTextMassValidator validators = new MaterialEditTextMassValidator();
            getRealm().beginTransaction();
            getRealm().where(FormEditorItemKeep.class).equalTo("gadgetId", getGadgetId()).equalTo("token", mToken).findAll().deleteAllFromRealm();
            getRealm().commitTransaction();

            TextView textView;
            for(FormEditorItem item : mFormEditorItemList) {
                if(item.isShow()) {
                    // Hidden fields are skipped entirely: they are neither sent nor kept.
                    String key = FIELD + String.valueOf(item.getId()) + "]";
                    linearLayoutType = item.getLinearLayout();
                    switch (item.getType()) {
                        case SELECT:
                            long id = item.getSelected();
                            // -1 means nothing chosen, so the key is left out; the keep row still
                            // stores "-1".
                            if(id != -1) {
                                map.put(key, String.valueOf(id));
                            }
                            if (item.isKeepAfterSubmit()) {
                                saveKeepAfterSubmit(item.getId(), SELECT, String.valueOf(id));
                            }
                            break;
                        case MULTISELECT:
                            StringBuilder stringBuilder = new StringBuilder();
                            HashMap<Long, Boolean> hashMap = item.getMultiselect();
                            for (Map.Entry<Long, Boolean> entry : hashMap.entrySet()) {
                                if(entry.getValue()) {
                                    stringBuilder.append(entry.getKey()).append(", ");
                                }
                            }
                            // Trims the trailing separator: "3, 7, " becomes "3, 7". Map iteration
                            // order decides the id order. With nothing checked, an empty string is
                            // still sent.
                            if(stringBuilder.length() > 0 && stringBuilder.charAt(stringBuilder.length() - 2) == ',') {
                                stringBuilder.setLength(stringBuilder.length() - 2);
                            }
                            map.put(key, stringBuilder.toString());
                            if (item.isKeepAfterSubmit()) {
                                saveKeepAfterSubmit(item.getId(), MULTISELECT, stringBuilder.toString());
                            }
                            break;
                        case LOCATION:
                            FormEditorLocation formEditorLocation = item.getFormEditorLocation();
                            textView = (TextView) item.getLinearLayout().findViewById(R.id.tvCurrentLocation);
                            textView.setError(null);
                            // The address, coordinates and title are sent as separate sub-keys. A
                            // missing location is an error only for mandatory fields, shown as an
                            // empty error on the location text.
                            if(formEditorLocation != null) {
                                map.put(key + "[title]", formEditorLocation.getTitle());
                                map.put(key + "[latitude]", formEditorLocation.getLatitude());
                                map.put(key + "[longitude]", formEditorLocation.getLongitude());
                                map.put(key + "[address]", formEditorLocation.getAddress());
                                if(formEditorLocation.getId() != CHOOSER_ITEM_ID) {
                                    map.put(key + "[id]", String.valueOf(formEditorLocation.getId()));
                                }
                            } else {
                                if (item.isMandatory()) {
                                    textView.setError("");
                                    mIsMandatory = true;
                                }
                            }
                            if (item.isKeepAfterSubmit()) {
                                // Keeps the chosen place id, not the coordinates, so a location
                                // from "use my location" is not restored.
                                saveKeepAfterSubmit(item.getId(), LOCATION, String.valueOf(item.getSelected()));
                            }
                            break;
                        case INPUT:
                            MaterialEditText editText = (MaterialEditText) linearLayoutType.findViewById(R.id.edit_text_input);
                            // Address and sender-email inputs must be non-empty and well-formed.
                            // For address fields the empty check comes from the validator, which
                            // is why checkMandatory is skipped for them.
                            if(item.isAddress() || item.isSenderEmail()){
                                validators.add(editText, new MaterialEditTextMassValidator.EmptyValidator(getString(R.string.formvalidations_empty)));
                                validators.add(editText, new MaterialEditTextMassValidator.EmailValidator(getString(R.string.formvalidations_not_email)));
                            }
                            String value = editText.getText().toString();
                            item.setInput(value); //save data into item
                            if(!TextUtils.isEmpty(value)) {
                                map.put(key, value);
                            } else {
                                if (!item.isAddress()) {
                                    checkMandatory(editText, item);
                                }
                            }
                            if (item.isKeepAfterSubmit()) {
                                saveKeepAfterSubmit(item.getId(), INPUT, value);
                            }
                            break;
                        case TEXTAREA:
                            editText = (MaterialEditText) linearLayoutType.findViewById(R.id.edit_text_input);
                            value = editText.getText().toString();
                            item.setInput(value); //save data into item
                            if(!TextUtils.isEmpty(value)) {
                                map.put(key, value);
                            } else {
                                checkMandatory(editText, item);
                            }
                            if (item.isKeepAfterSubmit()) {
                                saveKeepAfterSubmit(item.getId(), TEXTAREA, value);
                            }
                            break;
                        case DATESELECT:
                            CustomDatePicker datePicker = (CustomDatePicker) linearLayoutType.findViewById(R.id.date_picker);
                            // The picker month is zero-based, hence the +1; dateselect subtracts
                            // it again when restoring. A date is always sent, even if the user
                            // never touched the picker.
                            String date = datePicker.getDayOfMonth() + "." + String.valueOf(datePicker.getMonth() + 1) + "." + datePicker.getYear();
                            item.setDate(date);
                            map.put(key, date);
                            if (item.isKeepAfterSubmit()) {
                                saveKeepAfterSubmit(item.getId(), DATESELECT, date);
                            }
                            break;
                        case IMAGE:
                            value = ((TextView) linearLayoutType.findViewById(R.id.text_view_path)).getText().toString();
                            item.setImagePath(value);
                            // The path is read back from the row's text view; when it still shows
                            // the "file not chosen" text, no image key is sent.
                            if (!getString(R.string.file_not_chosen).equals(value)) {
                                File file = new File(value);
                                // The image is resized and cropped to 512x512, compressed as JPEG
                                // at quality 90, and Base64-encoded into the value. If the bitmap
                                // cannot be made, the key is left out.
                                Bitmap bitmap = BitmapUtils.resizeAndCrop(value, 512, 512);
                                if (bitmap != null) {
                                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                                    byte[] byteArray = baos.toByteArray();
                                    String encodedBitmap = Base64.encodeToString(byteArray, Base64.DEFAULT);
                                    map.put(key, encodedBitmap);
                                }
                            }
                            if (item.isKeepAfterSubmit()) {
                                saveKeepAfterSubmit(item.getId(), IMAGE, value);
                            }
                            break;
                    }
                }
            }
            // Uses the non-short-circuit |, so validate() still runs when a mandatory error was
            // already found.
            if(mIsMandatory | !validators.validate()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(mTitle).setMessage(getString(R.string.please_fix_errors_and_try_again)).setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                    dialog.dismiss();
                }).show();
            } else {
                if (UserToken.isAuthorized()) {
                    // The send-copy flag is added only for authorised users, whose checkbox is the
                    // one shown.
                    map.put("send_copy_to_user", String.valueOf(chbSendCopy.isChecked()));
                }
                // When offline nothing is sent and no message appears here. When online, the form
                // is rebuilt from the newly kept values right after the request is queued, without
                // waiting for the response.
                if (CheckInternetConnection.isConnected(getActivity())) {
                    sendRequest(map);
                    loadKeepData();
                    setLayout();
                    setShowField();
                    showLayout();
                }
            }
        }
    }

    /**
     * method to send data to server
     * @param map the data which you need to send
     */
    private void sendRequest(Map<String, String> map) {
        // Progress is stopped whether the request succeeds or fails; only success shows a dialog
        // here, and the base listener takes over on failure.
        startProgress();
        getSpiceManager().execute(new FormEditorSendRequest(getContext(), getGadgetId(), map), new BaseErrorRequestListener<Void>(getActivity()) {
            @Override
            public void onRequestFinished(boolean success) {
                super.onRequestFinished(success);
                stopProgress(false);
                if(success) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(mTitle).setMessage(getString(R.string.data_sent_successfully)).setPositiveButton(getString(R.string.ok), (dialog, which) -> {}).show();
                }
            }
        });
    }

    /**
     * method which checks for mandatory and sets an error if needed
     * @param editText the current editText
     * @param item the current item
     */
    private void checkMandatory(EditText editText, FormEditorItem item) {
        // Flags an empty mandatory text field: it sets the inline error and makes sendData show
        // its error dialog.
        if (item.isMandatory()) {
            editText.setError(getString(R.string.form_editor_check_mandatory));
            mIsMandatory = true;
        }
    }

    /**
     * method to store data to keep
     * @param fieldId field key
     * @param type field type
     * @param value value of field
     */
    private void saveKeepAfterSubmit(long fieldId, String type, String value) {
        // Each call runs its own transaction; insertOrUpdate writes the value keyed by gadget,
        // token and field, to be read back by loadKeepData.
        FormEditorItemKeep keep = new FormEditorItemKeep(getGadgetId(), mToken, fieldId, type, value);
        getRealm().executeTransaction((realm) -> realm.insertOrUpdate(keep));
    }

}
