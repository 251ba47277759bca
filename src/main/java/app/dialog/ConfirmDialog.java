package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import d7.i_2;

import n7.a_2;

import o7.k_2;
import o7.l_2;

import app.R;

/**
 * Dialog controller around the dialog_input layout. The child views are looked up lazily, on first
 * access, in one shared inflated view.
 */
public final class ConfirmDialog extends BaseDialogController {
    private final d7.h_2 dialogViewLazy;
    private final AlertDialog.Builder builder;
    private final d7.h_2 titleLazy;
    private final d7.h_2 contentsLazy;
    private final d7.h_2 inputTextLazy;
    private final d7.h_2 cancelButtonLazy;
    private final d7.h_2 confirmButtonLazy;

    @Override
    public AlertDialog.Builder createBuilder() {
        return builder;
    }

    public final void setOnCancelAction(a_2 action) {
        // Cancel and confirm both run their action and then dismiss the dialog.
        bindDismissClick(getCancelButton(), action);
    }

    public final void setOnConfirmAction(a_2 action) {
        bindDismissClick(getConfirmButton(), action);
    }

    public final TextView getContents() {
        Object value = contentsLazy.getValue();
        k_2.e(value, "<get-contents>(...)");
        return (TextView) value;
    }

    public View getDialogView() {
        Object value = dialogViewLazy.getValue();
        k_2.e(value, "<get-dialogView>(...)");
        return (View) value;
    }

    public final EditText getInputText() {
        Object value = inputTextLazy.getValue();
        k_2.e(value, "<get-etInputText>(...)");
        return (EditText) value;
    }

    public final TextView getTitle() {
        Object value = titleLazy.getValue();
        k_2.e(value, "<get-title>(...)");
        return (TextView) value;
    }

    private final Button getCancelButton() {
        Object value = cancelButtonLazy.getValue();
        k_2.e(value, "<get-cancelButton>(...)");
        return (Button) value;
    }

    private final Button getConfirmButton() {
        Object value = confirmButtonLazy.getValue();
        k_2.e(value, "<get-confirmButton>(...)");
        return (Button) value;
    }

    private final void bindDismissClick(View view, a_2 action) {
        view.setOnClickListener(v -> onButtonClicked(action, this, v));
    }

    /**
     * The action runs before the dismiss. When createDialog has not been called yet, there is no
     * dialog and only the action runs.
     */
    private static final void onButtonClicked(a_2 action, ConfirmDialog this$0, View view) {
        k_2.f(this$0, "this$0");
        if (action != null) {
            action.a();
        }
        Dialog dialog = this$0.getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public ConfirmDialog(Context context) {
        super();
        k_2.f(context, "context");
        // The view holder must be set first, because the builder's setView below reads it.
        this.dialogViewLazy = i_2.b(new DialogViewSupplier(context));
        // getDialogView forces the layout to inflate here, so the builder and every later lookup
        // share this one view instance.
        AlertDialog.Builder dialogBuilder = (new AlertDialog.Builder(context)).setView(this.getDialogView());
        k_2.e(dialogBuilder, "Builder(context).setView(dialogView)");
        this.builder = dialogBuilder;
        final class TitleSupplier extends l_2 implements a_2 {
            TitleSupplier() {
                super(0);
            }

            @Override
            public final TextView a() {
                return ConfirmDialog.this.getDialogView().findViewById(R.IdRes.tv_title);
            }
        }
        // Each lookup is deferred to first access and then reused. All of them search the same
        // view, so they all refer to the dialog's own widgets.
        this.titleLazy = i_2.b(new TitleSupplier());
        final class ContentsSupplier extends l_2 implements a_2 {
            ContentsSupplier() {
                super(0);
            }

            @Override
            public final TextView a() {
                return ConfirmDialog.this.getDialogView().findViewById(R.IdRes.tv_contents);
            }
        }
        this.contentsLazy = i_2.b(new ContentsSupplier());
        final class InputTextSupplier extends l_2 implements a_2 {
            InputTextSupplier() {
                super(0);
            }

            @Override
            public final EditText a() {
                return ConfirmDialog.this.getDialogView().findViewById(R.IdRes.et_input_text);
            }
        }
        this.inputTextLazy = i_2.b(new InputTextSupplier());
        final class CancelButtonSupplier extends l_2 implements a_2 {
            CancelButtonSupplier() {
                super(0);
            }

            @Override
            public final Button a() {
                return ConfirmDialog.this.getDialogView().findViewById(R.IdRes.btn_dialog_cancel);
            }
        }
        // The cancel and confirm buttons use the dialog_input ids btn_dialog_cancel and
        // btn_dialog_confirm.
        this.cancelButtonLazy = i_2.b(new CancelButtonSupplier());
        final class ConfirmButtonSupplier extends l_2 implements a_2 {
            ConfirmButtonSupplier() {
                super(0);
            }

            @Override
            public final Button a() {
                return ConfirmDialog.this.getDialogView().findViewById(R.IdRes.btn_dialog_confirm);
            }
        }
        this.confirmButtonLazy = i_2.b(new ConfirmButtonSupplier());
    }
}
