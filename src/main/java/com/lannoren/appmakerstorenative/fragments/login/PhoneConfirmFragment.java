/*
 * Confirms a phone number in two server round trips. The first tap sends the dialling prefix plus
 * the typed number with no code, after which the code field appears and the number is kept in
 * mSentPhone; the next tap sends that kept number with the typed code and, on success, finishes
 * with RESULT_OK. The prefix is preselected from the device's country and can be changed through
 * PhoneCodeChooserFragment, whose answer arrives in onActivityResult.
 */
package com.lannoren.appmakerstorenative.fragments.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.BaseGadgetActivity;
import com.lannoren.appmakerstorenative.GadgetActivity;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.request.PhoneConfirmRequest;
import com.lannoren.appmakerstorenative.data.realm.Country;
import com.lannoren.appmakerstorenative.utils.KeyboardUtil;
import com.lannoren.appmakerstorenative.utils.MaterialEditTextMassValidator;
import com.rengwuxian.materialedittext.MaterialEditText;

import io.realm.Case;

/**
 * Confirms the user's phone with a code the server sends to it. RESULT_OK when confirmed; leaving
 * the screen gives RESULT_CANCELED, which the caller treats as giving up.
 */
public class PhoneConfirmFragment extends BaseAppFragment implements View.OnClickListener {
    /**
     * Request code used by startInActivityForResult; callers match it in their own
     * onActivityResult.
     */
    public static final int REQUEST_CODE = 52;

    private TextView tvPhoneCode;
    private MaterialEditText etPhone;
    private MaterialEditText etCode;
    /**
     * Dialling prefix put before the typed number; null until a country is found or chosen.
     */
    private String mPhoneCode;
    /**
     * Full number the last code was sent to; null until a send succeeds, and while null every
     * Continue tap sends a code instead of confirming.
     */
    private String mSentPhone;

    public static void startInActivityForResult(Fragment fragment) {
        Bundle args = new Bundle();
        args.putBoolean(BaseGadgetActivity.NOT_SHOW_MENU_EXTRA, true);
        fragment.startActivityForResult(GadgetActivity.getStartIntent(fragment.getActivity(),
                PhoneConfirmFragment.class.getName(), args), REQUEST_CODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phone_confirm, container, false);
        tvPhoneCode = (TextView) view.findViewById(R.id.tvPhoneCode);
        etPhone = (MaterialEditText) view.findViewById(R.id.etPhone);
        etCode = (MaterialEditText) view.findViewById(R.id.etCode);
        tvPhoneCode.setOnClickListener(this);
        view.findViewById(R.id.btnSendCode).setOnClickListener(this);
        view.findViewById(R.id.btnContinue).setOnClickListener(this);
        etPhone.addValidator(new MaterialEditTextMassValidator.EmptyValidator(getString(R.string.formvalidations_empty)));
        // The code must be exactly CODE_LENGTH characters: the validator rejects shorter input and
        // the filter below stops longer input.
        etCode.addValidator(new MaterialEditTextMassValidator.LengthValidator(getString(R.string.formvalidations_length_min,
                RestorePasswordByPhoneFragment.CODE_LENGTH), RestorePasswordByPhoneFragment.CODE_LENGTH));
        etCode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(RestorePasswordByPhoneFragment.CODE_LENGTH)});

        // Matched case-insensitively against iso2; no match leaves the prefix unset and the label
        // showing the placeholder text.
        Country country = getRealm().where(Country.class)
                .equalTo("iso2", PhoneCodeChooserFragment.getDeviceCountryIso(getActivity()), Case.INSENSITIVE).findFirst();
        if (country != null) {
            setPhoneCode(country.getPhoneCode());
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.login_phone_confirmation);
    }

    private void setPhoneCode(String phoneCode) {
        mPhoneCode = phoneCode;
        tvPhoneCode.setText(TextUtils.isEmpty(phoneCode) ? getString(R.string.code) : phoneCode);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tvPhoneCode) {
            Fragment fragment = PhoneCodeChooserFragment.newInstance();
            // 12 is the request code that onActivityResult checks for the chooser's answer.
            startActivityForResult(GadgetActivity.getStartIntent(getActivity(), fragment.getClass().getName(), fragment.getArguments()), 12);
        } else if (id == R.id.btnSendCode || mSentPhone == null) {
            if (etPhone.validate()) {
                // A prefix "+49" and a typed "1701234" send "+491701234"; without a prefix only
                // the typed number is sent.
                sendCode((mPhoneCode != null ? mPhoneCode : "") + etPhone.getText().toString(), null);
            }
        } else if (etCode.validate()) {
            // The kept number is used, not the field's current text, so editing the number after
            // the code was sent does not change what gets confirmed.
            sendCode(mSentPhone, etCode.getText().toString());
        }
    }

    /**
     * Without a code the server sends one to the phone; with one it confirms the phone.
     */
    private void sendCode(final String phone, final String code) {
        KeyboardUtil.hide(etPhone);
        getSpiceManager().execute(new PhoneConfirmRequest(getActivity(), phone, code), new BaseErrorRequestListener<Void>(getActivity()) {
            @Override
            public void onRequestSuccess(Void aVoid) {
                // The response may arrive after the fragment was removed; then nothing is changed.
                if (!isAdded()) {
                    return;
                }
                if (code == null) {
                    mSentPhone = phone;
                    etCode.setVisibility(View.VISIBLE);
                } else {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 12 && resultCode == Activity.RESULT_OK && data != null) {
            // A missing extra sets a null prefix, which shows the placeholder text.
            setPhoneCode(data.getStringExtra(PhoneCodeChooserFragment.ARG_PHONE_CODE));
        }
    }
}
