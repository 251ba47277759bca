package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.dormetro.android.view.BottomSheetListView;

import app.base.BaseBottomSheetDialog;
import app.R;

import java.util.LinkedHashMap;
import java.util.Map;

import o7.k_2;

/**
 * Bottom sheet that lists the entries of a string-array resource named at runtime and dismisses
 * itself after a tap.
 */
public final class ListDialogFragment extends BaseBottomSheetDialog {
    public Map cache;
    private String arrayName;
    private AdapterView.OnItemClickListener itemClickListener;

    /**
     * arrayName is a resource name, not an id; it is resolved in onCreateView.
     */
    public ListDialogFragment(String arrayName) {
        super();
        k_2.f(arrayName, "arrayName");
        cache = new LinkedHashMap();
        this.arrayName = arrayName;
    }

    private static final void onCancelClicked(ListDialogFragment this$0, View view) {
        k_2.f(this$0, "this$0");
        this$0.dismiss();
    }

    private static final void onItemClicked(ListDialogFragment this$0, AdapterView parent, View view, int position, long itemId) {
        k_2.f(this$0, "this$0");
        // The item listener is optional; the sheet is dismissed whether or not one was set.
        AdapterView.OnItemClickListener listener = this$0.itemClickListener;
        if (listener != null) {
            listener.onItemClick(parent, view, position, itemId);
        }
        this$0.dismiss();
    }

    @Override
    public void clearCache() {
        cache.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        k_2.f(inflater, "inflater");
        View mView = getLayoutInflater().inflate(R.LayoutRes.dialog_bottom_sheet_list, null).getRootView();
        ((Button) mView.findViewById(R.IdRes.btn_cancel)).setOnClickListener(v -> onCancelClicked(this, v));
        // getIdentifier returns 0 for an unknown name, and getStringArray(0) then throws
        // Resources.NotFoundException.
        int id = this.requireActivity().getResources().getIdentifier(this.arrayName, "array", this.requireActivity().getPackageName());
        ((BottomSheetListView) mView.findViewById(R.IdRes.list_view)).setAdapter(new ArrayAdapter(this.requireActivity(), R.LayoutRes.item_bottom_sheet_list, this.requireActivity().getResources().getStringArray(id)));
        ((BottomSheetListView) mView.findViewById(R.IdRes.list_view)).setOnItemClickListener((parent, view, position, itemId) -> onItemClicked(this, parent, view, position, itemId));
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cache is emptied together with the view, so nothing from the old view outlives it.
        this.clearCache();
    }

    public final void setItemClickListener(AdapterView.OnItemClickListener listener) {
        // The listener must be non-null; a null value fails this check.
        k_2.f(listener, "listener");
        this.itemClickListener = listener;
    }

}
