/*
 * Stores one kept field value as a Realm object. Its primary key joins the gadget, token and field
 * id, so records with the same three values share one key.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The last sent value of a keep-after-submit field, per gadget and token.
 */
public class FormEditorItemKeep extends RealmObject {
    @PrimaryKey
    private String key;
    private long gadgetId;
    private String token;
    private long fieldId;
    private String type;
    private String value;

    /**
     * Realm needs a no-argument constructor; this one leaves the key null.
     */
    public FormEditorItemKeep() {
    }

    public FormEditorItemKeep(long gadgetId, String token, long fieldId, String type, String value) {
        // For gadget 7, token "abc" and field 12, the key is "7/abc/12".
        this.key = gadgetId + "/" + token + "/" + fieldId;
        this.gadgetId = gadgetId;
        this.token = token;
        this.fieldId = fieldId;
        this.type = type;
        this.value = value;
    }

    public long getFieldId() {
        return fieldId;
    }

    public String getValue() {
        return value;
    }
}
