/*
 * Shows every stored country as "name (code)", sorted by name, and returns the tapped country's
 * phone code to the activity that started this one. The list is drawn from the realm at once and
 * drawn again after the countries request succeeds; mCountries and the adapter are rebuilt
 * together, so a tapped position indexes the matching country. getDeviceCountryIso is a helper
 * that PhoneConfirmFragment uses to preselect the user's country.
 */
package com.lannoren.appmakerstorenative.fragments.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.BaseGadgetActivity;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.network.request.CountriesListRequest;
import com.lannoren.appmakerstorenative.data.realm.Country;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.List;
import java.util.Locale;

/**
 * Lists the countries with their dialling codes. A tap returns the code under ARG_PHONE_CODE.
 */
public class PhoneCodeChooserFragment extends BaseAppFragment {
    /**
     * Intent extra holding the chosen code; callers read it in their onActivityResult.
     */
    public static final String ARG_PHONE_CODE = "arg_phone_code";

    private ListView mListView;
    private List<Country> mCountries;

    public static PhoneCodeChooserFragment newInstance() {
        Bundle args = new Bundle();
        args.putBoolean(BaseGadgetActivity.NOT_SHOW_MENU_EXTRA, true);
        PhoneCodeChooserFragment fragment = new PhoneCodeChooserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The SIM country, else the network country, else the locale's country.
     */
    public static String getDeviceCountryIso(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service skips both lookups and falls back to the locale.
        String iso = manager != null ? manager.getSimCountryIso() : null;
        if (TextUtils.isEmpty(iso) && manager != null) {
            iso = manager.getNetworkCountryIso();
        }
        // With an empty SIM country and a network country of "de", the result is "de"; with both
        // empty it is the default locale's country.
        return TextUtils.isEmpty(iso) ? Locale.getDefault().getCountry() : iso;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mListView = new ListView(getActivity());
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // position indexes mCountries, which showCountries filled in the same order as the
                // adapter rows.
                intent.putExtra(ARG_PHONE_CODE, mCountries.get(position).getPhoneCode());
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        });
        showCountries();
        getSpiceManager().execute(new CountriesListRequest(getActivity()), new RequestListener<Country.CountryList>() {
            @Override
            public void onRequestFailure(SpiceException e) {
            }

            @Override
            public void onRequestSuccess(Country.CountryList countries) {
                // The fragment may be detached by the time the request returns, and showCountries
                // needs its activity.
                if (isAdded()) {
                    showCountries();
                }
            }
        });
        return mListView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.code);
    }

    private void showCountries() {
        // Re-querying after the request reads the realm as it stands then; the first call shows
        // whatever is already stored.
        mCountries = getRealm().where(Country.class).findAllSorted("name");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        for (Country country : mCountries) {
            adapter.add(country.getName() + " (" + country.getPhoneCode() + ")");
        }
        mListView.setAdapter(adapter);
    }
}
