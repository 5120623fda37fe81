/*
 * Logs a user in and then hands over to whatever screen asked for the login. newInstance stores
 * the class name and arguments of the next fragment; sign-up receives the same arguments, and both
 * paths end in onAuthorized, which saves the token, loads the profile and then either replaces the
 * screen with the next fragment or finishes the activity with RESULT_OK. A password restored in a
 * separate activity comes back through onActivityResult and is used to log in straight away.
 */
package com.lannoren.appmakerstorenative.fragments.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.GadgetActivity;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.request.CountriesListRequest;
import com.lannoren.appmakerstorenative.data.network.request.LoginRequest;
import com.lannoren.appmakerstorenative.data.network.request.LoginShowProfileRequest;
import com.lannoren.appmakerstorenative.data.realm.Country;
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.utils.KeyboardUtil;
import com.lannoren.appmakerstorenative.utils.MaterialEditTextMassValidator;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.rengwuxian.materialedittext.MaterialEditText;

/**
 * Log in with a login or phone and a password. After login the named next fragment replaces this
 * one; without one the activity finishes with RESULT_OK.
 */
public class LoginFragment extends BaseAppFragment implements View.OnClickListener {
    /**
     * Class name of the fragment to show after login, given to Fragment.instantiate; a missing
     * name makes the activity finish with RESULT_OK instead.
     */
    static final String ARG_NEXT_FRAGMENT = "arg_next_fragment";
    /**
     * Arguments handed to that next fragment.
     */
    static final String ARG_NEXT_BUNDLE = "arg_next_bundle";

    private MaterialEditText etLogin;
    private MaterialEditText etPassword;

    /**
     * Both values may be null; a null name means a successful login only finishes the activity.
     */
    public static LoginFragment newInstance(String nextFragmentName, Bundle nextFragmentArgs) {
        Bundle args = new Bundle();
        args.putString(ARG_NEXT_FRAGMENT, nextFragmentName);
        args.putBundle(ARG_NEXT_BUNDLE, nextFragmentArgs);
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        etLogin = (MaterialEditText) view.findViewById(R.id.edit_text_login);
        etPassword = (MaterialEditText) view.findViewById(R.id.edit_text_password);
        view.findViewById(R.id.button_login).setOnClickListener(this);
        view.findViewById(R.id.button_sign_up).setOnClickListener(this);
        view.findViewById(R.id.button_forgot_password).setOnClickListener(this);
        View btnRequestAccess = view.findViewById(R.id.button_request_access);
        btnRequestAccess.setOnClickListener(this);
        // Access can be requested only for a protected app.
        RealmAppStatus appStatus = RealmAppStatus.getInstance();
        // Without a stored app status the button is hidden.
        btnRequestAccess.setVisibility(appStatus != null && appStatus.isProtection() ? View.VISIBLE : View.GONE);
        // The phone screens preselect the dialling code from the stored countries.
        getSpiceManager().execute(new CountriesListRequest(getActivity()), new RequestListener<Country.CountryList>() {
            @Override
            public void onRequestFailure(SpiceException e) {
            }

            @Override
            public void onRequestSuccess(Country.CountryList countries) {
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.login_title);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_login:
                MaterialEditTextMassValidator validator = new MaterialEditTextMassValidator();
                MaterialEditTextMassValidator.EmptyValidator empty = new MaterialEditTextMassValidator.EmptyValidator(getString(R.string.formvalidations_empty));
                validator.add(etLogin, empty);
                validator.add(etPassword, empty);
                if (validator.validate()) {
                    login(etLogin.getText().toString(), etPassword.getText().toString());
                }
                break;
            // Sign-up goes on the back stack so Back returns here, and it gets this fragment's own
            // arguments so it leads to the same next fragment.
            case R.id.button_sign_up:
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, LoginSignUpFragment.newInstance(getArguments()))
                        .addToBackStack(null).commit();
                break;
            case R.id.button_forgot_password:
                // The fragment instance is made only for its class name and arguments; it runs in
                // a new GadgetActivity, and its result arrives in onActivityResult under the same
                // request code.
                Fragment fragment = RestorePasswordByPhoneFragment.newInstance();
                startActivityForResult(GadgetActivity.getStartIntent(getActivity(), fragment.getClass().getName(),
                        fragment.getArguments()), RestorePasswordByPhoneFragment.REQUEST_CODE);
                break;
            case R.id.button_request_access:
                new LoginRequestAccessFragment().show(getFragmentManager(), "request_access");
                break;
        }
    }

    /**
     * A restored password logs in at once with the phone it was restored for.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RestorePasswordByPhoneFragment.REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            // The extras are written into the fields first, so the form shows the restored phone
            // and password and login reads them back from there.
            etLogin.setText(data.getStringExtra(RestorePasswordByPhoneFragment.EXTRA_PHONE));
            etPassword.setText(data.getStringExtra(RestorePasswordByPhoneFragment.EXTRA_PASSWORD));
            login(etLogin.getText().toString(), etPassword.getText().toString());
        }
    }

    private void login(String login, String password) {
        KeyboardUtil.hide(etPassword);
        getSpiceManager().execute(new LoginRequest(getActivity(), login, password), new BaseErrorRequestListener<UserToken>(getActivity()) {
            @Override
            public void onRequestSuccess(UserToken userToken) {
                // onAuthorized receives this fragment, so it reads the next-fragment entries from
                // this fragment's arguments.
                onAuthorized(LoginFragment.this, getSpiceManager(), userToken);
            }
        });
    }

    /**
     * Stores the token, loads the profile into the user realm, then opens the next fragment or
     * finishes with RESULT_OK. Shared with sign-up.
     */
    static void onAuthorized(final Fragment fragment, AppSpiceManager spiceManager, UserToken userToken) {
        // The token is stored before the profile request is started.
        UserToken.setStaticToken(userToken.getToken());
        final FragmentActivity activity = fragment.getActivity();
        spiceManager.execute(new LoginShowProfileRequest(activity), new BaseErrorRequestListener<RealmUser>(activity) {
            @Override
            public void onRequestSuccess(RealmUser realmUser) {
                // The fragment may have been removed while the profile loaded; then nothing is
                // shown and the activity is not finished.
                if (!fragment.isAdded()) {
                    return;
                }
                Bundle args = fragment.getArguments();
                // Null arguments count the same as a missing next fragment.
                String next = args != null ? args.getString(ARG_NEXT_FRAGMENT) : null;
                if (next == null) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                    return;
                }
                FragmentManager fragmentManager = fragment.getFragmentManager();
                // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back-stack
                // entry, such as the one sign-up added, and the replace below has no
                // addToBackStack, so Back from the next fragment does not return to the login
                // forms.
                fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragmentManager.beginTransaction()
                        .replace(R.id.container, Fragment.instantiate(activity, next, args.getBundle(ARG_NEXT_BUNDLE)))
                        .commit();
            }
        });
    }
}
