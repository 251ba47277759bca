/*
 * Wraps a friend list and looks friends up by id, returning either their avatar or the Friend
 * itself.
 */
package com.dormetro.android.chat.model;

import java.util.ArrayList;

public class ListFriend {

    private ArrayList<Friend> listFriend;

    public ListFriend(){
        listFriend = new ArrayList<>();
    }

    public String getAvataById(String id){
        // Scans in list order, so with duplicate ids the first match wins; no match yields an
        // empty string.
        for(final Friend friend: listFriend){
            if (id.equals(friend.id)) return friend.avata;
        }
        return "";
    }

    public Friend getFriendById(String id){
        for(final Friend friend: listFriend){
            if (id.equals(friend.id)) return friend;
        }
        return null;
    }

    public ArrayList<Friend> getListFriend() {
        return listFriend;
    }

    public void setListFriend(ArrayList<Friend> listFriend) {
        this.listFriend = listFriend;
    }
}
