/*
 * Chat room data: a member id list and a string info map, both created empty.
 */
package com.dormetro.android.chat.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Room {
    public ArrayList<String> member;
    public Map<String,String> groupInfo;

    public Room(){
        member = new ArrayList<>();
        groupInfo = new HashMap<>();
    }

}
