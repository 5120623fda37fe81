/*
 * Submits a form gadget's values as URL-encoded fields built from a caller-supplied map, one field
 * per entry.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import java.util.Map;

/**
 * Sends the filled form of a form editor gadget as "field[id]" form fields.
 */
public class FormEditorSendRequest extends RetrofitSpiceRequest<Void, LannorenApi> {
    private final String mApiVersion;
    private final String mApiKey;
    private final long mGadgetId;
    private final Map<String, String> mFields;

    public FormEditorSendRequest(Context context, long gadgetId, Map<String, String> fields) {
        super(Void.class, LannorenApi.class);
        mApiVersion = context.getString(R.string.api_version);
        mApiKey = context.getString(R.string.api_key);
        mGadgetId = gadgetId;
        // Keeps the caller's map itself rather than a copy, so any change made to it before the
        // request runs is what gets sent.
        mFields = fields;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        // The map's iteration order sets the order of the fields in the body.
        getService().sendForm(mApiVersion, mApiKey, mGadgetId, mFields);
        return null;
    }
}
