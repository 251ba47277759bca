/*
 * Chat room with its own id and a member friend list that starts empty.
 */
package com.dormetro.android.chat.model;

public class Group extends Room{

    public String id;
    public ListFriend listFriend;

    public Group(){
        listFriend = new ListFriend();
    }
}
