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

/**
 * Two-button dialog that cannot be dismissed by an outside touch or by Back; only its own buttons
 * act.
 */
public final class TwoButtonDialogFragment extends DialogFragment {
    public Map entries;
    private final String title;
    private final String contents;
    private final View.OnClickListener cancelListener;
    private final View.OnClickListener confirmListener;

    public TwoButtonDialogFragment(String title, String contents, View.OnClickListener cancelListener, View.OnClickListener confirmListener) {
        super();
        // All four arguments must be non-null; each check fails on null before any field is set.
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(contents, "contents");
        Intrinsics.checkNotNullParameter(cancelListener, "cancelListener");
        Intrinsics.checkNotNullParameter(confirmListener, "confirmListener");
        entries = new LinkedHashMap();
        this.title = title;
        this.contents = contents;
        this.cancelListener = cancelListener;
        this.confirmListener = confirmListener;
    }

    // Used only when the system re-creates the dialog (rotation, process restore); its texts and
    // listeners are gone then, so onCreate closes it.
    public TwoButtonDialogFragment() {
        this("", "", view -> { }, view -> { });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.dismiss();
        }
    }

    public void clearEntries() {
        entries.clear();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Intrinsics.checkNotNullExpressionValue(dialog, "super.onCreateDialog(savedInstanceState)");
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // The outside touch and cancelable are both turned off, so the user dismisses it only
        // through the button listeners.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // The key listener blocks Back, which setCancelable(false) alone would not cover in every
        // case.
        dialog.setOnKeyListener((di, keyCode, event) -> isBackKey(di, keyCode, event));
        return dialog;
    }

    private static final boolean isBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning true consumes Back, and all other keys pass on.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View mView = getLayoutInflater().inflate(R.layout.dialog_two_button, null).getRootView();
        String titleText = this.title;
        boolean hideTitle;
        // The title is hidden when it is null or when it is blank; otherwise it is shown
        // with its text.
        if (titleText != null && !kotlin.text.StringsKt.isBlank(titleText)) {
            hideTitle = false;
        } else {
            hideTitle = true;
        }

        // GONE rather than INVISIBLE, so a hidden title takes no space.
        if (hideTitle) {
            ((TextView) mView.findViewById(R.id.tv_title)).setVisibility(View.GONE);
        } else {
            ((TextView) mView.findViewById(R.id.tv_title)).setVisibility(View.VISIBLE);
            ((TextView) mView.findViewById(R.id.tv_title)).setText(this.title);
        }

        ((TextView) mView.findViewById(R.id.tv_contents)).setText(contents);
        ((Button) mView.findViewById(R.id.btn_cancel)).setOnClickListener(cancelListener);
        ((Button) mView.findViewById(R.id.btn_confirm)).setOnClickListener(confirmListener);
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The entries are cleared with the view so that they do not outlive it.
        this.clearEntries();
    }

}
