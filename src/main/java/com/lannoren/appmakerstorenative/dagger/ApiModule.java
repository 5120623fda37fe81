/*
 * Builds the REST client for the server. provideApi combines the endpoint, a Gson converter and a
 * request interceptor into a Retrofit RestAdapter, then creates the LannorenApi proxy from it. The
 * Gson setup skips fields declared in Realm's own classes, wraps bare strings and numbers into
 * RealmString and RealmLong, and sends RealmUser through RealmUserDeserializer. getEndpoint and
 * createGson are public and static, so they can be used without a module instance.
 */
package com.lannoren.appmakerstorenative.dagger;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.lannoren.appmakerstorenative.AMSApplication;
import com.lannoren.appmakerstorenative.BuildConfig;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.network.RealmUserDeserializer;
import com.lannoren.appmakerstorenative.data.realm.RealmLong;
import com.lannoren.appmakerstorenative.data.realm.RealmString;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

@Module
public class ApiModule {

    /**
     * Adds the session token, and the user token when signed in.
     */
    public static final RequestInterceptor REQUEST_INTERCEPTOR = request -> {
        // The interceptor runs for each request and reads both tokens at that moment, so tokens
        // that change after the client is built are still sent.
        request.addHeader(LannorenApi.HEADER_SESSION_TOKEN, SessionToken.getStaticToken());
        if (UserToken.isAuthorized()) {
            request.addHeader(LannorenApi.HEADER_USER_TOKEN, UserToken.getStaticToken());
        }
    };

    private final AMSApplication mApplication;

    public ApiModule(AMSApplication application) {
        mApplication = application;
    }

    @Provides
    @Singleton
    AMSApplication provideApplication() {
        // Provides the application passed to the constructor, as a singleton.
        return mApplication;
    }

    @Provides
    @Singleton
    LannorenApi provideApi() {
        // The Singleton scope means one RestAdapter and one API proxy for the component's
        // lifetime.
        return new RestAdapter.Builder()
                .setEndpoint(getEndpoint())
                .setConverter(new GsonConverter(createGson()))
                .setRequestInterceptor(REQUEST_INTERCEPTOR)
                .build()
                .create(LannorenApi.class);
    }

    /**
     * The system property api.domain (runs and tests) or the build's domain.
     */
    public static String getEndpoint() {
        return System.getProperty("api.domain", BuildConfig.API_DOMAIN);
    }

    /**
     * The Gson for server JSON: plain strings and numbers in lists become RealmString/RealmLong,
     * users go through RealmUserDeserializer.
     */
    public static Gson createGson() {
        // RealmUserDeserializer receives a Gson with the same Realm rules but no RealmUser
        // adapter, so parsing a RealmUser with that Gson does not re-enter the deserializer.
        return gsonBuilder()
                .registerTypeAdapter(RealmUser.class, new RealmUserDeserializer(gsonBuilder().create()))
                .create();
    }

    /**
     * Returns a new builder on each call, so the outer and inner Gson share the same rules but no
     * state. For example, a JSON value "abc" read as RealmString becomes new RealmString("abc"),
     * and 42 read as RealmLong becomes new RealmLong(42).
     */
    private static GsonBuilder gsonBuilder() {
        return new GsonBuilder()
                // the Realm base classes' own state is not JSON
                .setExclusionStrategies(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipField(FieldAttributes f) {
                        // The match is by package prefix, so any field declared in a class under
                        // io.realm is left out of both parsing and writing.
                        return f.getDeclaringClass().getName().startsWith("io.realm.");
                    }

                    @Override
                    public boolean shouldSkipClass(Class<?> clazz) {
                        // Whole classes are never skipped; only fields are filtered.
                        return false;
                    }
                })
                .registerTypeAdapter(RealmString.class,
                        (JsonDeserializer<RealmString>) (json, type, context) -> new RealmString(json.getAsString()))
                .registerTypeAdapter(RealmLong.class,
                        (JsonDeserializer<RealmLong>) (json, type, context) -> new RealmLong(json.getAsLong()));
    }
}
