/*
 * Downloads the country list and, in one Realm transaction, replaces the stored countries with it,
 * then returns the fetched object to the listener.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.realm.Country;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import io.realm.Realm;

/**
 * Loads the countries and stores them in the default realm, where the screens read them.
 */
public class CountriesListRequest extends RetrofitSpiceRequest<Country.CountryList, LannorenApi> {
    private final String mApiVersion;
    private final String mApiKey;

    public CountriesListRequest(Context context) {
        super(Country.CountryList.class, LannorenApi.class);
        mApiVersion = context.getString(R.string.api_version);
        mApiKey = context.getString(R.string.api_key);
    }

    @Override
    public Country.CountryList loadDataFromNetwork() throws Exception {
        final Country.CountryList countries = getService().getCountries(mApiVersion, mApiKey);
        Realm realm = Realm.getDefaultInstance();
        try {
            // Delete and copy share one transaction, so readers never see an empty table between
            // them. If the copy throws, the transaction is cancelled and the old rows stay.
            realm.executeTransaction(r -> {
                r.delete(Country.class);
                r.copyToRealmOrUpdate(countries);
            });
        } finally {
            // Closed in finally because each getDefaultInstance call on this thread must be
            // balanced by a close.
            realm.close();
        }
        return countries;
    }
}
