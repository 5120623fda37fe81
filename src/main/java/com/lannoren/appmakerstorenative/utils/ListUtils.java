/*
 * Null-tolerant emptiness check that takes any collection, not only lists.
 */
package com.lannoren.appmakerstorenative.utils;

import java.util.Collection;

public class ListUtils {

    // Null counts as empty
    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }
}
