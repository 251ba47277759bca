/*
 * Stores the signed-in chat user's name, avata and suid in the private userInfo preferences.
 * getInstance keeps one instance per application context.
 */
package com.dormetro.android.chat.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.dormetro.android.chat.model.User;

/** Keeps the signed-in chat user's profile. */
public final class SharedPreferenceHelper {
    private static SharedPreferenceHelper instance;
    private final Context app;
    private final SharedPreferences preferences;

    private SharedPreferenceHelper(Context context) {
        app = context.getApplicationContext();
        preferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
    }

    public static synchronized SharedPreferenceHelper getInstance(Context context) {
        // one instance per application, so a new application (a new process) opens its own files
        if (instance == null || instance.app != context.getApplicationContext()) {
            // The application context is passed in, so the preferences and the stored context
            // never hold an activity.
            instance = new SharedPreferenceHelper(context.getApplicationContext());
        }
        return instance;
    }

    public void saveUserInfo(User user) {
        // The three keys are replaced together in one edit. apply returns at once and writes in
        // the background. A null value removes its key instead of storing it.
        preferences.edit()
                .putString("name", user.name)
                .putString("avata", user.avata)
                .putString("suid", user.suid)
                .apply();
    }
}
