/*
 * Stores one node of an information gadget's tree in Realm. A category lists the ids of its
 * children in items, and each entry points up through parentId or categoryId. getTagsFromList
 * formats the tags for display and getRatings creates its list on first use. deleteCascade removes
 * the rows the entry owns, so none are left behind when the entry itself is deleted.
 */
package com.lannoren.appmakerstorenative.data.gadget_item;

import android.text.TextUtils;

import com.lannoren.appmakerstorenative.data.realm.InfoRating;
import com.lannoren.appmakerstorenative.data.realm.RealmContact;
import com.lannoren.appmakerstorenative.data.realm.RealmLong;
import com.lannoren.appmakerstorenative.data.realm.RealmString;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One entry of an information gadget: a category (type "category", under parentId) or an item
 * (type "item", under categoryId). 0 means the gadget root.
 */
public class RealmInformationItem extends RealmObject {
    /**
     * Primary key: the ids held in items refer to this value.
     */
    @PrimaryKey
    private long id;
    private long gadgetId;
    private String type;
    private long categoryId;
    private long parentId;
    private int position;
    private String title;
    /** Upper-cased title the search matches by prefix. */
    private String searchableTitle;
    private String description;
    private String address;
    /**
     * Boxed, so an entry with no place keeps null instead of 0, which is a real coordinate.
     */
    private Double latitude;
    private Double longitude;
    /** Metres to the last location fix, written on the device. */
    private int distance;
    private String originalPhoto;
    private String largePhoto;
    private boolean teamAdding;
    private boolean teamEditing;
    private RealmList<RealmString> tags;
    private RealmList<RealmContact> contacts;
    private RealmList<InfoRating> ratings;
    /** Ids of the entries directly under this category. */
    private RealmList<RealmLong> items;

    public long getId() {
        return id;
    }

    public long getGadgetId() {
        return gadgetId;
    }

    public String getType() {
        return type;
    }

    /**
     * Any other type, null included, counts as not a category.
     */
    public boolean isCategory() {
        return "category".equals(type);
    }

    public long getCategoryId() {
        return categoryId;
    }

    public long getParentId() {
        return parentId;
    }

    public boolean isTeamAdding() {
        return teamAdding;
    }

    public boolean isTeamEditing() {
        return teamEditing;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAddress() {
        return address;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    /**
     * On a managed row, this setter must run inside a write transaction, as with any Realm field.
     */
    public void setDistance(int distance) {
        this.distance = distance;
    }

    public String getOriginalPhoto() {
        return originalPhoto;
    }

    public String getLargePhoto() {
        return largePhoto;
    }

    public RealmList<RealmString> getTags() {
        return tags;
    }

    /** Tag names joined with ", ", or null without tags. */
    public CharSequence getTagsFromList() {
        // Null and empty lists both give null, so callers can hide the tags with a single check;
        // e.g. tags A and B give "A, B".
        if (tags == null || tags.isEmpty()) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (RealmString tag : tags) {
            names.add(tag.getValue());
        }
        return TextUtils.join(", ", names);
    }

    public List<RealmContact> getContacts() {
        return contacts;
    }

    public List<RealmLong> getItems() {
        return items;
    }

    public RealmList<InfoRating> getRatings() {
        // Creates an empty list when none is set, so callers never get null.
        if (ratings == null) {
            ratings = new RealmList<>();
        }
        return ratings;
    }

    /** Deletes the rows this entry owns; call before deleteFromRealm. */
    public void deleteCascade() {
        // Treats the four owned lists the same way and skips any that is null.
        for (List<? extends RealmObject> owned : Arrays.asList(tags, contacts, ratings, items)) {
            if (owned != null) {
                // Iterates over a copy: deleteFromRealm also removes the object from the managed
                // list, so walking the live list while deleting would skip elements or fail.
                for (RealmObject o : new ArrayList<>(owned)) {
                    o.deleteFromRealm();
                }
            }
        }
    }
}
