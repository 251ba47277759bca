/*
 * Holds the current user's profile attributes, with body type, drinking, smoking and position
 * stored as enum values, behind the MyUserInfo interface.
 */
package com.dormetro.android.data;

import com.dormetro.android.enumtype.BodyType;
import com.dormetro.android.enumtype.Drinking;
import com.dormetro.android.enumtype.Position;
import com.dormetro.android.enumtype.Smoking;

import java.util.List;

public final class MyUserInfoImpl implements MyUserInfo {

    private List<String> likes;
    private String nickname;
    private Integer age;
    private String instagram;
    private Integer height;
    private Position position;
    private BodyType bodyType;
    private Smoking smoking;
    private Drinking drinking;
    private List<String> characters;
    private String interest;
    private String message;

    @Override
    public void getUserInfo() {

    }

    @Override
    public String getNickname() {
        return nickname;
    }

    public final User getUser() {
        // Builds a new default User on each call; none of the fields above are copied into it.
        return new User();
    }
}
