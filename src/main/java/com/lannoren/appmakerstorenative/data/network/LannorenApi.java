package com.lannoren.appmakerstorenative.data.network;

import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation;
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartResponse;
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder;
import com.lannoren.appmakerstorenative.data.entity.TakeAwayUpdateCartEntity;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.lannoren.appmakerstorenative.data.realm.TakeAwayTabsGadgetItems;
import com.lannoren.appmakerstorenative.data.realm.RealmAppContent;
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.data.realm.RealmPromoContent;
import com.lannoren.appmakerstorenative.gadgets.booking.BookingCreateJson;

import java.util.Map;

import retrofit.http.GET;
import retrofit.http.PUT;
import retrofit.http.POST;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Field;
import retrofit.http.FieldMap;
import retrofit.http.Body;
import retrofit.client.Response;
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
    String TA = "/api/{apiVersion}/apps/{appUid}/take_away";

    @GET(TA + "/{gadgetId}/items")
    RealmTakeAwayItem.TakeAwayGadgetItemWrapper getTakeAwayItems(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Path("gadgetId") long gadgetId, @Query("category_id") Long categoryId, @Query("page") int page, @Query("query") String query, @Query("type") String type);

    @GET(TA + "/items")
    RealmTakeAwayItem.TakeAwayGadgetItemWrapper searchTakeAwayItems(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Query("page") int page, @Query("query") String query);

    @GET(TA + "/{gadgetId}/categories/neighbour")
    RealmTakeAwayItem getTakeAwayNeighbourCategory(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Path("gadgetId") long gadgetId, @Query("category_id") Long categoryId, @Query("next") boolean next);

    @GET(TA + "/{gadgetId}/tabs")
    TakeAwayTabsGadgetItems getTakeAwayTabs(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Path("gadgetId") long gadgetId);

    @FormUrlEncoded
    @POST(TA + "/{gadgetId}/cart/items")
    TakeAwayAddToCartResponse changeTakeAwayCart(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Path("gadgetId") long gadgetId, @Field("item_id") long itemId, @Field("add") boolean add);

    @GET(TA + "/{gadgetId}/cart")
    TakeAwayOrder getTakeAwayCart(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Path("gadgetId") long gadgetId);

    @PUT(TA + "/{gadgetId}/cart")
    Response updateTakeAwayCart(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Path("gadgetId") long gadgetId, @Body TakeAwayUpdateCartEntity body);

    @FormUrlEncoded
    @POST(TA + "/{gadgetId}/cart/process")
    Response processTakeAwayCart(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Path("gadgetId") long gadgetId, @Field("payment") String payment);

    @POST(TA + "/{gadgetId}/orders/invoice")
    Response requestTakeAwayInvoice(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Path("gadgetId") long gadgetId);

    @POST(TA + "/{gadgetId}/orders/points")
    Response purchaseTakeAwayWithPoints(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Path("gadgetId") long gadgetId);

    @FormUrlEncoded
    @POST(TA + "/{gadgetId}/orders/stripe")
    Response purchaseTakeAwayWithStripe(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Path("gadgetId") long gadgetId, @Field("token") String token);

    @FormUrlEncoded
    @POST(TA + "/{gadgetId}/orders/paypal")
    Response purchaseTakeAwayWithPaypal(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Path("gadgetId") long gadgetId, @Field("payment_id") String paymentId);

    @GET(TA + "/{gadgetId}/orders")
    TakeAwayOrder.Orders getTakeAwayOrders(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Path("gadgetId") long gadgetId);

    @POST("/api/{apiVersion}/apps/{appUid}/users/me/delivery-locations")
    DeliveryLocation createDeliveryLocation(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Body DeliveryLocation location);

    // area: promo

    // area: booking
    @POST("/api/{apiVersion}/apps/{appUid}/gadgets/{gadgetId}/bookings")
    Response createBooking(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid,
                           @Path("gadgetId") long gadgetId, @Body BookingCreateJson body);

    @FormUrlEncoded
    @POST("/api/{apiVersion}/apps/{appUid}/gadgets/{gadgetId}/forms")
    Response sendForm(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid,
                      @Path("gadgetId") long gadgetId, @FieldMap Map<String, String> fields);

    // area: misc
}
