package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * A place of a location field: a preset place from the list, or the current location (id -1).
 */
public class FormEditorLocation extends RealmObject {
    private long id;
    private String title;
    private String address;
    private String latitude;
    private String longitude;

    public FormEditorLocation() {
    }

    public FormEditorLocation(long id, String title) {
        this.id = id;
        this.title = title;
    }

    // Not a list place, so it carries no id.
    public FormEditorLocation(String title, String address, String latitude, String longitude) {
        this(-1, title);
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAddress() {
        return address;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    // The spinner shows it by toString.
    @Override
    public String toString() {
        return title;
    }
}
