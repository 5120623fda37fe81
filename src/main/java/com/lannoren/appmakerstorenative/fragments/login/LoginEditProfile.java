/*
 * Shows the signed-in user's stored profile for editing and sends the edited values back as an
 * update request. It can also link or unlink a Facebook account. The app status's end-user field
 * list decides which inputs are made visible and which get validators, and validateAndPost reads
 * the same list to decide which values go into the request. initFields fills the views from the
 * locally stored user. Two requests started in onCreateView then refresh the country spinner and
 * the Facebook button. Shared state connects the callbacks: mImageUri from the image chooser,
 * mSortedMapCustomFields built by initCustomFields, and mIsFacebookLinked from the profile and
 * link responses.
 */
package com.lannoren.appmakerstorenative.fragments.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.adapters.LoginCountriesSpinnerAdapter;
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.data.entity.login.LoginUser;
import com.lannoren.appmakerstorenative.data.entity.login.SignUpModel;
import com.lannoren.appmakerstorenative.data.entity.login.SocialModel;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.request.CountriesListRequest;
import com.lannoren.appmakerstorenative.data.network.request.EndUserAuthLinkRequest;
import com.lannoren.appmakerstorenative.data.network.request.LoginShowProfileRequest;
import com.lannoren.appmakerstorenative.data.network.request.UpdateUserRequest;
import com.lannoren.appmakerstorenative.data.realm.Country;
import com.lannoren.appmakerstorenative.data.realm.EndUserCustomField;
import com.lannoren.appmakerstorenative.data.realm.EndUserField;
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
import com.lannoren.appmakerstorenative.managers.FacebookManager;
import com.lannoren.appmakerstorenative.utils.BitmapUtils;
import com.lannoren.appmakerstorenative.utils.CheckInternetConnection;
import com.lannoren.appmakerstorenative.utils.ChooseImageHelper;
import com.lannoren.appmakerstorenative.utils.CustomDatePicker;
import com.lannoren.appmakerstorenative.utils.Glider;
import com.lannoren.appmakerstorenative.utils.KeyboardUtil;
import com.lannoren.appmakerstorenative.utils.MaterialEditTextMassValidator;
import com.lannoren.appmakerstorenative.utils.MaterialEditTextMassValidator.EmailValidator;
import com.lannoren.appmakerstorenative.utils.MaterialEditTextMassValidator.EmptyValidator;
import com.lannoren.appmakerstorenative.utils.TagLog;
import com.lannoren.appmakerstorenative.utils.Toaster;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Fragment for editing the profile of the logged-in user.
 */
public class LoginEditProfile extends BaseAppFragment implements View.OnClickListener {

    /**
     * Inputs bound in onCreateView; prepareValidationFormAndValidate makes each one visible only
     * when its key appears in the configured end-user fields.
     */
    private MaterialEditText etLogin;
    private MaterialEditText etEmail;
    private MaterialEditText etFirstName;
    private MaterialEditText etLastName;
    private MaterialEditText etPhone;
    private MaterialEditText etCity;
    private MaterialEditText etZip;
    private MaterialEditText etAddress;
    private MaterialEditText etContactEmail;
    private Spinner spinnerCountry;
    private ImageView ivAvatar;
    private RadioGroup rgGender;
    private Button btnFacebook;
    private LinearLayout llCustomFields;
    private Button btnAvatar;
    private LinearLayout llCountry;
    private LinearLayout llPhoto;
    private LinearLayout llBirthdate;
    private LinearLayout llGender;
    private CustomDatePicker datePickerBirthdate;

    private ProgressDialog progressDialog;
    /**
     * Custom-field id mapped to its input, so validateAndPost iterates in ascending id order; null
     * until initCustomFields finds configured custom fields.
     */
    private TreeMap<Long, EditText> mSortedMapCustomFields;
    /**
     * Every Country row from Realm, in the order the adapter shows it; replaced on each
     * initCountries call.
     */
    private List<Country> mCountriesList;
    /**
     * Validators for the fixed profile inputs, created in prepareValidationFormAndValidate with
     * only the obligatory fields registered.
     */
    private MaterialEditTextMassValidator mValidator;
    private ChooseImageHelper mChooseImageHelper;
    /**
     * Local path of the image picked in onActivityResult; stays null until a pick succeeds, and
     * only a non-null path is encoded and sent as the avatar.
     */
    private String mImageUri;
    /**
     * Country id of the stored user, copied in initFields before initCountries uses it to
     * preselect the spinner.
     */
    private long mUserCountry;
    /**
     * Null when no custom fields are configured; validateAndPost treats null as valid.
     */
    private MaterialEditTextMassValidator mCustomFieldsValidator;
    /**
     * Linked social accounts from the profile response, searched by isSocialModelLinked.
     */
    private List<SocialModel> mSocialModels;
    private FacebookManager mFacebookManager;
    /**
     * Chooses the branch in connectFacebook; set from the profile response and flipped by the link
     * and unlink success callbacks.
     */
    private boolean mIsFacebookLinked;

    public static LoginEditProfile newInstance() {
        return new LoginEditProfile();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here rather than in onCreateView so it already exists when onActivityResult
        // forwards Facebook results and when the button is clicked.
        mFacebookManager = new FacebookManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_edit_profile, container, false);

        etLogin = view.findViewById(R.id.edit_text_login);
        etEmail = view.findViewById(R.id.edit_text_email);
        etFirstName = view.findViewById(R.id.edit_text_first_name);
        etLastName = view.findViewById(R.id.edit_text_last_name);
        btnAvatar = view.findViewById(R.id.button_edit_text_add_avatar);
        ivAvatar = view.findViewById(R.id.edit_profile_avatar_image);
        etPhone = view.findViewById(R.id.edit_text_phone);
        spinnerCountry = view.findViewById(R.id.spinner_country);
        etCity = view.findViewById(R.id.edit_text_city);
        etZip = view.findViewById(R.id.edit_text_zip_code);
        etAddress = view.findViewById(R.id.edit_text_address);
        rgGender = view.findViewById(R.id.radio_group_gender);
        etContactEmail = view.findViewById(R.id.edit_text_contact_email);
        llCustomFields = view.findViewById(R.id.linear_layout_custom_fields);
        datePickerBirthdate = view.findViewById(R.id.date_picker_birthdate);
        llCountry = view.findViewById(R.id.linear_layout_country);
        llPhoto = view.findViewById(R.id.linear_layout_photo);
        llBirthdate = view.findViewById(R.id.linear_layout_birthdate);
        llGender = view.findViewById(R.id.linear_layout_gender);
        btnFacebook = view.findViewById(R.id.btnFacebook);
        Button btnCancel = view.findViewById(R.id.button_cancel);
        Button btnSubmit = view.findViewById(R.id.button_submit);

        // Asynchronous; mCountriesRequestListener refills the spinner when it succeeds, while
        // initFields below fills it from whatever Realm already holds.
        getSpiceManager().execute(new CountriesListRequest(getActivity()), mCountriesRequestListener);

        // Also asynchronous; only the Facebook button depends on this response, because the text
        // fields come from the locally stored user.
        getSpiceManager().execute(new LoginShowProfileRequest(getActivity()), mLoginUserRequestListener);

        btnCancel.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        btnAvatar.setOnClickListener(this);
        btnFacebook.setOnClickListener(this);

        // Caps the birth date picker at the current moment, so future dates cannot be chosen.
        datePickerBirthdate.setMaxDate(new Date().getTime());

        mChooseImageHelper = new ChooseImageHelper(this);

        // Runs last because it writes into every view bound above and needs mChooseImageHelper's
        // sibling state ready.
        initFields();

        return view;
    }

    /**
     * Copies the stored user into the inputs, then builds countries, validators and custom fields;
     * with no stored user it returns early and none of those are built.
     */
    private void initFields() {
        RealmUser user = RealmUser.getUser();
        if (user == null) {
            return;
        }

        mUserCountry = user.getCountryId();

        etLogin.setText(user.getLogin());
        etEmail.setText(user.getEmail());
        etFirstName.setText(user.getFirstName());
        etLastName.setText(user.getLastName());
        etPhone.setText(user.getPhone());
        etCity.setText(user.getCity());
        etZip.setText(user.getZip());
        etAddress.setText(user.getAddress());
        etContactEmail.setText(user.getContactEmail());

        // An existing avatar switches the button to its change title and loads the original-size
        // image into the preview.
        if (user.getAvatar() != null) {
            setButtonAvatarName(false);
            Glider.show(getActivity(), user.getAvatar().getOriginal(), ivAvatar);
        }

        // isFemale is a nullable Boolean; null leaves both gender buttons unchecked.
        if (user.isFemale() != null) {
            rgGender.check(user.isFemale() ? R.id.radio_button_female : R.id.radio_button_male);
        }
        // Birth is stored as milliseconds; zero or less counts as unset and leaves the picker at
        // its default date.
        if (user.getBirth() > 0) {
            try {
                long birthDate = user.getBirth();
                //Convert millisec to date
                Calendar calendar = Calendar.getInstance(Locale.getDefault());
                // Splits the instant into year, month and day in the default time zone, for
                // example midnight at the start of a day maps to that day.
                calendar.setTimeInMillis(birthDate);
                datePickerBirthdate.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
            } catch (NumberFormatException ignore) {

            }
        }
        // Order matters: initCountries needs mUserCountry set above, and the country check in
        // prepareValidationFormAndValidate reads the spinner selection that initCountries makes.
        initCountries();

        prepareValidationFormAndValidate();

        initCustomFields();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so the image helper can continue a pick that was waiting for a permission.
        mChooseImageHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Appends " (obligatory)" once to both hint and floating label. For example, "Phone" becomes
     * "Phone (obligatory)", and a second call sees the suffix and does nothing. A null hint is
     * left as is.
     */
    private void setObligatoryHint(final MaterialEditText field) {
        String obligatory = " (" + getString(R.string.obligatory) + ")";
        CharSequence hint = field.getHint();
        if (hint != null && !hint.toString().contains(obligatory)) {
            field.setHint(hint + obligatory);
            field.setFloatingLabelText(hint + obligatory);
        }
    }

    /**
     * Walks the configured end-user fields in order, showing the matching input and, for
     * obligatory ones, adding a hint suffix and validators. Keys not handled here are ignored.
     * Avatar, birthdate and gender are shown but never validated.
     */
    private void prepareValidationFormAndValidate() {
        mValidator = new MaterialEditTextMassValidator();
        final EmptyValidator emptyValidator = new EmptyValidator(getString(R.string.formvalidations_empty));
        final EmailValidator emailValidator = new EmailValidator(getString(R.string.formvalidations_not_email));

        final List<EndUserField> fields = RealmAppStatus.getInstance().getEndUserFields();
        if (fields != null) {
            for (EndUserField field : fields) {
                String fieldKey = field.getKey();
                boolean isObligatory = field.isObligatory();
                switch (fieldKey) {
                    case "avatar":
                        // Only the photo row is shown; an obligatory avatar is not enforced.
                        llPhoto.setVisibility(View.VISIBLE);
                        break;
                    case "phone":
                        etPhone.setVisibility(View.VISIBLE);
                        if (isObligatory) {
                            setObligatoryHint(etPhone);
                            mValidator.add(etPhone, emptyValidator);
                        }
                        break;
                    // One "name" key controls both the first and last name inputs.
                    case "name":
                        etFirstName.setVisibility(View.VISIBLE);
                        etLastName.setVisibility(View.VISIBLE);
                        if (isObligatory) {
                            setObligatoryHint(etFirstName);
                            setObligatoryHint(etLastName);
                            mValidator.add(etFirstName, emptyValidator);
                            mValidator.add(etLastName, emptyValidator);
                        }
                        break;
                    case "birthdate":
                        llBirthdate.setVisibility(View.VISIBLE);
                        break;
                    case "country_id":
                        llCountry.setVisibility(View.VISIBLE);
                        // The country gets no validator. When it is obligatory and the spinner has
                        // no selection, such as with an empty country list, only an error text is
                        // set on the displayed view, if one exists.
                        if (isObligatory && spinnerCountry.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {
                            final TextView selectedView = ((TextView) spinnerCountry.getSelectedView());
                            if (selectedView != null) {
                                selectedView.setError("Nothing selected");
                            }
                        }
                        break;
                    case "gender":
                        llGender.setVisibility(View.VISIBLE);
                        break;
                    case "city":
                        etCity.setVisibility(View.VISIBLE);
                        if (isObligatory) {
                            setObligatoryHint(etCity);
                            mValidator.add(etCity, emptyValidator);
                        }
                        break;
                    case "zip":
                        etZip.setVisibility(View.VISIBLE);
                        if (isObligatory) {
                            setObligatoryHint(etZip);
                            mValidator.add(etZip, emptyValidator);
                        }
                        break;
                    case "address":
                        etAddress.setVisibility(View.VISIBLE);
                        if (isObligatory) {
                            setObligatoryHint(etAddress);
                            mValidator.add(etAddress, emptyValidator);
                        }
                        break;
                    case "contact_email":
                        etContactEmail.setVisibility(View.VISIBLE);
                        if (isObligatory) {
                            setObligatoryHint(etContactEmail);
                            // An obligatory contact email gets only the format check, while the
                            // account email below gets both the empty and format checks.
                            mValidator.add(etContactEmail, emailValidator);
                        }
                        break;
                    case "email":
                        etEmail.setVisibility(View.VISIBLE);
                        if (isObligatory) {
                            mValidator.add(etEmail, emptyValidator);
                            mValidator.add(etEmail, emailValidator);
                            setObligatoryHint(etEmail);
                        }
                        break;
                    case "login":
                        etLogin.setVisibility(View.VISIBLE);
                        if (isObligatory) {
                            setObligatoryHint(etLogin);
                            mValidator.add(etLogin, emptyValidator);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Loads every stored country into a new adapter and selects the first one whose id equals
     * mUserCountry. For ids [3, 7, 9] and mUserCountry 7, position 1 is selected. With no match,
     * the adapter's default selection remains.
     */
    private void initCountries() {
        mCountriesList = getRealm().where(Country.class).findAll();
        spinnerCountry.setAdapter(new LoginCountriesSpinnerAdapter(getActivity(), mCountriesList));
        for (int i = 0; i < mCountriesList.size(); i++) {
            if (mCountriesList.get(i).getId() == mUserCountry) {
                spinnerCountry.setSelection(i);
                break;
            }
        }
    }

    /**
     * Builds one input per configured custom field, prefilled from the stored user's value with
     * the same id. It hides the container and returns when the status or its custom fields are
     * null or empty.
     */
    private void initCustomFields() {
        RealmUser user = RealmUser.getUser();
        final RealmAppStatus status = RealmAppStatus.getInstance();
        if (status == null || status.getCustomFields() == null || status.getCustomFields().isEmpty()) {
            llCustomFields.setVisibility(View.GONE);
            return;
        }
        llCustomFields.setVisibility(View.VISIBLE);

        // Clearing the old views and creating a new map and validator means a repeated call
        // rebuilds the section instead of duplicating it.
        llCustomFields.removeAllViews();
        mSortedMapCustomFields = new TreeMap<>();

        mCustomFieldsValidator = new MaterialEditTextMassValidator();
        final EmptyValidator emptyValidator = new EmptyValidator(getString(R.string.formvalidations_empty));

        for (final EndUserCustomField customField : status.getCustomFields()) {
            // Inflated against llCustomFields without attaching, so it gets the container's layout
            // params and is added explicitly by addView below.
            MaterialEditText editText = (MaterialEditText) getActivity().getLayoutInflater().inflate(
                    R.layout.fragment_login_sign_up_edit_custom_field, llCustomFields, false);

            String title = customField.getTitle();
            long id = customField.getId();
            boolean isObligatory = customField.isObligatory();
            if (isObligatory) {
                //add mark that elements are obligatory for fill
                title = title + " (" + getString(R.string.obligatory) + ")";
            }
            editText.setHint(title);
            editText.setFloatingLabelText(title);
            editText.setFloatingLabel(MaterialEditText.FLOATING_LABEL_NORMAL);

            // Stays null when there is no stored user or no saved value for this id, so the input
            // starts empty.
            String value = null;
            if (user != null) {
                for (EndUserCustomField field : user.getCustomFields()) {
                    if (field.getId() == id) {
                        value = field.getValue();
                        break;
                    }
                }
            }
            editText.setText(value);
            // A repeated id replaces the earlier map entry, so only the last input with that id is
            // submitted.
            mSortedMapCustomFields.put(id, editText);

            if (isObligatory) {
                mCustomFieldsValidator.add(editText, emptyValidator);
            }
            llCustomFields.addView(editText);
        }
    }

    /**
     * true selects the add title, false the change title; this code only passes false, after an
     * avatar exists or one has been picked.
     */
    private void setButtonAvatarName(boolean isAdd) {
        btnAvatar.setText(getString(isAdd ? R.string.button_edit_text_add_avatar_title
                : R.string.button_edit_text_change_avatar_title));
    }

    /**
     * Dispatches by the clicked view's id; each button registered in onCreateView has a case.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_cancel:
                // Leaves without sending anything, so unsaved edits are dropped.
                getActivity().onBackPressed();
                break;
            case R.id.button_submit:
                validateAndPost();
                break;
            case R.id.button_edit_text_add_avatar:
                if (mChooseImageHelper != null) {
                    mChooseImageHelper.selectImage();
                }
                break;
            case R.id.btnFacebook:
                connectFacebook();
                break;
        }
    }

    /**
     * Disables the button until a callback re-enables it. When already linked, it sends an unlink
     * request carrying only the provider name. Otherwise it waits for a Facebook access token and
     * sends a link request with that token's user id and token.
     */
    private void connectFacebook() {
        btnFacebook.setEnabled(false);
        if (mIsFacebookLinked) {
            SocialModel model = new SocialModel("facebook", null, null);
            getSpiceManager().execute(new EndUserAuthLinkRequest(getActivity(), model, false),
                    unlinkFacebookRequestListener);
        } else {
            mFacebookManager.startTracking(this, new AccessTokenTracker() {
                @Override
                protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                    // A null token means no session yet, so nothing is sent and tracking
                    // continues.
                    if (currentAccessToken != null) {
                        SocialModel model = new SocialModel("facebook", currentAccessToken.getUserId(),
                                currentAccessToken.getToken());
                        getSpiceManager().execute(new EndUserAuthLinkRequest(getActivity(), model, true),
                                linkFacebookRequestListener);
                        // Stops after the first non-null token, so one login sends exactly one
                        // link request.
                        stopTracking();
                    }
                }
            });
        }
    }

    /**
     * Ignored once the fragment is detached. The Facebook button is shown only when the manager
     * reports an app id. The linked flag is derived from the returned social models, and the
     * button text and enabled state are refreshed. A failure leaves the button as the layout set
     * it.
     */
    private RequestListener<RealmUser> mLoginUserRequestListener = new RequestListener<RealmUser>() {

        @Override
        public void onRequestSuccess(RealmUser result) {
            if (!isAdded()) {
                return;
            }
            if (mFacebookManager.hasActiveAppId()) {
                btnFacebook.setVisibility(View.VISIBLE);
            }
            mSocialModels = result.getSocialModelsList();
            mIsFacebookLinked = isSocialModelLinked("facebook");
            setFacebookBtnText();
        }

        @Override
        public void onRequestFailure(SpiceException ignore) {
        }
    };

    /**
     * The response object is not read; initCountries rereads Realm and reselects the user's
     * country in a new adapter.
     */
    private RequestListener<Country.CountryList> mCountriesRequestListener = new RequestListener<Country.CountryList>() {

        @Override
        public void onRequestSuccess(Country.CountryList result) {
            if (!isAdded()) {
                return;
            }
            initCountries();
        }

        @Override
        public void onRequestFailure(SpiceException ignore) {
        }
    };

    /**
     * Failure re-enables the button with its old text; success marks the account linked, and
     * setFacebookBtnText re-enables it.
     */
    private RequestListener<SocialModel> linkFacebookRequestListener = new RequestListener<SocialModel>() {

        @Override
        public void onRequestFailure(SpiceException ignore) {
            btnFacebook.setEnabled(true);
        }

        @Override
        public void onRequestSuccess(SocialModel result) {
            mIsFacebookLinked = true;
            setFacebookBtnText();
        }
    };

    /**
     * On success the local Facebook session is logged out as well, so the next connect starts a
     * fresh login.
     */
    private RequestListener<SocialModel> unlinkFacebookRequestListener = new RequestListener<SocialModel>() {

        @Override
        public void onRequestFailure(SpiceException ignore) {
            btnFacebook.setEnabled(true);
        }

        @Override
        public void onRequestSuccess(SocialModel result) {
            FacebookManager.logout(getActivity());
            mIsFacebookLinked = false;
            setFacebookBtnText();
        }
    };

    /**
     * Exact, case-sensitive match on provider. For providers ["google", "facebook"], "facebook"
     * returns true. A null list returns false.
     */
    private boolean isSocialModelLinked(String provider) {
        if (mSocialModels != null) {
            for (SocialModel socialModel : mSocialModels) {
                if (socialModel.provider.equals(provider)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Re-enabling here is what ends the disabled state set in connectFacebook on every success
     * path.
     */
    private void setFacebookBtnText() {
        String text = getString(mIsFacebookLinked ?
                R.string.facebook_disconnect_account :
                R.string.facebook_connect_account);
        btnFacebook.setEnabled(true);
        btnFacebook.setText(text);
    }

    /**
     * Both validators run before the results are combined, so errors appear on every invalid input
     * in one pass. Only values for configured field keys are copied into the request; other
     * LoginUser properties stay unset.
     */
    private void validateAndPost() {
        boolean isCustomFieldsValid = mCustomFieldsValidator == null || mCustomFieldsValidator.validate();
        boolean isProfileInfoValid = mValidator.validate();
        if (isProfileInfoValid && isCustomFieldsValid) {
            SignUpModel signUpModel = new SignUpModel();

            final LoginUser user = new LoginUser();
            signUpModel.setEndUser(user);

            final List<EndUserField> fields = RealmAppStatus.getInstance().getEndUserFields();
            if (fields != null) {
                for (EndUserField field : fields) {
                    switch (field.getKey()) {
                        case "avatar":
                            if (mImageUri != null) {
                                // Resized and cropped to 512 by 512, then JPEG at quality 90, then
                                // Base64 with the DEFAULT flags. If the bitmap cannot be produced,
                                // or no new image was picked, no profile image is sent.
                                Bitmap avatarBitmap = BitmapUtils.resizeAndCrop(mImageUri, 512, 512);
                                if (avatarBitmap != null) {
                                    ByteArrayOutputStream bOutStream = new ByteArrayOutputStream();
                                    avatarBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bOutStream);
                                    byte[] bytes = bOutStream.toByteArray();
                                    final String avatarEncode = Base64.encodeToString(bytes, Base64.DEFAULT);
                                    user.setProfileImage(avatarEncode);
                                }
                            }
                            break;
                        case "gender":
                            // Any state other than the female button checked, including nothing
                            // checked, is sent as not female.
                            user.setFemale(rgGender.getCheckedRadioButtonId() == R.id.radio_button_female);
                            break;
                        case "birthdate":
                            // Converted to an instant and formatted as yyyy-MM-dd; the US locale
                            // keeps the digits ASCII on any device locale.
                            final long timeMillis = LoginSignUpFragment.datePickerToDate(datePickerBirthdate);
                            final Date date = new Date(timeMillis);
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                            user.setBirthdate(dateFormat.format(date));
                            break;
                        case "city":
                            user.setCity(etCity.getText().toString());
                            break;
                        case "country_id":
                            // Null when nothing is selected, as with an empty country list.
                            final Country country = (Country) spinnerCountry.getSelectedItem();
                            if (country != null) {
                                user.setCountryId(country.getId());
                            }
                            break;
                        case "zip":
                            user.setZip(etZip.getText().toString());
                            break;
                        case "phone":
                            user.setPhone(etPhone.getText().toString());
                            break;
                        case "address":
                            user.setAddress(etAddress.getText().toString());
                            break;
                        case "email":
                            user.setEmail(etEmail.getText().toString());
                            break;
                        case "login":
                            user.setLogin(etLogin.getText().toString());
                            break;
                        case "name":
                            user.setFirstName(etFirstName.getText().toString());
                            user.setLastName(etLastName.getText().toString());
                            break;
                        case "contact_email":
                            user.setContactEmail(etContactEmail.getText().toString());
                            break;
                    }
                }
            }

            // Every custom input is sent, including empty strings for optional ones left blank,
            // keyed by custom-field id.
            if (mSortedMapCustomFields != null && !mSortedMapCustomFields.isEmpty()) {
                String value;
                Map<Long, String> map = new HashMap<>(mSortedMapCustomFields.size());
                for (Map.Entry<Long, EditText> entry : mSortedMapCustomFields.entrySet()) {
                    value = entry.getValue().getText().toString();
                    map.put(entry.getKey(), value);
                }
                user.setCustomFields(map);
            }

            // The update is queued before the dialog exists; updateUser's callbacks dismiss
            // progressDialog only when it is non-null.
            if (CheckInternetConnection.isConnected(getActivity())) {
                KeyboardUtil.hide(getView());
                updateUser(signUpModel);
            } else {
                // no request was sent, so there is nothing to wait for
                return;
            }

            // Not cancelable by back or outside touch, so the screen stays blocked until
            // updateUser's listener dismisses it; the content view is set after show with a
            // transparent window background.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.progressdialog);
        } else {
            // Shown in addition to the per-field errors that the validators set.
            Toaster.showError(getActivity(), R.string.please_fix_errors_and_try_again);
        }
    }

    /**
     * The Facebook manager sees every result first, then the image helper, which may return a
     * chosen image path.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mFacebookManager.deliverActivityResult(requestCode, resultCode, data);
        if (mChooseImageHelper != null) {
            if (getActivity() != null) {
                // mImageUri, the preview and the button text change only when the helper returns
                // a path, so another result (Facebook, a cancelled pick) keeps the chosen image.
                String imageUri = mChooseImageHelper.onActivityResult(requestCode, data);
                TagLog.d(this, "Chosen image url " + imageUri);
                if (imageUri != null) {
                    mImageUri = imageUri;
                    Glider.show(getActivity(), new File(mImageUri), ivAvatar);
                    setButtonAvatarName(false);
                }
            }
        }
    }

    /**
     * On success, dismisses the dialog, shows a confirmation and goes back. On failure, shows the
     * server error and dismisses the dialog only while the fragment is still added.
     */
    private void updateUser(SignUpModel model) {
        getSpiceManager().execute(new UpdateUserRequest(getActivity(), model),
                new BaseErrorRequestListener<RealmUser>(getActivity()) {

                    @Override
                    public void onRequestSuccess(final RealmUser result) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        Toaster.showShort(getActivity(), LoginEditProfile.this.getString(R.string.profile_updated));
                        getActivity().onBackPressed();
                    }

                    @Override
                    public void onRequestFailure(int statusCode, final ErrorResponse errorResponse) {
                        LoginEditProfile.this.showError(errorResponse);
                        if (isAdded() && progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Uses the server's multi-line message when the response carries an error, otherwise a generic
     * please-fix toast.
     */
    private void showError(ErrorResponse errorResponse) {
        if (errorResponse != null && errorResponse.error != null) {
            errorResponse.showMultilineError(getActivity());
        } else {
            Toaster.showError(getActivity(), getString(R.string.please_fix_errors_and_try_again));
        }
    }

}
