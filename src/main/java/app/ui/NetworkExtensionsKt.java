/*
 * Reports whether the active network is connected or connecting; when there is no active network,
 * the null info yields false.
 */
package app.ui;

import android.content.Context;
import android.net.NetworkInfo;

public abstract class NetworkExtensionsKt {
    public static final boolean isNetworkAvailable(Context context) {
        NetworkInfo activeNetworkInfo = ContextExtensionsKt.getConnectivityManager(context).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
