/*
 * Holds a take-away cart or a placed order as parsed from the server, and passes it between
 * Android components as a single JSON string made with ApiModule's Gson. writeToParcel writes that
 * string and createFromParcel parses it back, so every field, nested OrderItem lists included,
 * travels without per-field parcel code.
 */
package com.lannoren.appmakerstorenative.data.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.lannoren.appmakerstorenative.dagger.ApiModule;

import java.util.ArrayList;
import java.util.List;

/**
 * A take-away cart as the server computes it, or a placed order (number and date set).
 */
public class TakeAwayOrder implements Parcelable {
    public List<OrderItem> items;
    // The take-away gadgets the cart is tied to.
    public List<Long> widgets;
    public float taxPercent;
    public boolean taxIsIncluded;
    public String taxTitle;
    public String totalPrice;
    public String number;
    public String date;

    /**
     * A named subclass gives a list of orders a concrete class, so the element type can be passed
     * as a plain class despite generic erasure.
     */
    public static class Orders extends ArrayList<TakeAwayOrder> {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ApiModule.createGson().toJson(this));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TakeAwayOrder> CREATOR = new Creator<TakeAwayOrder>() {
        @Override
        public TakeAwayOrder createFromParcel(Parcel in) {
            return ApiModule.createGson().fromJson(in.readString(), TakeAwayOrder.class);
        }

        @Override
        public TakeAwayOrder[] newArray(int size) {
            return new TakeAwayOrder[size];
        }
    };
}
