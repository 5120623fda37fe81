/*
 * Dialog that checks the entered passwords locally and then sends a change-password request.
 * Cancel only dismisses; submit runs the empty checks, the match check and the request in that
 * order and stops at the first failure, and the dialog closes only after the server accepts the
 * change.
 */
package com.lannoren.appmakerstorenative.fragments.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannoren.appmakerstorenative.BaseDialogFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.request.ChangePasswordRequest;
import com.lannoren.appmakerstorenative.utils.KeyboardUtil;
import com.lannoren.appmakerstorenative.utils.MaterialEditTextMassValidator;
import com.lannoren.appmakerstorenative.utils.Toaster;
import com.rengwuxian.materialedittext.MaterialEditText;

/**
 * Dialog changing the password: the current one and the new one twice.
 */
public class LoginChangePassword extends BaseDialogFragment implements View.OnClickListener {
    private MaterialEditText etOldPassword;
    private MaterialEditText etPassword;
    private MaterialEditText etConfirmPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_change_password, container, false);
        getDialog().setTitle(R.string.login_change_password);
        etOldPassword = (MaterialEditText) view.findViewById(R.id.edit_text_old_password);
        etPassword = (MaterialEditText) view.findViewById(R.id.edit_text_password);
        etConfirmPassword = (MaterialEditText) view.findViewById(R.id.edit_text_confirm_password);
        view.findViewById(R.id.button_cancel).setOnClickListener(this);
        view.findViewById(R.id.button_submit).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener, so any click that is not cancel counts as submit.
        if (v.getId() == R.id.button_cancel) {
            dismiss();
            return;
        }
        MaterialEditTextMassValidator validator = new MaterialEditTextMassValidator();
        MaterialEditTextMassValidator.EmptyValidator empty = new MaterialEditTextMassValidator.EmptyValidator(getString(R.string.formvalidations_empty));
        // The confirmation field is not checked for emptiness; an empty confirmation fails the
        // match test below instead, since an empty new password is already rejected here.
        validator.add(etOldPassword, empty);
        validator.add(etPassword, empty);
        if (!validator.validate()) {
            return;
        }
        String password = etPassword.getText().toString();
        // For example, "secret1" and "secret2" show the mismatch toast and send nothing.
        if (!password.equals(etConfirmPassword.getText().toString())) {
            Toaster.showError(getActivity(), R.string.passwords_do_not_match);
            return;
        }
        KeyboardUtil.hide(etPassword);
        // The old and the new password go in one request; failures are left to
        // BaseErrorRequestListener, and only success dismisses the dialog here.
        getSpiceManager().execute(new ChangePasswordRequest(getActivity(), etOldPassword.getText().toString(), password),
                new BaseErrorRequestListener<Void>(getActivity()) {
                    @Override
                    public void onRequestSuccess(Void aVoid) {
                        Toaster.showShort(getActivity(), getString(R.string.login_password_changed));
                        dismiss();
                    }
                });
    }
}
