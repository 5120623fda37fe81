/*
 * Registers a new user and logs them in through the same path as LoginFragment. The form is
 * checked locally, the fields are packed into a LoginUser inside a SignUpModel, and a successful
 * sign-up passes the returned token to LoginFragment.onAuthorized, which uses this fragment's
 * arguments to pick the next screen. datePickerToDate is a standalone helper turning a picker's
 * date into epoch milliseconds.
 */
package com.lannoren.appmakerstorenative.fragments.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.login.LoginUser;
import com.lannoren.appmakerstorenative.data.entity.login.SignUpModel;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.request.SignUpRequest;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.utils.CustomDatePicker;
import com.lannoren.appmakerstorenative.utils.KeyboardUtil;
import com.lannoren.appmakerstorenative.utils.MaterialEditTextMassValidator;
import com.lannoren.appmakerstorenative.utils.Toaster;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.Calendar;

/**
 * Sign-up form. A new user is logged in at once, as after LoginFragment.
 */
public class LoginSignUpFragment extends BaseAppFragment implements View.OnClickListener {
    private MaterialEditText etLogin;
    private MaterialEditText etEmail;
    private MaterialEditText etPhone;
    private MaterialEditText etPassword;
    private MaterialEditText etConfirmPassword;

    /**
     * Takes the login fragment's arguments, so the same next fragment follows.
     */
    public static LoginSignUpFragment newInstance(Bundle loginArgs) {
        LoginSignUpFragment fragment = new LoginSignUpFragment();
        // The bundle is set as given, not copied, so this fragment and the login fragment read the
        // same next-fragment entries.
        fragment.setArguments(loginArgs);
        return fragment;
    }

    /**
     * Midnight of the picked day in the default time zone, in epoch milliseconds.
     */
    public static long datePickerToDate(CustomDatePicker datePicker) {
        Calendar calendar = Calendar.getInstance();
        // clear() resets every field, including hour, minute, second and millisecond, so only the
        // date set below counts.
        calendar.clear();
        // The month goes to Calendar.set unchanged, where January is 0; year 2000, month 0, day 15
        // gives 15 January 2000 at 00:00 local time.
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        return calendar.getTimeInMillis();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_sign_up, container, false);
        etLogin = (MaterialEditText) view.findViewById(R.id.edit_text_login);
        etEmail = (MaterialEditText) view.findViewById(R.id.edit_text_email);
        etPhone = (MaterialEditText) view.findViewById(R.id.edit_text_phone);
        etPassword = (MaterialEditText) view.findViewById(R.id.edit_text_password);
        etConfirmPassword = (MaterialEditText) view.findViewById(R.id.edit_text_confirm_password);
        view.findViewById(R.id.button_submit).setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.login_sign_up);
    }

    @Override
    public void onClick(View v) {
        MaterialEditTextMassValidator validator = new MaterialEditTextMassValidator();
        MaterialEditTextMassValidator.EmptyValidator empty = new MaterialEditTextMassValidator.EmptyValidator(getString(R.string.formvalidations_empty));
        // The phone is the only field left unchecked, so it may be sent empty.
        validator.add(etLogin, empty);
        validator.add(etEmail, empty);
        // The email field carries two validators: it must be non-empty and must also look like an
        // email address.
        validator.add(etEmail, new MaterialEditTextMassValidator.EmailValidator(getString(R.string.formvalidations_not_email)));
        validator.add(etPassword, empty);
        if (!validator.validate()) {
            return;
        }
        String password = etPassword.getText().toString();
        // The confirmation is not validated on its own, so an empty confirmation fails here as a
        // mismatch.
        if (!password.equals(etConfirmPassword.getText().toString())) {
            Toaster.showError(getActivity(), R.string.passwords_do_not_match);
            return;
        }
        LoginUser user = new LoginUser();
        user.setLogin(etLogin.getText().toString());
        user.setEmail(etEmail.getText().toString());
        user.setPhone(etPhone.getText().toString());
        user.setPassword(password);
        SignUpModel model = new SignUpModel();
        model.setEndUser(user);
        KeyboardUtil.hide(etPassword);
        getSpiceManager().execute(new SignUpRequest(getActivity(), model), new BaseErrorRequestListener<UserToken>(getActivity()) {
            @Override
            public void onRequestSuccess(UserToken userToken) {
                LoginFragment.onAuthorized(LoginSignUpFragment.this, getSpiceManager(), userToken);
            }
        });
    }
}
