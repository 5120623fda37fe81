/*
 * Sets up the RoboSpice service that runs LannorenApi calls through Retrofit. It reuses
 * ApiModule's endpoint, Gson and request interceptor, so these calls are built and parsed the same
 * way as the app's other adapter.
 */
package com.lannoren.appmakerstorenative.data.network;

import com.lannoren.appmakerstorenative.dagger.ApiModule;
import com.octo.android.robospice.retrofit.RetrofitGsonSpiceService;

import retrofit.RestAdapter;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;

/**
 * Runs the app's requests against LannorenApi, set up as ApiModule sets up the app's own adapter.
 */
public class ApiSpiceService extends RetrofitGsonSpiceService {

    @Override
    public void onCreate() {
        super.onCreate();
        addRetrofitInterface(LannorenApi.class);
    }

    @Override
    protected String getServerUrl() {
        return ApiModule.getEndpoint();
    }

    @Override
    protected Converter createConverter() {
        return new GsonConverter(ApiModule.createGson());
    }

    @Override
    protected RestAdapter.Builder createRestAdapterBuilder() {
        return super.createRestAdapterBuilder().setRequestInterceptor(ApiModule.REQUEST_INTERCEPTOR);
    }

    @Override
    public int getThreadCount() {
        // At most three requests run at once in this service; ApiSpiceHttpsService inherits the
        // same count.
        return 3;
    }
}
