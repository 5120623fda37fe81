package com.lannoren.appmakerstorenative;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
import com.lannoren.appmakerstorenative.fragments.login.LoginEditProfile;
import com.lannoren.appmakerstorenative.fragments.login.LoginFragment;
import com.lannoren.appmakerstorenative.fragments.login.LoginProfileMenuFragment;
import com.lannoren.appmakerstorenative.managers.RealmUtils;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

/**
 * Hosts the login and profile screens, started for a result by the calling fragment. Login and
 * edit profile use request code 10 and answer RESULT_OK once a user is stored or saved; the
 * profile uses 11 and answers 11 on logout.
 */
public class ShowUserActivity extends BaseGadgetActivity {
    public static final int REQUEST_CODE_LOGIN = 10;
    public static final int REQUEST_CODE_PROFILE = 11;

    private Realm mUserRealm;
    private RealmResults<RealmUser> mUsers;

    public static void startWithLogin(Fragment fragment) {
        start(fragment, LoginFragment.class, REQUEST_CODE_LOGIN);
    }

    public static void startWithEditProfile(Fragment fragment) {
        start(fragment, LoginEditProfile.class, REQUEST_CODE_LOGIN);
    }

    public static void startShowProfile(Fragment fragment) {
        start(fragment, LoginProfileMenuFragment.class, REQUEST_CODE_PROFILE);
    }

    private static void start(Fragment fragment, Class<? extends Fragment> fragmentClass, int requestCode) {
        Bundle args = new Bundle();
        args.putBoolean(NOT_SHOW_MENU_EXTRA, true);
        fragment.startActivityForResult(getStartIntent(fragment.getActivity(), fragmentClass.getName(), args,
                ShowUserActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applyTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gadget);
        initBaseUI();
        loadGadgets(savedInstanceState);

        // A saved profile reaches the user realm; the caller is then told the user is complete.
        mUserRealm = RealmUtils.getUserRealm();
        mUsers = mUserRealm.where(RealmUser.class).findAll();
        mUsers.addChangeListener(new RealmChangeListener<RealmResults<RealmUser>>() {
            @Override
            public void onChange(RealmResults<RealmUser> users) {
                if (!users.isEmpty()) {
                    setResult(RESULT_OK);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        mUsers.removeAllChangeListeners();
        mUserRealm.close();
        super.onDestroy();
    }
}
