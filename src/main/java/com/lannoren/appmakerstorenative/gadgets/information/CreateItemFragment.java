/*
 * Form for creating or editing an information item. onViewCreated reads the arguments, wires the
 * click handlers and, in edit mode, fills the form from the stored Realm item. Picked places,
 * chosen images and tags come back through onActivityResult and are kept in fields, while each
 * contact row is tracked by a ContactHolder in mContactHolders. The save menu action validates the
 * title and contacts, builds a nested Gson payload from the fields and rows, and sends it with
 * InfoCreateUpdateItemRequest, going back to the previous screen on success.
 */
package com.lannoren.appmakerstorenative.gadgets.information;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem;
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager;
import com.lannoren.appmakerstorenative.data.network.request.InfoCreateUpdateItemRequest;
import com.lannoren.appmakerstorenative.data.realm.RealmContact;
import com.lannoren.appmakerstorenative.utils.ChooseImageHelper;
import com.lannoren.appmakerstorenative.utils.Glider;
import com.lannoren.appmakerstorenative.utils.ListUtils;
import com.lannoren.appmakerstorenative.utils.MaterialEditTextMassValidator;
import com.lannoren.appmakerstorenative.utils.Toaster;
import com.lannoren.appmakerstorenative.view.ActionBarUtils;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CreateItemFragment extends BaseAppFragment implements View.OnClickListener {
    public static final String ARG_EDIT = "arg_edit";

    /**
     * Request code for the place picker. Image results arrive with codes 111 and 112 and tags with
     * the tag dialog's own code, all sorted out in onActivityResult.
     */
    private static final int PLACE_PICKER_REQUEST = 1;
    private EditText etTitle;
    private TextInputLayout tilTitle;
    private EditText etDescription;
    private ImageView ivPicture;
    private TextView tvCreateLocation;
    private TextView tvTags;
    private LinearLayout llContactsContainer;

    private String mTags;
    /**
     * Boxed so they stay null until a place is picked or an edited item supplies them; saveItem
     * sends them either way.
     */
    private Double mLatitude;
    private Double mLongitude;
    private String mAddress;
    /**
     * Set from the image helper's result and passed unchanged to the request; it may be null.
     */
    private String mPicturePath;
    private long mGadgetId;
    /**
     * Only one of mCategoryId and mItemId is filled, depending on mIsEdit.
     */
    private long mCategoryId;
    private long mItemId;
    private boolean mIsEdit;
    private ChooseImageHelper mChooseImageHelper;

    /**
     * Holds every row added in this session. In edit mode, removed rows stay here with a flag so
     * saveItem can report their ids.
     */
    private List<ContactHolder> mContactHolders = new ArrayList<>();

    /**
     * currentId is the item being edited when isEdit is true, and otherwise the category the new
     * item goes into.
     */
    public static CreateItemFragment newInstance(long gadgetId, long currentId, boolean isEdit) {
        Bundle args = new Bundle();
        args.putLong("gadget_id", gadgetId);
        args.putLong("current_item_id", currentId);
        args.putBoolean(ARG_EDIT, isEdit);
        CreateItemFragment fragment = new CreateItemFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gadget_information_create_item, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created before any click handler is wired, so the picture click and the permission and
        // result callbacks always have a helper to forward to.
        mChooseImageHelper = new ChooseImageHelper(this);
        extractArgs();
        setHasOptionsMenu(true);

        etTitle = (EditText) view.findViewById(R.id.etTitle);
        tilTitle = (TextInputLayout) view.findViewById(R.id.tilTitle);
        etDescription = (EditText) view.findViewById(R.id.etDescription);
        ivPicture = (ImageView) view.findViewById(R.id.ivPicture);
        tvCreateLocation = (TextView) view.findViewById(R.id.tvCreateLocation);
        tvTags = (TextView) view.findViewById(R.id.tvTags);

        llContactsContainer = (LinearLayout) view.findViewById(R.id.llContactsContainer);
        TextView tvAddPhone = (TextView) view.findViewById(R.id.tvAddPhone);
        TextView tvAddEmail = (TextView) view.findViewById(R.id.tvAddEmail);
        TextView tvAddLink = (TextView) view.findViewById(R.id.tvAddLink);

        ivPicture.setOnClickListener(this);
        tvCreateLocation.setOnClickListener(this);
        tvTags.setOnClickListener(this);
        tvAddPhone.setOnClickListener(this);
        tvAddEmail.setOnClickListener(this);
        tvAddLink.setOnClickListener(this);

        // Only edit mode loads existing data; create mode starts with an empty form.
        if (mIsEdit) {
            ActionBarUtils.setTitle(getActivity(), getString(R.string.edit_article));
            initViews();
        } else {
            ActionBarUtils.setTitle(getActivity(), getString(R.string.create_article));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are forwarded so the image helper sees them.
        mChooseImageHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void initViews() {
        // Looks up the Realm item with type "item" and the edited id. If none matches, the form
        // stays empty.
        RealmInformationItem item = getRealm().where(RealmInformationItem.class)
                .equalTo("type", "item")
                .equalTo("id", mItemId)
                .findFirst();
        if (item != null) {
            etTitle.setText(item.getTitle());
            etDescription.setText(item.getDescription());
            if (!ListUtils.isEmpty(item.getTags())) {
                // mTags is seeded from the stored tags, so the tag dialog opens with them and a
                // save without changes sends them back.
                mTags = item.getTagsFromList().toString();
                tvTags.setText(mTags);
            }


            List<RealmContact> contacts = item.getContacts();
            if (contacts != null && !contacts.isEmpty()) {
                for (RealmContact contact : contacts) {
                    int viewId;
                    // The contact type picks which add-button id configures the row; unknown types
                    // fall through to the phone settings.
                    switch (contact.getItemType()) {
                        case "email":
                            viewId = R.id.tvAddEmail;
                            break;
                        case "link":
                            viewId = R.id.tvAddLink;
                            break;
                        case "phone":
                        default:
                            viewId = R.id.tvAddPhone;
                    }

                    ContactHolder contactHolder = addContactView(viewId);
                    contactHolder.etTitle.setText(contact.getLabel());
                    contactHolder.etValue.setText(contact.getValue());
                    // Overrides the type set by addContactView, so the stored type is kept on save
                    // even when the row fell back to the phone layout. The id marks the row as an
                    // existing contact.
                    contactHolder.type = contact.getItemType();
                    contactHolder.id = contact.getId();
                }
            }

            if (item.getOriginalPhoto() != null) {
                Glider.show(getActivity(), item.getOriginalPhoto(), ivPicture);
            }

            if (!TextUtils.isEmpty(item.getAddress())) {
                mAddress = item.getAddress();
                tvCreateLocation.setText(mAddress);
            }
            // Coordinates are copied even when the address is empty, so they are sent again on
            // save.
            mLatitude = item.getLatitude();
            mLongitude = item.getLongitude();
        }
    }

    private void extractArgs() {
        Bundle args = getArguments();
        // The id stored under "current_item_id" goes to mItemId in edit mode and to mCategoryId
        // otherwise.
        mGadgetId = args.getLong("gadget_id");
        mIsEdit = args.getBoolean(ARG_EDIT);
        if (mIsEdit) {
            mItemId = args.getLong("current_item_id");
        } else {
            mCategoryId = args.getLong("current_item_id");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, leaving the current values unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PLACE_PICKER_REQUEST:
                    processPlacePickerResults(data);
                    break;
                // Both image codes go to the helper together with the code itself, which decides
                // how to read the data.
                case 111:
                case 112:
                    processImageChooserResults(requestCode, data);
                    break;
                case InformationDialogAddTagsFragment.REQUEST_CODE:
                    processTagsResults(data);
            }
        }
    }

    private void processTagsResults(Intent data) {
        // An empty result resets the label to the default title; saveItem then leaves out tag_list
        // because mTags is empty.
        mTags = data.getStringExtra(InformationDialogAddTagsFragment.TAGS_ARG);
        if (TextUtils.isEmpty(mTags)) {
            tvTags.setText(R.string.tags_title);
        } else {
            tvTags.setText(mTags);
        }
    }

    private void processPlacePickerResults(Intent data) {
        Place place = PlacePicker.getPlace(getActivity(), data);
        // A null place leaves the previous address and coordinates in place.
        if (place != null) {
            mAddress = place.getAddress().toString();
            LatLng latLng = place.getLatLng();
            mLatitude = latLng.latitude;
            mLongitude = latLng.longitude;
            tvCreateLocation.setText(mAddress);
        }
    }

    private void processImageChooserResults(int requestCode, Intent data) {
        // The helper's return value replaces mPicturePath whatever it is; the preview is refreshed
        // only when it is a path.
        mPicturePath = mChooseImageHelper.onActivityResult(requestCode, data);
        if (mPicturePath != null) {
            Glider.show(getActivity(), new File(mPicturePath), ivPicture);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivPicture:
                if (mChooseImageHelper != null) {
                    mChooseImageHelper.selectImage();
                }
                break;
            case R.id.tvCreateLocation:
                runPlacePicker();
                break;
            case R.id.tvTags:
                // The dialog gets the current tags and reports back to this fragment through
                // onActivityResult with its REQUEST_CODE.
                DialogFragment newFragment = InformationDialogAddTagsFragment.newInstance(mTags);
                newFragment.setTargetFragment(this, InformationDialogAddTagsFragment.REQUEST_CODE);
                newFragment.show(getFragmentManager(), null);
                break;
            case R.id.tvAddPhone:
            case R.id.tvAddEmail:
            case R.id.tvAddLink:
                addContactView(v.getId());
                break;
        }
    }

    private void runPlacePicker() {
        PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
        try {
            // If Play services are missing or need repair, the stack trace is printed and no
            // picker opens.
            startActivityForResult(builder.build(getActivity()), PLACE_PICKER_REQUEST);
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates one contact row and configures it for the add-button id passed in. It then appends
     * the row to the container and to mContactHolders and returns the holder, so initViews can
     * fill it.
     */
    private ContactHolder addContactView(int contactActionViewId) {
        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.fragment_gadget_information_contact, llContactsContainer, false);
        final ContactHolder contactHolder = new ContactHolder(view);

        // Both fields must be non-empty; email and link rows also get a format validator below.
        MaterialEditTextMassValidator.EmptyValidator emptyValidator =
                new MaterialEditTextMassValidator.EmptyValidator(getString(R.string.formvalidations_empty));
        contactHolder.etTitle.addValidator(emptyValidator);
        contactHolder.etValue.addValidator(emptyValidator);

        // An id that matches none of the three cases leaves the type null and adds no icon,
        // because a zero resource id skips the drawable.
        int imageResId = 0;
        switch (contactActionViewId){
            case R.id.tvAddEmail:
                contactHolder.type = "email";
                contactHolder.etValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                MaterialEditTextMassValidator.EmailValidator emailValidator =
                        new MaterialEditTextMassValidator.EmailValidator(getString(R.string.formvalidations_not_email));
                contactHolder.etValue.addValidator(emailValidator);

                imageResId = R.drawable.ic_email_dark;
                break;
            case R.id.tvAddPhone:
                contactHolder.type = "phone";
                contactHolder.etValue.setInputType(InputType.TYPE_CLASS_PHONE);

                imageResId = R.drawable.ic_phone_dark;
                break;
            case R.id.tvAddLink:
                contactHolder.type = "link";
                contactHolder.etValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                MaterialEditTextMassValidator.LinkValidator linkValidator =
                        new MaterialEditTextMassValidator.LinkValidator(getString(R.string.formvalidations_not_link));
                contactHolder.etValue.addValidator(linkValidator);

                imageResId = R.drawable.ic_link_dark;
                break;
        }
        if (imageResId > 0) {
            contactHolder.etValue.setCompoundDrawablesWithIntrinsicBounds(imageResId, 0, 0, 0);
        }

        llContactsContainer.addView(view);
        mContactHolders.add(contactHolder);

        // In edit mode a removed row stays in mContactHolders with a flag, so saveItem can send
        // its server id in remove_contacts. In create mode nothing has been stored yet, so the row
        // is dropped from the list.
        view.findViewById(R.id.ivRemove).setOnClickListener(v -> {
            llContactsContainer.removeView(contactHolder.view);
            if (mIsEdit) {
                contactHolder.isMarkedForDestroy = true;
            } else {
                mContactHolders.remove(contactHolder);
            }
        });

        return contactHolder;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.information_create_item_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_save) {
            saveItem();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveItem() {
        // An empty title returns at once, before any contact row is checked.
        String title = etTitle.getText().toString();

        if (title.isEmpty()) {
            tilTitle.setError(getString(R.string.formvalidations_empty));
            return;
        } else {
            tilTitle.setErrorEnabled(false);
        }

        // Every visible row is validated even after one fails, so all their errors show at once.
        boolean hasErrors = false;
        if (mContactHolders != null) {
            for (ContactHolder contactHolder : mContactHolders) {
                // removed contacts are no longer shown, so they are not validated
                if (!contactHolder.isMarkedForDestroy && !contactHolder.validate()) {
                    hasErrors = true;
                }
            }
        }
        if (hasErrors) {
            Toaster.showError(getActivity(), R.string.please_fix_errors_and_try_again);
            return;
        }

        // jo is the request body. The item fields go under widget_information_data, while
        // remove_contacts sits at the top level beside it.
        JsonObject jo = new JsonObject();
        JsonObject jsonObject = new JsonObject();
        jo.add("widget_information_data", jsonObject);
        jsonObject.addProperty("title", title);
        if (!TextUtils.isEmpty(mTags)) {
            jsonObject.addProperty("tag_list", mTags);
        }
        // Address and coordinates are always added; when they are null, Gson stores JSON null.
        jsonObject.addProperty("address", mAddress);
        jsonObject.addProperty("latitude", mLatitude);
        jsonObject.addProperty("longitude", mLongitude);
        String description = etDescription.getText().toString();
        if (!TextUtils.isEmpty(description)) {
            jsonObject.addProperty("description", description);
        }

        if (mContactHolders != null && !mContactHolders.isEmpty()) {
            JsonArray jsonArray = new JsonArray();
            List<Long> idsToRemove = new ArrayList<>();
            // Example in edit mode: rows A (id 5, removed), B (id 0, kept) and C (id 0, removed).
            // This gives contacts_attributes with only B, sent without an id, and remove_contacts
            // [5]. C was never stored, so it is simply dropped.
            for (int i = 0; i < mContactHolders.size(); i++) {
                ContactHolder contactHolder = mContactHolders.get(i);
                if (contactHolder.isMarkedForDestroy) {
                    if (contactHolder.id > 0) {
                        idsToRemove.add(contactHolder.id);
                    }
                    continue;
                }
                String contactTitle = contactHolder.etTitle.getText().toString();
                String contactValue = contactHolder.etValue.getText().toString();

                JsonObject joContact = new JsonObject();
                // Rows with a positive id update an existing contact; rows with id 0 are sent as
                // new.
                if (contactHolder.id > 0) {
                    joContact.addProperty("id", contactHolder.id);
                }
                joContact.addProperty("item_type", contactHolder.type);
                joContact.addProperty("label", contactTitle);
                joContact.addProperty("value", contactValue);
                joContact.addProperty("as_typed", true);

                jsonArray.add(joContact);
            }
            // contacts_attributes is left out when every row was removed.
            if (jsonArray.size() != 0) {
                jsonObject.add("contacts_attributes", jsonArray);
            }

            if (!idsToRemove.isEmpty()) {
                JsonArray jsonRemoveArray = new JsonArray();
                for (Long id : idsToRemove) {
                    jsonRemoveArray.add(new JsonPrimitive(id));
                }
                jo.add("remove_contacts", jsonRemoveArray);
            }
        }


        // Progress is stopped in each of the three callbacks: success, failure and no network.
        startProgress();
        InfoCreateUpdateItemRequest request;
        if (mIsEdit) {
            request = new InfoCreateUpdateItemRequest(getActivity(), mGadgetId, jo,
                    mPicturePath, mItemId);
        } else {
            // category_id is sent only when creating; the edit request gets mItemId as an extra
            // argument instead.
            jsonObject.addProperty("category_id", mCategoryId);
            request = new InfoCreateUpdateItemRequest(getActivity(), mGadgetId, jo, mPicturePath);
        }
        getSpiceManager().execute(request, new AppSpiceManager.ErrorRequestListener<RealmInformationItem>() {
            @Override public void onRequestFailure(int errorCode, ErrorResponse errorResponse) {
                // A failure without an error body shows no toast and only stops the progress.
                if (errorResponse != null && errorResponse.error != null) {
                    Toaster.showError(getActivity(), errorResponse.error.message);
                }
                stopProgress(false);
            }

            @Override
            public void onRequestSuccess(RealmInformationItem item) {
                stopProgress(false);
                // On success the form closes by going back to the previous screen.
                getActivity().onBackPressed();
            }

            @Override
            public void onNoNetwork() {
                stopProgress(false);
            }
        });
    }


    /**
     * Widgets and state of one contact row. An id of 0 means the contact is not stored yet;
     * isMarkedForDestroy is set only in edit mode, when the row is removed.
     */
    private class ContactHolder {
        View view;
        MaterialEditText etTitle;
        MaterialEditText etValue;
        String type;
        long id;
        boolean isMarkedForDestroy;

        ContactHolder(View view) {
            this.view = view;
            etTitle = (MaterialEditText) view.findViewById(R.id.etTitle);
            etValue = (MaterialEditText) view.findViewById(R.id.etValue);
        }

        /**
         * && short-circuits, so when the title fails, the value field is not validated in this
         * pass and its error stays hidden until the title passes.
         */
        boolean validate() {
            return etTitle.validate() && etValue.validate();
        }
    }
}
