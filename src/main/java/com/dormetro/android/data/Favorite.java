/*
 * Contract for a set of favorited user ids: add, remove and a membership test.
 */
package com.dormetro.android.data;

public interface Favorite {
    public void addFav(String uid);
    public void removeFav(String uid);
    public boolean isContains(String uid);
}
