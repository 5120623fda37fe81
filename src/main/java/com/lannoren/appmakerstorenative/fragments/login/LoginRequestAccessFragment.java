/*
 * Runs a dialog for requesting registration with an email address and a captcha. A captcha is
 * fetched when the view is created and again on the refresh button, and the latest one is kept in
 * mCurrentCaptcha. Continue validates the fields, then sends the email, the typed answer and the
 * captcha key. Success closes the dialog with a toast, while failure or no network re-enables
 * Continue so the user can retry.
 */
package com.lannoren.appmakerstorenative.fragments.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.lannoren.appmakerstorenative.BaseDialogFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.Captcha;
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.data.entity.RequestAccessModel;
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager;
import com.lannoren.appmakerstorenative.data.network.request.CaptchaRequest;
import com.lannoren.appmakerstorenative.data.network.request.RequestAccessToAppRequest;
import com.lannoren.appmakerstorenative.utils.Glider;
import com.lannoren.appmakerstorenative.utils.KeyboardUtil;
import com.lannoren.appmakerstorenative.utils.MaterialEditTextMassValidator;
import com.lannoren.appmakerstorenative.utils.Toaster;
import com.rengwuxian.materialedittext.MaterialEditText;

public class LoginRequestAccessFragment extends BaseDialogFragment implements View.OnClickListener {
    private MaterialEditText editTextEmail;
    private MaterialEditText editTextCaptcha;
    private ImageButton btnUpdateCaptcha;
    private ImageView ivCaptcha;
    private Button buttonCancel;
    private Button buttonContinue;

    /**
     * Null until the first captcha request succeeds. Each refresh replaces it, so the key sent
     * belongs to the last captcha received.
     */
    private Captcha mCurrentCaptcha;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_request_access,
                container, false);

        getDialog().setTitle(getString(R.string.request_registration));
        editTextEmail = (MaterialEditText) view.findViewById(R.id.edit_text_email);
        editTextCaptcha = (MaterialEditText) view.findViewById(R.id.edit_text_captcha);
        ivCaptcha = (ImageView) view.findViewById(R.id.ivCaptcha);
        buttonCancel = (Button) view.findViewById(R.id.button_cancel);
        buttonContinue = (Button) view.findViewById(R.id.button_continue);
        btnUpdateCaptcha = (ImageButton) view.findViewById(R.id.btnUpdateCaptcha);
        buttonCancel.setOnClickListener(this);
        buttonContinue.setOnClickListener(this);
        btnUpdateCaptcha.setOnClickListener(this);

        // Fetches the first captcha right away; until it arrives, validateAndSend sends nothing.
        updateCaptchaImage();

        return view;
    }

    private void updateCaptchaImage() {
        // On success, stores the captcha and loads its image URL into ivCaptcha, with the
        // indeterminate progress drawable as placeholder. The failure and no-network handlers
        // leave the previous captcha and image as they were.
        getSpiceManager().execute(new CaptchaRequest(getActivity()), new AppSpiceManager.ErrorRequestListener<Captcha>() {
            @Override
            public void onRequestSuccess(Captcha captcha) {
                mCurrentCaptcha = captcha;
                Glider.showWithPlaceholder(getActivity(), captcha.captchaUrl, ivCaptcha, android.R.drawable.progress_indeterminate_horizontal);
            }

            @Override
            public void onRequestFailure(int statusNetworkResponse, ErrorResponse error) {
            }

            @Override
            public void onNoNetwork() {
            }
        });
    }

    private void requestRegistration() {
        // Continue stays disabled while the request runs, so a second tap cannot send a duplicate.
        // Every response path except success turns it back on, and success dismisses the dialog.
        setButtonsEnabled(false);
        KeyboardUtil.hide(editTextCaptcha);

        String requestEmail = editTextEmail.getText().toString();
        String requestCaptcha = editTextCaptcha.getText().toString();
        // mCurrentCaptcha is non-null here because validateAndSend checks it before calling this
        // method.
        RequestAccessModel requestAccessBody = new RequestAccessModel(requestEmail, requestCaptcha, mCurrentCaptcha.captchaKey);
        getSpiceManager().execute(new RequestAccessToAppRequest(getActivity(), requestAccessBody), new AppSpiceManager.ErrorRequestListener<ErrorResponse>() {

            @Override
            public void onRequestSuccess(ErrorResponse response) {
                dismiss();
                Toaster.showLong(getActivity(), R.string.permissions_request_success);
            }

            @Override
            public void onRequestFailure(int statusNetworkResponse, ErrorResponse error) {
                // If error or its nested error is null, the NullPointerException is caught and no
                // toast appears. Continue is still re-enabled below.
                try {
                    Toaster.showError(getActivity(), error.error.message);
                } catch (NullPointerException np) {
                }
                setButtonsEnabled(true);
            }

            @Override
            public void onNoNetwork() {
                setButtonsEnabled(true);
            }
        });
    }

    /**
     * Only Continue is toggled; Cancel stays usable during a request.
     */
    private void setButtonsEnabled(boolean isEnabled) {
        if (isEnabled) {
            buttonContinue.setEnabled(true);
        } else {
            buttonContinue.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnUpdateCaptcha:
                updateCaptchaImage();
                break;
            case R.id.button_cancel:
                getDialog().dismiss();
                break;
            case R.id.button_continue:
                validateAndSend();
                break;
        }
    }

    /**
     * Both fields get empty checks, and the email field also gets a format check. Nothing is sent
     * if validation fails or no captcha has loaded yet, for example after the captcha request
     * failed.
     */
    private void validateAndSend() {
        MaterialEditTextMassValidator editTextMassValidator = new MaterialEditTextMassValidator();
        editTextMassValidator.add(editTextEmail, new MaterialEditTextMassValidator.EmptyValidator(getString(R.string.formvalidations_empty)));
        editTextMassValidator.add(editTextCaptcha, new MaterialEditTextMassValidator.EmptyValidator(getString(R.string.formvalidations_empty)));
        editTextMassValidator.add(editTextEmail, new MaterialEditTextMassValidator.EmailValidator(getString(R.string.formvalidations_not_email)));
        if (editTextMassValidator.validate() && mCurrentCaptcha != null) {
            requestRegistration();
        }
    }
}
