/*
 * A tag name with a checked flag that can travel through a Parcel and be sorted by name.
 * writeToParcel and the Parcel constructor must use the same field order, so any new field has to
 * be added to both at the same position.
 */
package com.lannoren.appmakerstorenative.gadgets.information;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

class TagInfoHolder implements Parcelable, Comparable<TagInfoHolder> {
    private boolean isChecked = false;

    private String name;

    TagInfoHolder(String tagName, boolean isChecked) {
        this.isChecked = isChecked;
        this.name = tagName;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public String getName() {
        return name;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag is written as one byte, 1 or 0, and read back as true for any nonzero value.
        dest.writeByte(this.isChecked ? (byte) 1 : (byte) 0);
        dest.writeString(this.name);
    }

    protected TagInfoHolder(Parcel in) {
        this.isChecked = in.readByte() != 0;
        this.name = in.readString();
    }

    public static final Parcelable.Creator<TagInfoHolder> CREATOR = new Parcelable.Creator<TagInfoHolder>() {
        @Override
        public TagInfoHolder createFromParcel(Parcel source) {
            return new TagInfoHolder(source);
        }

        @Override
        public TagInfoHolder[] newArray(int size) {
            return new TagInfoHolder[size];
        }
    };

    @Override
    public int compareTo(@NonNull TagInfoHolder another) {
        // Orders by String.compareTo on the names, which is case-sensitive. For example, "Zoo"
        // sorts before "apple" because uppercase letters have lower character codes.
        return this.name.compareTo(another.getName());
    }
}
