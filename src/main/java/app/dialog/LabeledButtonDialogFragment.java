/*
 * Two-button dialog fragment whose title, message, button labels and click listeners all come from
 * the constructor. onCreateDialog makes the window transparent and blocks outside taps, cancel and
 * every key. onCreateView fills dialog_two_button from the stored strings, and onDestroyView
 * empties entries. Closing the dialog is left to the two listeners passed in.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import com.dormetro.android.R;

public final class LabeledButtonDialogFragment extends DialogFragment {
    /**
     * Emptied in onDestroyView; nothing else here reads or writes it.
     */
    public Map entries;
    private final String title;
    private final String contents;
    private final String cancelText;
    private final View.OnClickListener cancelListener;
    private final String confirmText;
    private final View.OnClickListener confirmListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base dialog comes from DialogFragment; this override only adjusts its window and its
        // input handling.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Intrinsics.checkNotNullExpressionValue(dialog, "super.onCreateDialog(savedInstanceState)");
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // The outside touch and cancelable are both off, so of the user's inputs only the two
        // buttons close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // Consumes each key event, Back included, so no key reaches the dialog's default handling.
        dialog.setOnKeyListener((di, keyCode, event) -> consumeAllKeys(di, keyCode, event));
        return dialog;
    }

    /**
     * Returning true for every key code marks each event as handled.
     */
    private static final boolean consumeAllKeys(DialogInterface dialog, int keyCode, KeyEvent event) {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // Inflated without a parent view group; the fragment attaches the returned root itself.
        View mView = getLayoutInflater().inflate(R.layout.dialog_two_button, null).getRootView();
        String titleText = this.title;
        boolean hideTitle;
        // The title is hidden when it is null or when it is blank;
        // otherwise it is shown.
        if (titleText != null && !kotlin.text.StringsKt.isBlank(titleText)) {
            // Example: "Delete?" is shown, while "" or a string of only spaces sets hideTitle to
            // true.
            hideTitle = false;
        } else {
            hideTitle = true;
        }

        if (hideTitle) {
            ((TextView) mView.findViewById(R.id.tv_title)).setVisibility(View.GONE);
        } else {
            ((TextView) mView.findViewById(R.id.tv_title)).setVisibility(View.VISIBLE);
            ((TextView) mView.findViewById(R.id.tv_title)).setText(this.title);
        }

        ((TextView) mView.findViewById(R.id.tv_contents)).setText(contents);
        ((Button) mView.findViewById(R.id.btn_cancel)).setText(cancelText);
        ((Button) mView.findViewById(R.id.btn_cancel)).setOnClickListener(cancelListener);
        ((Button) mView.findViewById(R.id.btn_confirm)).setText(confirmText);
        ((Button) mView.findViewById(R.id.btn_confirm)).setOnClickListener(confirmListener);
        // Listeners are attached as given; nothing in this class dismisses the dialog on a button
        // tap.
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearEntries();
    }

    public void clearEntries() {
        entries.clear();
    }

    public LabeledButtonDialogFragment(String title, String contents, String cancelText, View.OnClickListener cancelListener, String confirmText, View.OnClickListener confirmListener) {
        super();
        // Each argument is checked before any field is set; a null one throws and no instance is
        // created.
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(contents, "contents");
        Intrinsics.checkNotNullParameter(cancelText, "cancelText");
        Intrinsics.checkNotNullParameter(cancelListener, "cancelListener");
        Intrinsics.checkNotNullParameter(confirmText, "confirmText");
        Intrinsics.checkNotNullParameter(confirmListener, "confirmListener");
        entries = new LinkedHashMap();
        this.title = title;
        this.contents = contents;
        this.cancelText = cancelText;
        this.cancelListener = cancelListener;
        this.confirmText = confirmText;
        this.confirmListener = confirmListener;
    }

    // Used only when the system re-creates the dialog (rotation, process restore); its texts and
    // listeners are gone then, so onCreate closes it.
    public LabeledButtonDialogFragment() {
        this("", "", "", view -> { }, "", view -> { });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A first-time creation passes null, so only a restored instance reaches dismiss.
        if (savedInstanceState != null) {
            this.dismiss();
        }
    }

}
