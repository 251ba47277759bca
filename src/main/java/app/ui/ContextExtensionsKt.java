/*
 * Fetches the system ConnectivityManager from any Context for Java callers, casting the untyped
 * getSystemService result.
 */
package app.ui;

import android.content.Context;
import android.net.ConnectivityManager;

public abstract class ContextExtensionsKt {
    public static final ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
