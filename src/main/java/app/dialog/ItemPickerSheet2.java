/*
 * Offers the fixed choices of one string-array resource as a list in a bottom sheet. The caller
 * registers a listener with setItemClickListener; onItemClick reads it at tap time, forwards the
 * tap and then dismisses the sheet, so a sheet with no listener still closes on a tap. The cancel
 * button dismisses without telling anyone, and the cache is emptied in onDestroyView.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;

import app.base.BaseBottomSheetDialog;

import com.dormetro.android.view.BottomSheetListView;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import com.dormetro.android.R;
import com.dormetro.android.R;
import com.dormetro.android.R;

/**
 * Bottom sheet listing the strings of R.array.pickerItems2. A row tap is forwarded and then
 * closes the sheet, and Cancel only closes it.
 */
public final class ItemPickerSheet2 extends BaseBottomSheetDialog {
   public Map cache;
   /**
    * Null until setItemClickListener is called; a later call replaces the earlier listener.
    */
   private AdapterView.OnItemClickListener itemClickListener;

   public ItemPickerSheet2() {
      this.cache = new LinkedHashMap();
   }

   private static final void onCancelClick(ItemPickerSheet2 sheet, View view) {
      Intrinsics.checkNotNullParameter(sheet, "this$0");
      sheet.dismiss();
   }

   private static final void onItemClick(ItemPickerSheet2 sheet, AdapterView parent, View view, int position, long id) {
      Intrinsics.checkNotNullParameter(sheet, "this$0");
      AdapterView.OnItemClickListener listener = sheet.itemClickListener;
      if (listener != null && listener != null) {
         // position is the row index into the array, e.g. 0 for its first string, and ArrayAdapter
         // reports that same position as the id.
         listener.onItemClick(parent, view, position, id);
      }

      // Dismissal comes after the callback, so the listener runs while the sheet is still shown.
      sheet.dismiss();
   }

   @Override
   public void clearCache() {
      this.cache.clear();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Intrinsics.checkNotNullParameter(inflater, "inflater");
      // requireActivity below throws if the sheet is not attached to an activity when its view is
      // built.
      View rootView = this.getLayoutInflater().inflate(R.layout.bottom_sheet_list, null).getRootView();
      ((Button)rootView.findViewById(R.id.btnCancel)).setOnClickListener(view -> onCancelClick(this, view));
      ((BottomSheetListView)rootView.findViewById(R.id.bottomSheetListView)).setAdapter(new ArrayAdapter(this.requireActivity(), R.layout.bottom_sheet_list_item, this.requireActivity().getResources().getStringArray(R.array.pickerItems2)));
      ((BottomSheetListView)rootView.findViewById(R.id.bottomSheetListView)).setOnItemClickListener((parent, view, position, id) -> onItemClick(this, parent, view, position, id));
      return rootView;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      this.clearCache();
   }

   public final void setItemClickListener(AdapterView.OnItemClickListener listener) {
      // Null is rejected here, so the field can only return to null by never being set.
      Intrinsics.checkNotNullParameter(listener, "listener");
      this.itemClickListener = listener;
   }
}
