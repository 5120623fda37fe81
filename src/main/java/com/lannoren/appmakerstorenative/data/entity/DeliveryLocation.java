/*
 * Holds one delivery address with its server id and passes it between Android components as a
 * Parcelable. The constructor sets only the address, so id stays 0. writeToParcel writes id then
 * address, and createFromParcel reads them back in that same order; changing one side without the
 * other would misread the parcel.
 */
package com.lannoren.appmakerstorenative.data.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A delivery address of the user; id 0 until the server has saved it.
 */
public class DeliveryLocation implements Parcelable {
    private long id;
    private String address;

    public DeliveryLocation(String address) {
        this.address = address;
    }

    public long getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(address);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DeliveryLocation> CREATOR = new Creator<DeliveryLocation>() {
        @Override
        public DeliveryLocation createFromParcel(Parcel in) {
            // Starts with a null address; both fields are then overwritten from the parcel.
            DeliveryLocation location = new DeliveryLocation(null);
            location.id = in.readLong();
            location.address = in.readString();
            return location;
        }

        @Override
        public DeliveryLocation[] newArray(int size) {
            return new DeliveryLocation[size];
        }
    };
}
