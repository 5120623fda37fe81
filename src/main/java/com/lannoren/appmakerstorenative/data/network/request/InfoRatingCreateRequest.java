/*
 * Sends a rating for one item of a gadget and returns the InfoRating the server answers with. The
 * constructor reads the API version and key from string resources and keeps only those strings,
 * the two ids and the body, not the Context. RoboSpice then runs loadDataFromNetwork off the main
 * thread, which passes all of them to createInformationRating.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.realm.InfoRating;
import com.google.gson.JsonObject;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * Posts a rating of an information item. The screen stores it when the server confirms it.
 */
public class InfoRatingCreateRequest extends RetrofitSpiceRequest<InfoRating, LannorenApi> {
    private final String mApiVersion;
    private final String mApiKey;
    private final long mGadgetId;
    private final long mItemId;
    /**
     * Sent as given; the request neither builds nor checks the JSON.
     */
    private final JsonObject mBody;

    public InfoRatingCreateRequest(Context context, long gadgetId, long itemId, JsonObject body) {
        super(InfoRating.class, LannorenApi.class);
        mApiVersion = context.getString(R.string.api_version);
        mApiKey = context.getString(R.string.api_key);
        mGadgetId = gadgetId;
        mItemId = itemId;
        mBody = body;
    }

    @Override
    public InfoRating loadDataFromNetwork() throws Exception {
        return getService().createInformationRating(mApiVersion, mApiKey, mGadgetId, mItemId, mBody);
    }
}
