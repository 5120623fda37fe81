/*
 * Stores one form field in Realm as the server defines it. type names the kind of input, the flags
 * mark how the field behaves, and selectOptions and locations hold its related rows. Only getters
 * exist, so nothing here changes a field's definition.
 */
package com.lannoren.appmakerstorenative.data.gadget_item;

import com.lannoren.appmakerstorenative.data.realm.FormEditorLocation;
import com.lannoren.appmakerstorenative.data.realm.FormEditorSelectOption;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One field of a form editor gadget, as the server defines it.
 */
public class RealmFormEditorItem extends RealmObject {
    /**
     * Primary key: Realm keeps at most one row per id.
     */
    @PrimaryKey
    private long id;
    /**
     * No getter exposes it; it is only stored with the row.
     */
    private long gadgetId;
    private String type;
    private String title;
    private String titleHelp;
    private boolean keepAfterSubmit;
    private boolean mandatory;
    private boolean address;
    private boolean senderEmail;
    private boolean conditionalLogic;
    /**
     * Getters return the live RealmList, not a copy, so on a managed row any change through it
     * must happen inside a write transaction.
     */
    private RealmList<FormEditorSelectOption> selectOptions;
    private RealmList<FormEditorLocation> locations;

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleHelp() {
        return titleHelp;
    }

    public boolean isKeepAfterSubmit() {
        return keepAfterSubmit;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean isAddress() {
        return address;
    }

    public boolean isSenderEmail() {
        return senderEmail;
    }

    public boolean isConditionalLogic() {
        return conditionalLogic;
    }

    public RealmList<FormEditorSelectOption> getSelectOptions() {
        return selectOptions;
    }

    public RealmList<FormEditorLocation> getLocations() {
        return locations;
    }
}
