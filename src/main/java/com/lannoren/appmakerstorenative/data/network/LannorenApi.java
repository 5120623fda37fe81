/*
 * Declares the backend's HTTP endpoints as a Retrofit 1 interface whose methods block and return
 * converted bodies. The request classes call these methods from loadDataFromNetwork via
 * getService(), filling apiVersion from R.string.api_version and appUid from R.string.api_key. A
 * non-2xx answer makes a call throw RetrofitError, which AppSpiceManager.ErrorRequestListener
 * later unpacks into status and ErrorResponse. Methods typed Response hand back the raw reply
 * unparsed; the others are converted from JSON into the declared type, generic element types
 * included.
 */
package com.lannoren.appmakerstorenative.data.network;

import com.lannoren.appmakerstorenative.data.entity.Captcha;
import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation;
import com.lannoren.appmakerstorenative.data.entity.PromoCarts;
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.data.entity.RequestAccessModel;
import com.lannoren.appmakerstorenative.data.entity.login.SignUpModel;
import com.lannoren.appmakerstorenative.data.entity.login.SocialModel;
import com.lannoren.appmakerstorenative.data.realm.Country;
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartResponse;
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder;
import com.lannoren.appmakerstorenative.data.entity.TakeAwayUpdateCartEntity;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.lannoren.appmakerstorenative.data.realm.TakeAwayTabsGadgetItems;
import com.lannoren.appmakerstorenative.data.realm.RealmAppContent;
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.data.realm.RealmPromoContent;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;

import java.util.ArrayList;

import com.lannoren.appmakerstorenative.gadgets.booking.BookingCreateJson;

import java.util.Map;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem;
import com.lannoren.appmakerstorenative.data.realm.InfoRating;
import com.google.gson.JsonObject;

import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.Part;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedOutput;
import retrofit.http.PUT;
import retrofit.http.POST;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Field;
import retrofit.http.FieldMap;
import retrofit.http.Body;
import retrofit.client.Response;
import retrofit.http.DELETE;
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

    // App status, content and gadgets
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

    /**
     * Same path as getGadget with /promo appended; the promo's carts come separately from
     * getPromoCarts.
     */
    @GET("/api/{apiVersion}/apps/{appUid}/gadgets/{gadgetId}/promo")
    RealmPromoContent getPromoContent(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Path("gadgetId") long gadgetId);

    // Users
    @FormUrlEncoded
    @POST("/api/{apiVersion}/apps/{appUid}/users/login")
    UserToken login(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Field("login") String login, @Field("password") String password);

    @POST("/api/{apiVersion}/apps/{appUid}/users")
    UserToken signUp(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Body SignUpModel model);

    @GET("/api/{apiVersion}/apps/{appUid}/users/me")
    RealmUser getUserProfile(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid);

    @PUT("/api/{apiVersion}/apps/{appUid}/users/me")
    RealmUser updateUser(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Body SignUpModel model);

    @FormUrlEncoded
    @POST("/api/{apiVersion}/apps/{appUid}/users/me/password")
    Response changePassword(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Field("old_password") String oldPassword, @Field("password") String password);

    /**
     * The body is a bare JSON boolean; a JSON null converts to a null Boolean, not false.
     */
    @GET("/api/{apiVersion}/apps/{appUid}/users/me/exists")
    Boolean endUserExists(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid);

    @FormUrlEncoded
    @POST("/api/{apiVersion}/apps/{appUid}/users/me/phone")
    Response confirmPhone(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Field("phone") String phone, @Field("code") String code);

    /**
     * Link and unlink both answer with a SocialModel. Unlink names the provider in the path and
     * sends no body.
     */
    @POST("/api/{apiVersion}/apps/{appUid}/users/me/social")
    SocialModel linkSocial(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Body SocialModel model);

    @DELETE("/api/{apiVersion}/apps/{appUid}/users/me/social/{provider}")
    SocialModel unlinkSocial(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Path("provider") String provider);

    /**
     * The int type is sent as decimal text, so type 1 with login "x" gives type=1&login=x.
     */
    @FormUrlEncoded
    @POST("/api/{apiVersion}/apps/{appUid}/users/password/code")
    Response forgotPassword(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Field("type") int type, @Field("login") String login);

    /**
     * Retrofit 1 drops a field whose argument is null, so a reset with a null phone sends only
     * password and code.
     */
    @FormUrlEncoded
    @POST("/api/{apiVersion}/apps/{appUid}/users/password/reset")
    Response resetPassword(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Field("password") String password, @Field("code") String code, @Field("phone") String phone);

    @GET("/api/{apiVersion}/apps/{appUid}/countries")
    Country.CountryList getCountries(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid);

    @GET("/api/{apiVersion}/apps/{appUid}/captcha")
    Captcha getCaptcha(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid);

    /**
     * The RequestAccessModel goes out as JSON, and a successful reply is converted to
     * ErrorResponse.
     */
    @POST("/api/{apiVersion}/apps/{appUid}/access-requests")
    ErrorResponse requestAccess(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Body RequestAccessModel model);

    /**
     * The element type comes from the method's generic return type, so Gson builds
     * DeliveryLocation objects rather than maps.
     */
    @GET("/api/{apiVersion}/apps/{appUid}/users/me/delivery-locations")
    ArrayList<DeliveryLocation> getDeliveryLocations(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid);

    // Information items
    String INFO = "/api/{apiVersion}/apps/{appUid}/gadgets/{gadgetId}/information_items";

    /** data: JSON {"widget_information_data": {...}, "remove_contacts": [...]}; picture may be null. */
    @Multipart
    @POST(INFO)
    RealmInformationItem createInformationItem(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Path("gadgetId") long gadgetId,
                                               @Part("data") TypedOutput data, @Part("picture") TypedFile picture);

    /**
     * Multipart: data carries the JSON text and picture carries the file, and a null picture adds
     * no part. INFO + "/{itemId}" is a compile-time constant, which annotation values require, so
     * INFO and TA must stay constant String expressions.
     */
    @Multipart
    @PUT(INFO + "/{itemId}")
    RealmInformationItem updateInformationItem(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Path("gadgetId") long gadgetId,
                                               @Path("itemId") long itemId, @Part("data") TypedOutput data, @Part("picture") TypedFile picture);

    /**
     * Takes a ready JsonObject as the body, so whoever builds it sets the rating's field names.
     */
    @POST(INFO + "/{itemId}/ratings")
    InfoRating createInformationRating(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Path("gadgetId") long gadgetId,
                                       @Path("itemId") long itemId, @Body JsonObject body);

    // Take-away
    String TA = "/api/{apiVersion}/apps/{appUid}/take_away";

    /**
     * A null categoryId, query or type is left out of the query string, while page, an int, is
     * always sent. For example, page 2 with only query "pizza" gives ?page=2&query=pizza.
     */
    @GET(TA + "/{gadgetId}/items")
    RealmTakeAwayItem.TakeAwayGadgetItemWrapper getTakeAwayItems(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Path("gadgetId") long gadgetId, @Query("category_id") Long categoryId, @Query("page") int page, @Query("query") String query, @Query("type") String type);

    /**
     * Unlike getTakeAwayItems, there is no gadget id in the path; a null query is omitted.
     */
    @GET(TA + "/items")
    RealmTakeAwayItem.TakeAwayGadgetItemWrapper searchTakeAwayItems(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Query("page") int page, @Query("query") String query);

    /**
     * next is sent as true or false, and a null categoryId is dropped from the query.
     */
    @GET(TA + "/{gadgetId}/categories/neighbour")
    RealmTakeAwayItem getTakeAwayNeighbourCategory(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Path("gadgetId") long gadgetId, @Query("category_id") Long categoryId, @Query("next") boolean next);

    @GET(TA + "/{gadgetId}/tabs")
    TakeAwayTabsGadgetItems getTakeAwayTabs(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Path("gadgetId") long gadgetId);

    /**
     * add is sent as the text true or false, so removing item 42 gives item_id=42&add=false.
     */
    @FormUrlEncoded
    @POST(TA + "/{gadgetId}/cart/items")
    TakeAwayAddToCartResponse changeTakeAwayCart(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Path("gadgetId") long gadgetId, @Field("item_id") long itemId, @Field("add") boolean add);

    @GET(TA + "/{gadgetId}/cart")
    TakeAwayOrder getTakeAwayCart(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Path("gadgetId") long gadgetId);

    /**
     * Sends the cart changes as a JSON body and returns the reply unparsed.
     */
    @PUT(TA + "/{gadgetId}/cart")
    Response updateTakeAwayCart(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Path("gadgetId") long gadgetId, @Body TakeAwayUpdateCartEntity body);

    @FormUrlEncoded
    @POST(TA + "/{gadgetId}/cart/process")
    Response processTakeAwayCart(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Path("gadgetId") long gadgetId, @Field("payment") String payment);

    /**
     * The invoice and points purchases post with no parameters beyond the path.
     */
    @POST(TA + "/{gadgetId}/orders/invoice")
    Response requestTakeAwayInvoice(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Path("gadgetId") long gadgetId);

    @POST(TA + "/{gadgetId}/orders/points")
    Response purchaseTakeAwayWithPoints(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Path("gadgetId") long gadgetId);

    /**
     * The Stripe and PayPal purchases each send a single form field, token or payment_id
     * respectively.
     */
    @FormUrlEncoded
    @POST(TA + "/{gadgetId}/orders/stripe")
    Response purchaseTakeAwayWithStripe(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Path("gadgetId") long gadgetId, @Field("token") String token);

    @FormUrlEncoded
    @POST(TA + "/{gadgetId}/orders/paypal")
    Response purchaseTakeAwayWithPaypal(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Path("gadgetId") long gadgetId, @Field("payment_id") String paymentId);

    @GET(TA + "/{gadgetId}/orders")
    TakeAwayOrder.Orders getTakeAwayOrders(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Path("gadgetId") long gadgetId);

    /**
     * Sits among the take-away calls but posts to users/me/delivery-locations, the same path
     * getDeliveryLocations reads.
     */
    @POST("/api/{apiVersion}/apps/{appUid}/users/me/delivery-locations")
    DeliveryLocation createDeliveryLocation(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Body DeliveryLocation location);

    // Promo
    @GET("/api/{apiVersion}/apps/{appUid}/gadgets/{gadgetId}/promo/carts")
    PromoCarts getPromoCarts(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid, @Path("gadgetId") long gadgetId);

    // Booking and form editor
    @POST("/api/{apiVersion}/apps/{appUid}/gadgets/{gadgetId}/bookings")
    Response createBooking(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid,
                           @Path("gadgetId") long gadgetId, @Body BookingCreateJson body);

    @FormUrlEncoded
    @POST("/api/{apiVersion}/apps/{appUid}/gadgets/{gadgetId}/forms")
    Response sendForm(@Path("apiVersion") String apiVersion, @Path("appUid") String appUid,
                      @Path("gadgetId") long gadgetId, @FieldMap Map<String, String> fields);
}
