/*
 * Static helpers over a Realm for rating display: they look up a gadget's rating image, turn a
 * list of ratings into a whole-star average, and decide whether the current user has already rated
 * an information item. The lookups use the caller's Realm instance and keep no state of their own.
 */
package com.lannoren.appmakerstorenative.gadgets.information;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem;
import com.lannoren.appmakerstorenative.data.realm.InfoRating;
import com.lannoren.appmakerstorenative.data.realm.RatedInfoItem;
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;

import io.realm.Realm;

import java.util.List;

abstract class RatingBarUtils {

    /**
     * Get rating image from appropriate gadget
     */
    static String getImageUrl(Realm realm, long gadgetId) {
        RealmGadget realmGadget = realm.where(RealmGadget.class)
                .equalTo("id", gadgetId).findFirst();
        if (realmGadget != null) {
            return realmGadget.getRatingImage();
        }
        return null;
    }

    /**
     * Sums the rates as a float, rounds the mean and floors the result at 1. For example, rates 2,
     * 3 and 3 give 8/3 = 2.67, which rounds to 3. An empty list gives 0/0 = NaN, Math.round
     * returns 0 for that, and the result is 1.
     */
    static int getAverageRating(List<InfoRating> ratings) {
        float rating = 0;
        for (InfoRating ratingItem : ratings) {
            rating += ratingItem.getRate();
        }
        return Math.max(Math.round(rating / ratings.size()), 1);
    }

    /**
     * Returns false unless app protection is on and a user token is authorized. Otherwise the item
     * counts as rated if a local RatedInfoItem for the user lists its id, or if the stored item
     * holds a rating with the user's id.
     */
    static boolean isItemRated(Realm realm, long itemId) {
        RealmAppStatus realmAppStatus = RealmAppStatus.getInstance();
        boolean isItemRemoteRated = false;
        boolean isItemLocallyRated = false;
        if (realmAppStatus.isProtection() && UserToken.isAuthorized()) {
            RealmUser user = RealmUser.getUser();
            if (user != null) {
                long userId = user.getId();
                RatedInfoItem ratedInfoItem = realm.where(RatedInfoItem.class)
                        .equalTo("userId", userId)
                        .equalTo("ratedItemsIds.value", itemId)
                        .findFirst();
                isItemLocallyRated = ratedInfoItem != null;

                RealmInformationItem realmInformationItem = realm.where(RealmInformationItem.class)
                        .equalTo("id", itemId)
                        .equalTo("ratings.userId", userId)
                        .findFirst();
                isItemRemoteRated = realmInformationItem != null;
            }
        }
        return isItemLocallyRated || isItemRemoteRated;
    }
}
