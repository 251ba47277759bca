/*
 * Base for dialogs built from an AlertDialog.Builder that a subclass supplies. createDialog asks
 * createBuilder for the builder, applies the cancelable flag and builds the dialog. It stores the
 * dialog in the dialog field and, when transparentBackground is on, clears the window background
 * before returning it. Both flags start true, and createDialog reads them when it runs, so
 * setCancelable2 only affects dialogs built after it is called.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import kotlin.jvm.internal.Intrinsics;

public abstract class BaseDialogController {
    private boolean cancelable;
    /**
     * Null until createDialog or setDialog runs, so code that dismisses through getDialog must
     * allow for null.
     */
    private AlertDialog dialog;
    private boolean transparentBackground;

    public abstract AlertDialog.Builder createBuilder();

    /**
     * Every call builds a new AlertDialog and overwrites the stored one, so getDialog returns only
     * the latest.
     */
    public AlertDialog createDialog() {
        AlertDialog.Builder builder = createBuilder();
        builder.setCancelable(this.isCancelable());
        this.setDialog(builder.create());
        if (this.isTransparentBackground()) {
            Dialog current = this.getDialog();
            if (current != null) {
                Window window = current.getWindow();
                if (window != null) {
                    // Only the layout's own background shows.
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
            }
        }

        AlertDialog result = this.getDialog();
        // Throws if the stored dialog is null, so callers get either a non-null dialog or an
        // exception.
        Intrinsics.checkNotNull(result);
        return result;
    }

    public boolean isCancelable() {
        return this.cancelable;
    }

    public AlertDialog getDialog() {
        return this.dialog;
    }

    public boolean isTransparentBackground() {
        return this.transparentBackground;
    }

    public BaseDialogController() {
        this.cancelable = true;
        this.transparentBackground = true;
    }

    public void setCancelable2(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }
}
