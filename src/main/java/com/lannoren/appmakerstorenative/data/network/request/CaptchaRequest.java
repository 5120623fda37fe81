/*
 * Fetches a Captcha from the app's captcha endpoint, resolving the api version and key from string
 * resources at construction.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.Captcha;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * A new captcha image and its key.
 */
public class CaptchaRequest extends RetrofitSpiceRequest<Captcha, LannorenApi> {
    private final String mApiVersion;
    private final String mApiKey;

    public CaptchaRequest(Context context) {
        super(Captcha.class, LannorenApi.class);
        mApiVersion = context.getString(R.string.api_version);
        mApiKey = context.getString(R.string.api_key);
    }

    @Override
    public Captcha loadDataFromNetwork() throws Exception {
        // Each run asks the server again; nothing in this request reuses an earlier captcha.
        return getService().getCaptcha(mApiVersion, mApiKey);
    }
}
