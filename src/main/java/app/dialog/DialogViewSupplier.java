package app.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import com.dormetro.android.R;

/**
 * Lazy source for ConfirmDialog's root view; it inflates dialog_input each time invoke() is called.
 */
final class DialogViewSupplier extends Lambda implements Function0 {
    final Context context;

    DialogViewSupplier(Context context) {
        super(0);
        this.context = context;
    }

    @Override
    public final View invoke() {
        // The null parent means the layout is inflated without attaching it, and its root layout
        // params are not applied.
        return LayoutInflater.from(this.context).inflate(R.layout.dialog_input, null);
    }

}
