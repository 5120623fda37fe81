// Stand-in for Places: a picked place (address and point), Parcelable to travel in a result Intent; see README.
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/**
 * In the library Place is an interface; here it is a concrete Parcelable class that any code can
 * build with its constructor.
 */
public class Place implements Parcelable {

    private final CharSequence mAddress;
    private final LatLng mLatLng;

    public Place(CharSequence address, LatLng latLng) {
        mAddress = address;
        mLatLng = latLng;
    }

    public CharSequence getAddress() {
        return mAddress;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAddress == null ? null : mAddress.toString());
        dest.writeDouble(mLatLng.latitude);
        dest.writeDouble(mLatLng.longitude);
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in.readString(), new LatLng(in.readDouble(), in.readDouble()));
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };
}
