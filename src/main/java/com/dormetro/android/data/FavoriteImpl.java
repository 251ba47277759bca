/*
 * In-memory favorites kept in a LinkedHashSet, so ids stay unique and keep the order in which they
 * were added.
 */
package com.dormetro.android.data;

import com.dormetro.android.utils.LogUtil;

import java.util.LinkedHashSet;
import java.util.Set;

public final class FavoriteImpl implements Favorite {

    private final Set<String> favorite = new LinkedHashSet<>();

    @Override
    public void addFav(String uid) {
        // Adding an id that is already present changes nothing and only writes a debug log.
        if (!favorite.contains(uid)) {
            favorite.add(uid);
        }
        else LogUtil.instance.logDebugWithTag("Favorite", "addFav, 존재하던 uid");
    }

    @Override
    public boolean isContains(String uid) {
        if (favorite.contains(uid)) return true;
        else return false;
    }

    @Override
    public void removeFav(String uid) {
        // Removing an absent id likewise leaves the set as it is and just logs.
        if (favorite.contains(uid)) {
            favorite.remove(uid);
        }
        else LogUtil.instance.logDebugWithTag("Favorite", "removeFav, 없는 uid");
    }

}
