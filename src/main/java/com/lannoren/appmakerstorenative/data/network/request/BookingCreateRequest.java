/*
 * Posts a BookingCreateJson to a booking gadget's bookings endpoint and reports only success or
 * failure, since the result type is Void.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.gadgets.booking.BookingCreateJson;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * Books a time in a booking gadget. The server answers 422 when the time is taken.
 */
public class BookingCreateRequest extends RetrofitSpiceRequest<Void, LannorenApi> {
    private final String mApiVersion;
    private final String mApiKey;
    private final long mGadgetId;
    private final BookingCreateJson mBody;

    public BookingCreateRequest(Context context, long gadgetId, BookingCreateJson body) {
        super(Void.class, LannorenApi.class);
        mApiVersion = context.getString(R.string.api_version);
        mApiKey = context.getString(R.string.api_key);
        mGadgetId = gadgetId;
        mBody = body;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        // The Response is discarded. The call throws RetrofitError for any non-2xx status, and
        // that is how a rejected booking reaches ErrorRequestListener with its status code.
        getService().createBooking(mApiVersion, mApiKey, mGadgetId, mBody);
        return null;
    }
}
