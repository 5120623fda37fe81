/*
 * Runs a two-stage password reset by phone number. First the phone number is validated, prefixed
 * with the selected dialing code and sent as a forgot-password request. On success the code and
 * password fields appear, and a 60-second countdown blocks resending. From then on the continue
 * button checks that the passwords match and that the code and password pass their validators
 * before sending the reset request. A successful reset finishes the host activity with RESULT_OK,
 * carrying the typed password and the full phone number. The dialing code is taken from the device
 * country's Realm record and can be replaced through a chooser screen.
 */
package com.lannoren.appmakerstorenative.fragments.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.BaseGadgetActivity;
import com.lannoren.appmakerstorenative.GadgetActivity;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.request.ForgotPasswordRequest;
import com.lannoren.appmakerstorenative.data.network.request.ResetPasswordRequest;
import com.lannoren.appmakerstorenative.data.realm.Country;
import com.lannoren.appmakerstorenative.utils.KeyboardUtil;
import com.lannoren.appmakerstorenative.utils.MaterialEditTextMassValidator;
import com.lannoren.appmakerstorenative.utils.Toaster;
import com.rengwuxian.materialedittext.MaterialEditText;

import io.realm.Case;

public class RestorePasswordByPhoneFragment extends BaseAppFragment implements View.OnClickListener {
    public static final int REQUEST_CODE = 51;

    /**
     * Result extra holding the new password exactly as typed, set only after the reset request
     * succeeds.
     */
    public static final String EXTRA_PASSWORD = "extra_password";

    /**
     * Result extra holding the phone with the dialing code prefix, as built by getFullPhone.
     */
    public static final String EXTRA_PHONE = "extra_phone";

    /**
     * Serves both as the input filter's maximum and as the validator's minimum, so a code
     * validates only when it has exactly 4 characters.
     */
    public static final int CODE_LENGTH = 4;

    private Button btnSendCode;

    private LinearLayout llSendAgain;

    private TextView tvPhoneCode;

    private TextView tvCountDown;

    private MaterialEditText etPhone;

    private MaterialEditText etCode;

    private MaterialEditText etPassword;

    private MaterialEditText etConfirmPassword;

    /**
     * Dialing code prefix for the phone number. It stays null until initCountries finds a country
     * or the chooser returns. An empty value from the chooser adds nothing in getFullPhone.
     */
    private String mCurrentPhoneCode;

    private CountDownTimer mTimer;

    /**
     * Decides what the continue button does. It is set only when a code request succeeds and is
     * never cleared, so every later press goes to the reset path.
     */
    private boolean mCodeIsSent;

    /**
     * Marks the arguments with BaseGadgetActivity.NOT_SHOW_MENU_EXTRA; the host activity reads
     * this flag.
     */
    public static RestorePasswordByPhoneFragment newInstance() {
        Bundle arguments = new Bundle();
        arguments.putBoolean(BaseGadgetActivity.NOT_SHOW_MENU_EXTRA, true);
        RestorePasswordByPhoneFragment f = new RestorePasswordByPhoneFragment();
        f.setArguments(arguments);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_forgot_with_phone, container, false);
        tvPhoneCode = (TextView) view.findViewById(R.id.tvPhoneCode);
        tvCountDown = (TextView) view.findViewById(R.id.tvCountDown);

        etPhone = (MaterialEditText) view.findViewById(R.id.etPhone);
        etCode = (MaterialEditText) view.findViewById(R.id.etCode);
        etPassword = (MaterialEditText) view.findViewById(R.id.etPassword);
        etConfirmPassword = (MaterialEditText) view.findViewById(R.id.etConfirmPassword);
        btnSendCode = (Button) view.findViewById(R.id.btnSendCode);
        llSendAgain = (LinearLayout) view.findViewById(R.id.llSendAgain);

        btnSendCode.setOnClickListener(this);
        tvPhoneCode.setOnClickListener(this);
        view.findViewById(R.id.btnContinue).setOnClickListener(this);

        // One validator instance is shared by the phone and password fields. The confirm field
        // gets no validator, so only the equality check in processContinueButton covers it.
        MaterialEditTextMassValidator.EmptyValidator emptyValidator = new MaterialEditTextMassValidator.EmptyValidator(getString(R.string.formvalidations_empty));
        etPhone.addValidator(emptyValidator);
        etPassword.addValidator(emptyValidator);
        etCode.addValidator(new MaterialEditTextMassValidator.LengthValidator(getString(R.string.formvalidations_length_min, CODE_LENGTH), CODE_LENGTH));

        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(CODE_LENGTH);
        etCode.setFilters(filterArray);
        // Runs after tvPhoneCode is bound, because it may write the detected dialing code into
        // that view.
        initCountries();
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnContinue) {
            processContinueButton();
        } else if (id == R.id.btnSendCode) {
            validatePhoneAndRequestCode();
        } else if (id == R.id.tvPhoneCode) {
            showPhoneCodesChooser();
        }
    }

    private void validatePhoneAndRequestCode() {
        if (etPhone.validate()) {
            requestConfirmationCode();
        }
    }

    private void processContinueButton() {
        // Before a code has been sent, the continue button does the same thing as the send-code
        // button.
        if (mCodeIsSent) {
            String password = etPassword.getText().toString();
            String confirmPassword = etConfirmPassword.getText().toString();
            // Equality is checked before the validators. Two empty password fields pass this
            // check, and etPassword's empty validator then rejects them.
            if (!password.equals(confirmPassword)) {
                Toaster.showError(getActivity(), R.string.passwords_do_not_match);
            } else if (etCode.validate() && etPassword.validate()){
                resetPassword();
            }
        } else {
            validatePhoneAndRequestCode();
        }
    }

    private void resetPassword() {
        // Values are captured as finals so the success callback returns exactly what was sent,
        // even if the fields change while the request runs.
        final String password = etPassword.getText().toString();
        final String code = etCode.getText().toString();
        final String phone = getFullPhone();
        // Only success is handled here; failures go to BaseErrorRequestListener.
        getSpiceManager().execute(new ResetPasswordRequest(getActivity(), password, code, phone), new BaseErrorRequestListener<Void>(getActivity()) {
            @Override
            public void onRequestSuccess(Void aVoid) {
                // The keyboard is hidden before the activity finishes, while the fragment's view
                // still exists.
                KeyboardUtil.hide(RestorePasswordByPhoneFragment.this.getView());
                Intent intent = new Intent();
                intent.putExtra(EXTRA_PASSWORD, password);
                intent.putExtra(EXTRA_PHONE, phone);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 12 matches the one passed to startActivityForResult in
        // showPhoneCodesChooser. On RESULT_OK, data is expected to be non-null.
        if (resultCode == Activity.RESULT_OK && requestCode == 12) {
            mCurrentPhoneCode = data.getStringExtra(PhoneCodeChooserFragment.ARG_PHONE_CODE);
            if (!TextUtils.isEmpty(mCurrentPhoneCode)) {
                tvPhoneCode.setText(mCurrentPhoneCode);
            } else {
                // An empty chooser result puts the placeholder label back, and getFullPhone then
                // adds no prefix.
                tvPhoneCode.setText(R.string.code);
            }
        }
    }

    private void showPhoneCodesChooser() {
        Fragment fragment = PhoneCodeChooserFragment.newInstance();
        Intent starter = GadgetActivity.getStartIntent(getActivity(), fragment.getClass().getName(), fragment.getArguments());
        // The chooser fragment runs inside a GadgetActivity created from its class name and
        // arguments, so its result comes back through onActivityResult.
        startActivityForResult(starter, 12);
    }

    private void initCountries() {
        String country = PhoneCodeChooserFragment.getDeviceCountryIso(getActivity());
        if (!TextUtils.isEmpty(country)) {
            // The device ISO code is matched case-insensitively against iso2. If nothing matches,
            // mCurrentPhoneCode stays null and the label is unchanged.
            Country countryObject = getRealm().where(Country.class).equalTo("iso2", country, Case.INSENSITIVE).findFirst();
            if (countryObject != null) {
                mCurrentPhoneCode = countryObject.getPhoneCode();
                if (!TextUtils.isEmpty(mCurrentPhoneCode)) {
                    tvPhoneCode.setText(mCurrentPhoneCode);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getString(R.string.password_reset));
    }

    /**
     * Concatenates the dialing code and the raw input with no separator. For example, "+44" and
     * "123" give "+44123"; a null code gives just "123".
     */
    private String getFullPhone() {
        String fullPhone = "";
        if (mCurrentPhoneCode != null) {
            fullPhone += mCurrentPhoneCode;
        }
        fullPhone += etPhone.getText().toString();
        return fullPhone;
    }

    private void requestConfirmationCode() {
        String login = getFullPhone();
        // Sends a ForgotPasswordRequest with the full phone number; only success is handled here.
        getSpiceManager().execute(new ForgotPasswordRequest(getActivity(), 1, login), new BaseErrorRequestListener<Void>(getActivity()) {
            @Override
            public void onRequestSuccess(Void aVoid) {
                processSuccessCodeRetrieval();
            }
        });
    }

    /**
     * Reveals the reset fields and starts the countdown. Another code request can then come only
     * from btnSendCode after onFinish re-enables it, because continue no longer requests codes, so
     * timers never overlap.
     */
    private void processSuccessCodeRetrieval() {
        mCodeIsSent = true;
        llSendAgain.setVisibility(View.VISIBLE);

        etCode.setVisibility(View.VISIBLE);
        etPassword.setVisibility(View.VISIBLE);
        etConfirmPassword.setVisibility(View.VISIBLE);

        runTimer();
    }

    private void runTimer() {
        btnSendCode.setEnabled(false);
        tvCountDown.setVisibility(View.VISIBLE);

        int timeout = 60;
        // Shows 60 right away so the text is present before the first tick arrives.
        setCountDownText(timeout);
        mTimer = new CountDownTimer(timeout * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division rounds down, so 59,980 ms remaining shows as 59.
                setCountDownText((int)(millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                // The timer can finish after the fragment is detached; the guard skips view
                // updates in that case.
                if (isAdded()) {
                    btnSendCode.setEnabled(true);
                    tvCountDown.setVisibility(View.GONE);
                }
            }
        };
        mTimer.start();
    }

    private void setCountDownText(int timeout) {
        // getString needs an attached fragment, so ticks that arrive after detaching are ignored.
        if (isAdded()) {
            String timeoutString = getString(R.string.it_takes_some_time_to_deliver_a_message, timeout);
            tvCountDown.setText(timeoutString);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTimer != null) {
            // Cancels pending ticks so the timer does not outlive the fragment.
            mTimer.cancel();
        }
    }
}
