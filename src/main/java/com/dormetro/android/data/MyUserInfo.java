/*
 * Contract for the current user's info: a load call and the nickname.
 */
package com.dormetro.android.data;

public interface MyUserInfo {
    public void getUserInfo();
    public String getNickname();
}
