/*
 * Creates or updates an information item through a multipart call, choosing by item id, then
 * stores the returned item in the default Realm and returns it. The JSON body becomes a UTF-8 text
 * part, and an optional file path becomes an image part.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.google.gson.JsonObject;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import io.realm.Realm;

import java.io.File;

import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedFile;

/**
 * Creates (no item id) or edits an information item, with an optional picture, and stores the
 * server's copy so live lists show it.
 */
public class InfoCreateUpdateItemRequest extends RetrofitSpiceRequest<RealmInformationItem, LannorenApi> {
    private final String mApiVersion;
    private final String mApiKey;
    private final long mGadgetId;
    private final JsonObject mBody;
    private final String mPicturePath;
    private final long mItemId;

    public InfoCreateUpdateItemRequest(Context context, long gadgetId, JsonObject body, String picturePath) {
        this(context, gadgetId, body, picturePath, 0);
    }

    public InfoCreateUpdateItemRequest(Context context, long gadgetId, JsonObject body, String picturePath, long itemId) {
        super(RealmInformationItem.class, LannorenApi.class);
        mApiVersion = context.getString(R.string.api_version);
        mApiKey = context.getString(R.string.api_key);
        mGadgetId = gadgetId;
        mBody = body;
        mPicturePath = picturePath;
        mItemId = itemId;
    }

    @Override
    public RealmInformationItem loadDataFromNetwork() throws Exception {
        TypedByteArray data = new TypedByteArray("application/json; charset=UTF-8", mBody.toString().getBytes("UTF-8"));
        // The file is labelled image/jpeg whatever its real format and is read when the request
        // body is written, so it must still exist at that point.
        TypedFile picture = mPicturePath == null ? null : new TypedFile("image/jpeg", new File(mPicturePath));
        // Only a positive id updates; 0 or a negative id creates. For example, 35 edits item 35,
        // while the four-argument constructor's 0 creates.
        final RealmInformationItem item = mItemId > 0
                ? getService().updateInformationItem(mApiVersion, mApiKey, mGadgetId, mItemId, data, picture)
                : getService().createInformationItem(mApiVersion, mApiKey, mGadgetId, data, picture);
        Realm realm = Realm.getDefaultInstance();
        try {
            // copyToRealmOrUpdate replaces a stored item with the same primary key. The unmanaged
            // item is returned, so the listener can still use it after this Realm closes.
            realm.executeTransaction(r -> r.copyToRealmOrUpdate(item));
        } finally {
            realm.close();
        }
        return item;
    }
}
