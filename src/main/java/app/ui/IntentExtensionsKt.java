/*
 * Reads a serializable extra from an intent by key, giving null when the key is absent.
 */
package app.ui;

import android.content.Intent;

import java.io.Serializable;

public abstract class IntentExtensionsKt {
    public static final Serializable getSerializable(Intent intent, String key, Class mClass) {
        return intent.getSerializableExtra(key);
    }
}
