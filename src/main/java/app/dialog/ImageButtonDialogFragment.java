/*
 * Fragment that shows the fragment_image_button layout and forwards taps on the action button to
 * the callback set through setOnConfirm. A tap does not dismiss or remove the fragment. The
 * entries map is created in the constructor and emptied in onDestroyView.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import com.dormetro.android.R;
import app.base.BaseFragment2;

@SuppressLint({"ValidFragment"})
public final class ImageButtonDialogFragment extends BaseFragment2 {
    private Function0 onConfirm;
    // Public and mutable; clearEntries assumes it is non-null, which holds unless outside code
    // reassigns it.
    public Map entries;

    public final void setOnConfirm(Function0 onConfirm) {
        this.onConfirm = onConfirm;
    }

    @Override
    public void clearEntries() {
        entries.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // The image and the action button are both forced visible, whatever the layout declares.
        View mView = getLayoutInflater().inflate(R.layout.fragment_image_button, null).getRootView();
        ((ImageView) mView.findViewById(R.id.iv_image)).setVisibility(View.VISIBLE);
        ((Button) mView.findViewById(R.id.btn_action)).setVisibility(View.VISIBLE);
        ((Button) mView.findViewById(R.id.btn_action)).setOnClickListener(v -> onButtonClicked(this, v));
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearEntries();
    }

    // Reads onConfirm at click time, so a callback set after the view was created still runs; with
    // none set, the tap does nothing.
    private static final void onButtonClicked(ImageButtonDialogFragment this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Function0 listener = this$0.onConfirm;
        if (listener != null) {
            listener.invoke();
        }

    }

    public ImageButtonDialogFragment() {
        super();
        entries = new LinkedHashMap();
    }

}
