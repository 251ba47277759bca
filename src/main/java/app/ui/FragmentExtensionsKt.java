/*
 * Helpers that commit fragment transactions through an activity's support fragment manager, each
 * added to the back stack so that back reverses it, and that resolve a color resource id to a
 * color int.
 */
package app.ui;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public abstract class FragmentExtensionsKt {
    public static final void addFragment(AppCompatActivity activity, Fragment fragment, int frameId) {
        activity.getSupportFragmentManager().beginTransaction().add(frameId, fragment).addToBackStack(null).commit();
    }

    public static final int colorOf(Activity activity, int colorId) {
        return activity.getColor(colorId);
    }

    public static final void replaceFragment(AppCompatActivity activity, Fragment fragment, int frameId) {
        activity.getSupportFragmentManager().beginTransaction().replace(frameId, fragment).addToBackStack(null).commit();
    }
}
