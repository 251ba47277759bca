/*
 * Confirmation dialog built on BaseDialogController around one inflated dialog_input view. The
 * constructor inflates that view and sets it on the builder that createBuilder hands back. It then
 * wires lazy lookups for the title, contents, input field and the two buttons, each found by id on
 * first access. setOnCancelAction and setOnConfirmAction attach click handlers that run the given
 * action and then dismiss whatever dialog createDialog last stored.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import kotlin.LazyKt;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import com.dormetro.android.R;

public final class ConfirmDialog extends BaseDialogController {
    /**
     * Resolved during construction, because the builder line calls getDialogView; every child
     * lookup searches this one view.
     */
    private final kotlin.Lazy dialogViewLazy;
    private final AlertDialog.Builder builder;
    private final kotlin.Lazy titleLazy;
    private final kotlin.Lazy contentsLazy;
    private final kotlin.Lazy inputTextLazy;
    private final kotlin.Lazy cancelButtonLazy;
    private final kotlin.Lazy confirmButtonLazy;

    @Override
    public AlertDialog.Builder createBuilder() {
        // Returns the same builder instance on every call, so repeated createDialog calls build
        // dialogs from one builder and one view.
        return builder;
    }

    public final void setOnCancelAction(Function0 action) {
        // Replaces any click listener set earlier on the cancel button; with a null action, a
        // click only dismisses.
        bindDismissClick(getCancelButton(), action);
    }

    public final void setOnConfirmAction(Function0 action) {
        bindDismissClick(getConfirmButton(), action);
    }

    public final TextView getContents() {
        Object value = contentsLazy.getValue();
        // Fails with this label if the lookup gave null, for example when the layout lacks the id.
        Intrinsics.checkNotNullExpressionValue(value, "<get-contents>(...)");
        return (TextView) value;
    }

    public View getDialogView() {
        Object value = dialogViewLazy.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "<get-dialogView>(...)");
        return (View) value;
    }

    public final EditText getInputText() {
        Object value = inputTextLazy.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "<get-etInputText>(...)");
        return (EditText) value;
    }

    public final TextView getTitle() {
        Object value = titleLazy.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "<get-title>(...)");
        return (TextView) value;
    }

    private final Button getCancelButton() {
        Object value = cancelButtonLazy.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "<get-cancelButton>(...)");
        return (Button) value;
    }

    private final Button getConfirmButton() {
        Object value = confirmButtonLazy.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "<get-confirmButton>(...)");
        return (Button) value;
    }

    private final void bindDismissClick(View view, Function0 action) {
        // The handler captures this instance, so getDialog is read when the button is clicked, not
        // when the handler is bound.
        view.setOnClickListener(v -> onButtonClicked(action, this, v));
    }

    private static final void onButtonClicked(Function0 action, ConfirmDialog this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        // The action runs first, while the dialog is still showing.
        if (action != null) {
            action.invoke();
        }
        // Null when createDialog has not been called yet; the click then runs the action and
        // dismisses nothing.
        Dialog dialog = this$0.getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public ConfirmDialog(Context context) {
        super();
        Intrinsics.checkNotNullParameter(context, "context");
        this.dialogViewLazy = LazyKt.lazy(new DialogViewSupplier(context));
        // Must come after dialogViewLazy is assigned, because getDialogView reads that field and
        // it would still be null otherwise.
        AlertDialog.Builder dialogBuilder = (new AlertDialog.Builder(context)).setView(this.getDialogView());
        Intrinsics.checkNotNullExpressionValue(dialogBuilder, "Builder(context).setView(dialogView)");
        this.builder = dialogBuilder;
        final class TitleSupplier extends Lambda implements Function0 {
            TitleSupplier() {
                super(0);
            }

            @Override
            public final TextView invoke() {
                return ConfirmDialog.this.getDialogView().findViewById(R.id.tv_title);
            }
        }
        // Each supplier reaches the outer instance, so its lookup runs against the view inflated
        // above, and only on first use.
        this.titleLazy = LazyKt.lazy(new TitleSupplier());
        final class ContentsSupplier extends Lambda implements Function0 {
            ContentsSupplier() {
                super(0);
            }

            @Override
            public final TextView invoke() {
                return ConfirmDialog.this.getDialogView().findViewById(R.id.tv_contents);
            }
        }
        this.contentsLazy = LazyKt.lazy(new ContentsSupplier());
        final class InputTextSupplier extends Lambda implements Function0 {
            InputTextSupplier() {
                super(0);
            }

            @Override
            public final EditText invoke() {
                return ConfirmDialog.this.getDialogView().findViewById(R.id.et_input_text);
            }
        }
        this.inputTextLazy = LazyKt.lazy(new InputTextSupplier());
        final class CancelButtonSupplier extends Lambda implements Function0 {
            CancelButtonSupplier() {
                super(0);
            }

            @Override
            public final Button invoke() {
                return ConfirmDialog.this.getDialogView().findViewById(R.id.btn_dialog_cancel);
            }
        }
        this.cancelButtonLazy = LazyKt.lazy(new CancelButtonSupplier());
        final class ConfirmButtonSupplier extends Lambda implements Function0 {
            ConfirmButtonSupplier() {
                super(0);
            }

            @Override
            public final Button invoke() {
                return ConfirmDialog.this.getDialogView().findViewById(R.id.btn_dialog_confirm);
            }
        }
        this.confirmButtonLazy = LazyKt.lazy(new ConfirmButtonSupplier());
    }
}
