/*
 * Sends either a link or an unlink call, depending on a flag fixed at construction; both answer
 * with a SocialModel.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.login.SocialModel;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * Links the user to a social account, or unlinks the model's provider.
 */
public class EndUserAuthLinkRequest extends RetrofitSpiceRequest<SocialModel, LannorenApi> {
    private final String mApiVersion;
    private final String mApiKey;
    private final SocialModel mModel;
    private final boolean mLink;

    public EndUserAuthLinkRequest(Context context, SocialModel model, boolean link) {
        super(SocialModel.class, LannorenApi.class);
        mApiVersion = context.getString(R.string.api_version);
        mApiKey = context.getString(R.string.api_key);
        mModel = model;
        mLink = link;
    }

    @Override
    public SocialModel loadDataFromNetwork() throws Exception {
        // Linking posts the whole model as JSON. Unlinking uses only mModel.provider in the DELETE
        // path, so provider "p" ends the URL in /social/p. mModel must be non-null either way.
        return mLink ? getService().linkSocial(mApiVersion, mApiKey, mModel)
                : getService().unlinkSocial(mApiVersion, mApiKey, mModel.provider);
    }
}
