/*
 * Realm record of the signed-in user in the user realm: profile fields, the birth date in two
 * forms, custom field values and per-gadget points. getUser reads a detached copy. clear removes
 * stored users through deleteCascade, which deletes the owned avatar, custom field and point rows
 * before the user itself. setBirth is the only setter; the other fields come from parsing.
 */
package com.lannoren.appmakerstorenative.data.user_realm;

import android.text.TextUtils;

import com.lannoren.appmakerstorenative.data.entity.login.SocialModel;
import com.lannoren.appmakerstorenative.data.realm.EndUserCustomField;
import com.lannoren.appmakerstorenative.data.realm.Photo;
import com.lannoren.appmakerstorenative.managers.RealmUtils;

import java.util.List;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

/**
 * The signed-in user, kept in the user realm. Parsed by RealmUserDeserializer.
 */
public class RealmUser extends RealmObject {

    @PrimaryKey
    private long id;
    private String login;
    private String email;
    private String firstName;
    private String lastName;
    private String phone;
    private String city;
    private String zip;
    private String address;
    private String contactEmail;
    private Photo avatar;
    // null: not given
    private Boolean female;
    // "yyyy-MM-dd" as sent; birth is the same day in epoch milliseconds (0: none)
    private String birthdate;
    private long birth;
    private long countryId;
    private String countryName;
    private boolean teamMember;
    private int locationsCount;
    private int totalPoints;
    /**
     * These lists start empty, so an object built in code has no null lists.
     */
    private RealmList<EndUserCustomField> customFields = new RealmList<>();
    // available points per take-away gadget
    private RealmList<PointDetails> points = new RealmList<>();
    // linked social accounts, only in the profile reply
    @Ignore
    private List<SocialModel> socialModelsList;

    /**
     * A detached copy of the stored user, or null when nobody is signed in.
     */
    public static RealmUser getUser() {
        Realm realm = RealmUtils.getUserRealm();
        try {
            RealmUser user = realm.where(RealmUser.class).findFirst();
            // The copy is needed because the managed object can no longer be used once the realm
            // is closed in finally.
            return user == null ? null : realm.copyFromRealm(user);
        } finally {
            realm.close();
        }
    }

    /**
     * Removes any stored user.
     */
    public static void clear() {
        Realm realm = RealmUtils.getUserRealm();
        realm.executeTransaction(r -> {
            // Deletes every stored user row, not only the first.
            for (RealmUser user : r.where(RealmUser.class).findAll()) {
                user.deleteCascade();
            }
        });
        realm.close();
    }

    /**
     * Deletes this managed user with its avatar and custom field values. Call in a transaction.
     */
    public void deleteCascade() {
        // Children go first, because once deleteFromRealm runs on this user its fields can no
        // longer be read.
        if (avatar != null) {
            avatar.deleteFromRealm();
        }
        if (customFields != null) {
            // The loop runs backwards because deleting a row also removes it from this list. With
            // size 3, the indices 2, 1 and 0 each stay valid, while going forwards would skip
            // every second row.
            for (int i = customFields.size() - 1; i >= 0; i--) {
                customFields.get(i).deleteFromRealm();
            }
        }
        if (points != null) {
            for (int i = points.size() - 1; i >= 0; i--) {
                points.get(i).deleteFromRealm();
            }
        }
        deleteFromRealm();
    }

    public void setBirth(long birth) {
        this.birth = birth;
    }

    public long getId() {
        return id;
    }

    public String getLogin() {
        return login;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * For example, Ann and Lee give "Ann Lee", and a null first name with Lee gives "Lee" after
     * the trim. An empty or null last name returns the first name untrimmed, or "" if the first
     * name is null.
     */
    public String getFullName() {
        String first = firstName == null ? "" : firstName;
        return TextUtils.isEmpty(lastName) ? first : (first + " " + lastName).trim();
    }

    public String getPhone() {
        return phone;
    }

    public String getCity() {
        return city;
    }

    public String getZip() {
        return zip;
    }

    public String getAddress() {
        return address;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public Photo getAvatar() {
        return avatar;
    }

    public Boolean isFemale() {
        return female;
    }

    public String getBirthdateStr() {
        return birthdate;
    }

    public long getBirth() {
        return birth;
    }

    public long getCountryId() {
        return countryId;
    }

    public String getCountryName() {
        return countryName;
    }

    public boolean isTeamMember() {
        return teamMember;
    }

    public int getLocationsCount() {
        return locationsCount;
    }

    public int getTotalPoints() {
        return totalPoints;
    }

    public List<EndUserCustomField> getCustomFields() {
        return customFields;
    }

    /**
     * Null on a copy from getUser, since the field is not stored.
     */
    public List<SocialModel> getSocialModelsList() {
        return socialModelsList;
    }
}
