/*
 * Converts a user from JSON with a plain Gson, then parses its birthdate string into epoch
 * milliseconds using a shared date format. The user is left as Gson built it when the string is
 * empty or unparsable.
 */
package com.lannoren.appmakerstorenative.data.network;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Reads a user and turns its "yyyy-MM-dd" birthdate into epoch milliseconds (birth).
 */
public class RealmUserDeserializer implements JsonDeserializer<RealmUser> {

    /**
     * SimpleDateFormat is not thread-safe, so every use of this public instance must lock on it.
     * It reads dates as midnight in the device's default time zone.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    private final Gson mGson;

    /**
     * gson: one without this deserializer.
     */
    public RealmUserDeserializer(Gson gson) {
        mGson = gson;
    }

    @Override
    public RealmUser deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // mGson must not have this deserializer registered for RealmUser, or this call would
        // re-enter deserialize endlessly.
        RealmUser user = mGson.fromJson(json, RealmUser.class);
        if (user != null && !TextUtils.isEmpty(user.getBirthdateStr())) {
            try {
                synchronized (DATE_FORMAT) {
                    user.setBirth(DATE_FORMAT.parse(user.getBirthdateStr()).getTime());
                }
            } catch (ParseException ignore) {
                // birth stays 0: no date shown
            }
        }
        return user;
    }
}
