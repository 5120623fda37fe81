/*
 * Loads the take-away tabs of a gadget as TakeAwayTabsGadgetItems through getTakeAwayTabs. The
 * constructor reads the version and key from string resources, so the request holds only strings
 * and an id. loadDataFromNetwork, called by RoboSpice on a worker thread, returns the parsed
 * object, and errors from the call go to the failure callback.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.realm.TakeAwayTabsGadgetItems;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class TakeAwayTabsItemsRequest extends RetrofitSpiceRequest<TakeAwayTabsGadgetItems, LannorenApi> {
    private final String mApiVersion;
    private final String mAppUid;
    private final long mGadgetId;

    public TakeAwayTabsItemsRequest(Context context, long gadgetId) {
        super(TakeAwayTabsGadgetItems.class, LannorenApi.class);
        mApiVersion = context.getString(R.string.api_version);
        mAppUid = context.getString(R.string.api_key);
        mGadgetId = gadgetId;
    }

    @Override
    public TakeAwayTabsGadgetItems loadDataFromNetwork() throws Exception {
        return getService().getTakeAwayTabs(mApiVersion, mAppUid, mGadgetId);
    }
}
