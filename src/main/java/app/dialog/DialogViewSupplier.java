package app.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import n7.a_2;

import o7.l_2;

import app.R;

/**
 * Lazy source for ConfirmDialog's root view; it inflates dialog_input each time a() is called.
 */
final class DialogViewSupplier extends l_2 implements a_2 {
    final Context context;

    DialogViewSupplier(Context context) {
        super(0);
        this.context = context;
    }

    @Override
    public final View a() {
        // The null parent means the layout is inflated without attaching it, and its root layout
        // params are not applied.
        return LayoutInflater.from(this.context).inflate(R.LayoutRes.dialog_input, null);
    }

}
