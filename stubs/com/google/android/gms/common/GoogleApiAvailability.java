// Stand-in for Google Play services' GoogleApiAvailability (com.google.android.gms.common, from
// play-services-base). The real check reads the installed Play services package and verifies it
// against Google's signing certificates (tried here: under Robolectric the served basement's
// GoogleApiAvailabilityLight only fails, first on the manifest's version tag, then for want of a
// Google-signed package), so it can't answer on this host. This one reports what the device has:
// deviceStatus, which the start and the tests set like a device would (default: present).
// ConnectionResult comes from the served play-services-basement.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    /** What the device's Play services report: a ConnectionResult code. */
    public static volatile int deviceStatus = ConnectionResult.SUCCESS;

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return deviceStatus;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        // OK only dismisses, while the SDK's dialog sends the user to the Play Store or settings.
        return new AlertDialog.Builder(activity)
                .setMessage(message(errorCode))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    public void showErrorNotification(Context context, int errorCode) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("gms", "Google Play services", NotificationManager.IMPORTANCE_DEFAULT));
        manager.notify(39789, new Notification.Builder(context, "gms")
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(message(errorCode))
                .build());
    }

    private static String message(int errorCode) {
        return "Google Play services: " + new ConnectionResult(errorCode);
    }
}
