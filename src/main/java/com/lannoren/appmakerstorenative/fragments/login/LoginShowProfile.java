/*
 * Shows the stored user's profile read-only, with buttons to edit it or change the password. The
 * end-user field keys in RealmAppStatus decide which standard fields appear. For each key, the
 * matching row is filled and made visible only when the user has a value for it. Custom fields are
 * built separately, keeping one inflated row for each field with a non-empty value. Both passes
 * run once in onCreateView, so the screen reflects stored data as of view creation.
 */
package com.lannoren.appmakerstorenative.fragments.login;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.network.RealmUserDeserializer;
import com.lannoren.appmakerstorenative.data.realm.EndUserCustomField;
import com.lannoren.appmakerstorenative.data.realm.EndUserField;
import com.lannoren.appmakerstorenative.data.realm.Photo;
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
import com.lannoren.appmakerstorenative.utils.Glider;

import java.util.Date;
import java.util.List;

public class LoginShowProfile extends BaseAppFragment {
    /**
     * Serves as the back-stack name for the edit screen and as the fragment tag for the
     * change-password dialog.
     */
    public static final String LOGIN = "login";

    /**
     * Kept so that rows without a cached field can be looked up later by
     * setNotEmptyViewFromCursor.
     */
    private View rootView;

    private TextView textViewLogin;
    private TextView textViewEmail;
    private TextView textViewFirstName;
    private TextView textViewLastName;
    private TextView textViewPhone;
    private TextView textViewCountry;
    private TextView textViewGender;

    private LinearLayout linearLayoutCountry;
    private LinearLayout linearLayoutFirstName;
    private LinearLayout linearLayoutLastName;
    private LinearLayout linearLayoutLogin;
    private LinearLayout linearLayoutPhone;
    private LinearLayout linearLayoutEmail;
    /**
     * Holds the inflated custom-field rows; it is hidden when there is no user or no custom
     * fields.
     */
    private LinearLayout linearLayoutCustomFields;

    public static LoginShowProfile newInstance() {
        return new LoginShowProfile();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_login_show_profile,
                container, false);

        textViewLogin = (TextView) rootView.findViewById(R.id.text_view_login);
        textViewEmail = (TextView) rootView.findViewById(R.id.text_view_email);
        textViewFirstName = (TextView) rootView.findViewById(R.id.text_view_first_name);
        textViewLastName = (TextView) rootView.findViewById(R.id.text_view_last_name);
        textViewPhone = (TextView) rootView.findViewById(R.id.text_view_phone);
        textViewCountry = (TextView) rootView.findViewById(R.id.text_view_country);
        textViewGender = (TextView) rootView.findViewById(R.id.text_view_gender);

        linearLayoutCountry = (LinearLayout) rootView.findViewById(R.id.linear_layout_country);
        linearLayoutFirstName = (LinearLayout) rootView.findViewById(R.id.linear_layout_first_name);
        linearLayoutLastName = (LinearLayout) rootView.findViewById(R.id.linear_layout_last_name);
        linearLayoutLogin = (LinearLayout) rootView.findViewById(R.id.linear_layout_login);
        linearLayoutPhone = (LinearLayout) rootView.findViewById(R.id.linear_layout_phone);
        linearLayoutEmail = (LinearLayout) rootView.findViewById(R.id.linear_layout_email);
        linearLayoutCustomFields = (LinearLayout) rootView.findViewById(R.id.linear_layout_custom_fields);

        Button buttonEditProfile = (Button) rootView.findViewById(R.id.button_edit);
        Button buttonChangePassword = (Button) rootView.findViewById(R.id.button_change);

        buttonEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Created by class name through Fragment.instantiate, so it receives no arguments.
                // It replaces the shared container, and Back returns to this profile.
                Fragment editProfileFragment = Fragment.instantiate(getActivity(),
                        LoginEditProfile.class.getCanonicalName());
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container, editProfileFragment);
                fragmentTransaction.addToBackStack(LOGIN);
                fragmentTransaction.commit();
            }
        });

        buttonChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shown as a dialog over this screen instead of replacing it, registered in the
                // fragment manager under the LOGIN tag.
                DialogFragment changePasswordDialogFragment = (DialogFragment)
                        DialogFragment.instantiate(getActivity(),
                                LoginChangePassword.class.getCanonicalName());
                changePasswordDialogFragment.show(getFragmentManager(), LOGIN);
            }
        });

        // Both read the stored user once, so later changes appear only when the view is created
        // again.
        setViewsFromCursor();
        initCustomFields();

        return rootView;
    }

    private void initCustomFields() {
        RealmUser realmUser = RealmUser.getUser();
        if (realmUser == null || realmUser.getCustomFields().isEmpty()) {
            linearLayoutCustomFields.setVisibility(View.GONE);
            return;
        }

        linearLayoutCustomFields.setVisibility(View.VISIBLE);
        // Clears rows from an earlier pass before new ones are added.
        linearLayoutCustomFields.removeAllViews();

        for (EndUserCustomField customField : realmUser.getCustomFields()) {
            // Inflated with a null parent and attached below only if its value is non-empty, so
            // rows for empty fields are discarded.
            LinearLayout linearLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_login_show_profile_custom_field, null);

            //set title
            String fieldTitle = customField.getTitle();
            if (fieldTitle != null) {
                TextView textViewCustomFieldTitle = (TextView) linearLayout.findViewById(R.id.text_view_custom_field_title);
                // A colon is appended, so a title "Size" shows as "Size:".
                textViewCustomFieldTitle.setText(fieldTitle + ":");
            }

            String fieldValue = customField.getValue();
            if (fieldValue != null) {
                TextView textViewCustomFieldValue = (TextView) linearLayout.findViewById(R.id.text_view_custom_field);
                textViewCustomFieldValue.setText(fieldValue);
            }

            // show only fields that have a value
            if (!TextUtils.isEmpty(fieldValue)) {
                linearLayoutCustomFields.addView(linearLayout);
            }
        }
    }

    private void setViewsFromCursor() {
        RealmUser realmUser = RealmUser.getUser();
        // The configured field list decides which rows this pass touches; rows for keys missing
        // from the list keep their layout state.
        List<EndUserField> endUserFields = RealmAppStatus.getInstance().getEndUserFields();
        // With no user or no field list, every row keeps its layout state.
        if (realmUser == null || endUserFields == null) {
            return;
        }
        for (EndUserField endUserField : endUserFields) {
            String key = endUserField.getKey();
            setNotEmptyViewFromCursor(realmUser, key);
        }
    }

    /**
     * key must not be null, since a switch on a null String throws NullPointerException. Unknown
     * keys match no case and change nothing. Rows used by only one key are looked up from rootView
     * here instead of being cached in fields.
     */
    private void setNotEmptyViewFromCursor(RealmUser realmUser, String key) {
        switch (key) {
            case "login":
                setNotEmptyText(linearLayoutLogin, textViewLogin, realmUser.getLogin());
                break;
            case "email":
                setNotEmptyText(linearLayoutEmail, textViewEmail, realmUser.getEmail());
                break;
            case "avatar":
                Photo avatarPhoto = realmUser.getAvatar();
                final LinearLayout avatarBlock = (LinearLayout) rootView.findViewById(R.id.show_profile_avatar_block);
                // A null avatar leaves the block as laid out; otherwise the block is shown and the
                // image at getOriginal() is loaded into it.
                if (avatarPhoto != null) {
                    avatarBlock.setVisibility(View.VISIBLE);
                    final ImageView avatar = (ImageView) rootView.findViewById(R.id.show_profile_avatar_image);
                    Glider.show(getActivity(), avatarPhoto.getOriginal(), avatar);
                }
                break;
            case "birthdate":
                // A value of 0 means no birthdate. Any other value is taken as milliseconds since
                // the epoch and formatted with RealmUserDeserializer.DATE_FORMAT.
                final long birth = realmUser.getBirth();
                final LinearLayout birthdate = (LinearLayout) rootView.findViewById(R.id.linear_layout_birthdate);
                final TextView viewBirth = (TextView) rootView.findViewById(R.id.text_view_birthdate);
                if (birth != 0) {
                    birthdate.setVisibility(View.VISIBLE);
                    viewBirth.setText(RealmUserDeserializer.DATE_FORMAT.format(new Date(birth)));
                }
                break;
            case "zip":
                final LinearLayout zip = (LinearLayout) rootView.findViewById(R.id.linear_layout_zip);
                final TextView viewZip = (TextView) rootView.findViewById(R.id.text_view_zip);
                setNotEmptyText(zip, viewZip, realmUser.getZip());
                break;
            case "city":
                final LinearLayout city = (LinearLayout) rootView.findViewById(R.id.linear_layout_city);
                final TextView viewCity = (TextView) rootView.findViewById(R.id.text_view_city);
                setNotEmptyText(city, viewCity, realmUser.getCity());
                break;
            case "country_id":
                // The row shows the country name, not the id the key refers to.
                setNotEmptyText(linearLayoutCountry, textViewCountry, realmUser.getCountryName());
                break;
            case "address":
                final LinearLayout address = (LinearLayout) rootView.findViewById(R.id.linear_layout_address);
                final TextView viewAddress = (TextView) rootView.findViewById(R.id.text_view_address);
                setNotEmptyText(address, viewAddress, realmUser.getAddress());
                break;
            case "gender":
                // isFemale() returns a nullable Boolean, and null leaves the row alone. Otherwise
                // true shows the female string and false the male one.
                if (realmUser.isFemale() != null) {
                    boolean isFemale = realmUser.isFemale();
                    textViewGender.setText(isFemale ? R.string.female : R.string.male);
                    rootView.findViewById(R.id.linear_layout_gender).setVisibility(View.VISIBLE);
                }
                break;
            case "name":
                // The single "name" key drives two rows, each shown on its own, so a user with
                // only a first name shows just that row.
                setNotEmptyText(linearLayoutFirstName, textViewFirstName, realmUser.getFirstName());
                setNotEmptyText(linearLayoutLastName, textViewLastName, realmUser.getLastName());
                break;
            case "contact_email":
                final LinearLayout contactEmail = (LinearLayout) rootView.findViewById(R.id.linear_layout_contact_email);
                final TextView viewContactEmail = (TextView) rootView.findViewById(R.id.text_view_contact_email);
                setNotEmptyText(contactEmail, viewContactEmail, realmUser.getContactEmail());
                break;
            case "phone":
                setNotEmptyText(linearLayoutPhone, textViewPhone, realmUser.getPhone());
                break;
        }
    }

    /**
     * Null or empty text leaves the row and its text untouched.
     */
    private void setNotEmptyText(View row, TextView textView, String text) {
        if (!TextUtils.isEmpty(text)) {
            row.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }
}
