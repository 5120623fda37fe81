package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * One condition: the choice of field is (or is not) the option input.
 */
public class Rules extends RealmObject {
    private long field;
    private String operator;
    private long input;

    public long getField() {
        return field;
    }

    public String getOperator() {
        return operator;
    }

    public long getInput() {
        return input;
    }
}
