/*
 * Opens the app's private "SisPref" SharedPreferences for a given Context. clearAll removes the
 * login, refresh, user and push entries in one editor and then sets the app-wide saved token to
 * "". This clears the stored token entries and the in-memory copy in one call.
 */
package com.dormetro.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dormetro.android.SisApp;

public final class PrefManager {
    /**
     * Companion declares no members and only has a private constructor.
     */
    public static final Companion companion = new Companion();

    private final Context context;

    public PrefManager(Context context) {
        this.context = context;
    }

    public static final class Companion {
        private Companion() {
        }
    }

    public final SharedPreferences getPreferences() {
        // Every call opens the same "SisPref" file.
        return this.context.getSharedPreferences("SisPref", Context.MODE_PRIVATE);
    }

    /**
     * 프리퍼런스 초기화
     */

    public final void clearAll() {
        LogUtil.instance.logDebugWithTag("PreManager", "PreManager. clearAll.");
        SharedPreferences preferences = getPreferences();

        SharedPreferences.Editor edit = preferences.edit();
        edit.remove("user_info");
        edit.remove("USER_INFO_DETAIL");
        edit.remove("login_token");
        edit.remove("login_refresh_token");
        edit.remove("pc_token");
        edit.remove("refresh_token");
        edit.remove("push_info");
        edit.remove("push_state");
        edit.remove("push_preview");
        edit.remove("push_agree");
        // commit writes to storage synchronously, so the keys are gone before the in-memory token
        // is reset.
        edit.commit();

        SisApp.Companion.setSavedToken("");
    }
}
