/*
 * Realm model of a percent discount that can also be passed in a Parcel, with toString giving its
 * display label. writeToParcel and CREATOR must use the same field order: id, title, percent.
 */
package com.lannoren.appmakerstorenative.data.realm;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;

import java.util.Locale;

/**
 * An additional discount (percent of the order) the user may pick on the order form.
 */
public class Discount extends RealmObject implements Parcelable {
    private long id;
    private String title;
    private float percent;

    public long getId() {
        return id;
    }

    public float getPercent() {
        return percent;
    }

    @Override
    public String toString() {
        // The percent is rounded half up to no decimals, and the locale is fixed to US so the
        // digits do not change with the device. For example, title Staff with percent 12.5 gives
        // Staff (13%).
        return String.format(Locale.US, "%s (%.0f%%)", title, percent);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeFloat(percent);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Discount> CREATOR = new Creator<Discount>() {
        @Override
        public Discount createFromParcel(Parcel in) {
            // The copy is a plain unmanaged object, attached to no Realm.
            Discount discount = new Discount();
            discount.id = in.readLong();
            discount.title = in.readString();
            discount.percent = in.readFloat();
            return discount;
        }

        @Override
        public Discount[] newArray(int size) {
            return new Discount[size];
        }
    };
}
