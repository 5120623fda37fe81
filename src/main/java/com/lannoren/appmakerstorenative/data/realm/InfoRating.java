package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * One rating of an information item. Unconfirmed ratings wait for moderation on the server.
 */
public class InfoRating extends RealmObject {
    private long id;
    private long userId;
    private String name;
    private String comment;
    private int rate;
    private boolean confirmed;

    public String getName() {
        return name;
    }

    public String getComment() {
        return comment;
    }

    public int getRate() {
        return rate;
    }

    public boolean isConfirmed() {
        return confirmed;
    }
}
