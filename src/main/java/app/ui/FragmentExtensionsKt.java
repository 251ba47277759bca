package app.ui;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public abstract class FragmentExtensionsKt {
    /**
     * Adds on top of whatever is already in frameId and records a back-stack entry, so Back
     * removes only this fragment.
     */
    public static final void addFragment(AppCompatActivity activity, Fragment fragment, int frameId) {
        FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        FragmentTransaction added = transaction.add(frameId, fragment);
        added.addToBackStack(null).commit();
    }

    public static final int colorOf(Activity activity, int colorId) {
        return activity.getColor(colorId);
    }

    /**
     * Unlike addFragment, removes the fragments already in frameId first; the back-stack entry
     * lets Back restore them.
     */
    public static final void replaceFragment(AppCompatActivity activity, Fragment fragment, int frameId) {
        FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        FragmentTransaction replaced = transaction.replace(frameId, fragment);
        replaced.addToBackStack(null).commit();
    }
}
