/*
 * Bottom-sheet list whose items come from a string-array resource looked up by name when the view
 * is created. onCreateView inflates dialog_bottom_sheet_list and fills the list from that array.
 * It wires cancel to dismiss, and each item tap to the listener set with setItemClickListener
 * followed by dismiss. The cache map is emptied when the view is destroyed.
 */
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
import com.dormetro.android.R;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class ListDialogFragment extends BaseBottomSheetDialog {
    /**
     * Created per instance and emptied in onDestroyView by clearCache; not read here.
     */
    public Map cache;
    private String arrayName;
    private AdapterView.OnItemClickListener itemClickListener;

    public ListDialogFragment(String arrayName) {
        super();
        Intrinsics.checkNotNullParameter(arrayName, "arrayName");
        cache = new LinkedHashMap();
        this.arrayName = arrayName;
    }

    // Used only when the system re-creates the sheet (rotation, process restore); its array name
    // and listener are gone then, so onCreate closes it.
    public ListDialogFragment() {
        this("");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.dismiss();
        }
    }

    private static final void onCancelClicked(ListDialogFragment this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.dismiss();
    }

    /**
     * Passes the tap's parent, view, position and id on unchanged, so the listener can index the
     * same string array by position.
     */
    private static final void onItemClicked(ListDialogFragment this$0, AdapterView parent, View view, int position, long itemId) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        AdapterView.OnItemClickListener listener = this$0.itemClickListener;
        if (listener != null) {
            listener.onItemClick(parent, view, position, itemId);
        }
        // The sheet closes after every item tap, even when no listener is set.
        this$0.dismiss();
    }

    @Override
    public void clearCache() {
        cache.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View mView = getLayoutInflater().inflate(R.layout.dialog_bottom_sheet_list, null).getRootView();
        ((Button) mView.findViewById(R.id.btn_cancel)).setOnClickListener(v -> onCancelClicked(this, v));
        // getIdentifier returns 0 when no array of that name exists in the activity's package, and
        // getStringArray then throws Resources.NotFoundException.
        int id = this.requireActivity().getResources().getIdentifier(this.arrayName, "array", this.requireActivity().getPackageName());
        ((BottomSheetListView) mView.findViewById(R.id.list_view)).setAdapter(new ArrayAdapter(this.requireActivity(), R.layout.item_bottom_sheet_list, this.requireActivity().getResources().getStringArray(id)));
        ((BottomSheetListView) mView.findViewById(R.id.list_view)).setOnItemClickListener((parent, view, position, itemId) -> onItemClicked(this, parent, view, position, itemId));
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearCache();
    }

    public final AdapterView.OnItemClickListener getItemClickListener() {
        return this.itemClickListener;
    }

    /**
     * Null is rejected; until a listener is set, an item tap only dismisses the sheet.
     */
    public final void setItemClickListener(AdapterView.OnItemClickListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.itemClickListener = listener;
    }

}
