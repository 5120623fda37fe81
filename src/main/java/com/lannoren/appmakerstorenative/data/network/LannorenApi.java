package com.lannoren.appmakerstorenative.data.network;

import com.lannoren.appmakerstorenative.data.realm.RealmAppContent;
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.data.realm.RealmPromoContent;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The app's backend (Retrofit 1). Paths: /api/{apiVersion}/apps/{appUid}/...; JSON keys are the
 * model field names. ApiModule's interceptor adds {@link #HEADER_SESSION_TOKEN} (SessionToken) to
 * every request and {@link #HEADER_USER_TOKEN} (UserToken) when signed in. Failures answer with
 * an ErrorResponse body. Synchronous methods (GadgetUpdateService) and one per request class.
 */
public interface LannorenApi {

    String HEADER_USER_TOKEN = "X-User-Token";
    String HEADER_SESSION_TOKEN = "X-Session-Token";

    // area: core
    @GET("/api/{apiVersion}/apps/{appUid}/status")
    RealmAppStatus getAppStatusRequest(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid);

    /**
     * androidId names an anonymous device (null when signed in).
     */
    @GET("/api/{apiVersion}/apps/{appUid}/content")
    RealmAppContent getAppContent(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid,
                                  @Query("android_id") String androidId, @Query("locale") String locale);

    @GET("/api/{apiVersion}/apps/{appUid}/gadgets/{gadgetId}")
    RealmGadget getGadget(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Path("gadgetId") long gadgetId);

    @GET("/api/{apiVersion}/apps/{appUid}/gadgets/{gadgetId}/promo")
    RealmPromoContent getPromoContent(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Path("gadgetId") long gadgetId);

    // area: start

    // area: login

    // area: info

    // area: takeaway

    // area: promo

    // area: booking

    // area: misc
}
