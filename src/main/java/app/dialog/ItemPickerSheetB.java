/*
 * Presents a fixed list of strings from one array resource in a bottom sheet. setItemClickListener
 * stores the caller's listener, and a row tap goes through onItemClick, which forwards the tap if
 * a listener is set and then closes the sheet in every case. The cancel button only dismisses, and
 * onDestroyView empties the cache.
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
 * Bottom sheet listing the strings of R.array.pickerItemsB. Tapping a row forwards the tap and
 * closes the sheet, and Cancel just closes.
 */
public final class ItemPickerSheetB extends BaseBottomSheetDialog {
   public Map cache;
   /**
    * Stays null until setItemClickListener runs; each call replaces the previous listener.
    */
   private AdapterView.OnItemClickListener itemClickListener;

   public ItemPickerSheetB() {
      this.cache = new LinkedHashMap();
   }

   private static final void onCancelClick(ItemPickerSheetB sheet, View view) {
      Intrinsics.checkNotNullParameter(sheet, "this$0");
      sheet.dismiss();
   }

   private static final void onItemClick(ItemPickerSheetB sheet, AdapterView parent, View view, int position, long id) {
      Intrinsics.checkNotNullParameter(sheet, "this$0");
      AdapterView.OnItemClickListener listener = sheet.itemClickListener;
      if (listener != null && listener != null) {
         // The row index arrives as position, e.g. 2 for the third string, and ArrayAdapter uses
         // that position as the id too.
         listener.onItemClick(parent, view, position, id);
      }

      // Runs after the callback returns, so the listener sees the sheet before it closes.
      sheet.dismiss();
   }

   @Override
   public void clearCache() {
      this.cache.clear();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Intrinsics.checkNotNullParameter(inflater, "inflater");
      // The adapter built below calls requireActivity, which throws if the sheet has no activity
      // at that point.
      View rootView = this.getLayoutInflater().inflate(R.layout.bottom_sheet_list, null).getRootView();
      ((Button)rootView.findViewById(R.id.btnCancel)).setOnClickListener(view -> onCancelClick(this, view));
      ((BottomSheetListView)rootView.findViewById(R.id.bottomSheetListView)).setAdapter(new ArrayAdapter(this.requireActivity(), R.layout.bottom_sheet_list_item, this.requireActivity().getResources().getStringArray(R.array.pickerItemsB)));
      ((BottomSheetListView)rootView.findViewById(R.id.bottomSheetListView)).setOnItemClickListener((parent, view, position, id) -> onItemClick(this, parent, view, position, id));
      return rootView;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      this.clearCache();
   }

   public final void setItemClickListener(AdapterView.OnItemClickListener listener) {
      // Null is refused, so after any call the sheet always has a listener to forward to.
      Intrinsics.checkNotNullParameter(listener, "listener");
      this.itemClickListener = listener;
   }
}
