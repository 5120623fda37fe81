/*
 * Holds the booking form's last contact values in one Realm row, returned unchanged by the
 * getters.
 */
package com.lannoren.appmakerstorenative.data.user_realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The booking form's last entered contact values. A single record: its key is fixed.
 */
public class BookingFields extends RealmObject {

    /**
     * Fixed at 1 for every instance, so saving a new one by primary key replaces the earlier row
     * instead of adding another.
     */
    @PrimaryKey
    private long id = 1;
    private String email;
    private String name;
    private String phone;
    private String text;

    /**
     * Realm needs this empty constructor.
     */
    public BookingFields() {
    }

    public BookingFields(String email, String name, String phone, String text) {
        this.email = email;
        this.name = name;
        this.phone = phone;
        this.text = text;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getText() {
        return text;
    }
}
