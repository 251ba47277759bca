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

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.dormetro.android.R;
import com.dormetro.android.R;

/**
 * Single-button alert with the cancel button hidden. Outside touches, back and cancel cannot close
 * it, so it closes only through confirmListener, or at once when the system re-creates it.
 */
public final class AlertDialogFragment extends DialogFragment {
   public Map cache;
   private final String buttonText;
   private final View.OnClickListener confirmListener;
   private final String contents;
   private final String title;

   /**
    * The title and the button text may be null. The contents and the listener are required.
    */
   public AlertDialogFragment(String title, String contents, String buttonText, View.OnClickListener confirmListener) {
      super();
      Intrinsics.checkNotNullParameter(contents, "contents");
      Intrinsics.checkNotNullParameter(confirmListener, "confirmListener");
      this.cache = new LinkedHashMap();
      this.title = title;
      this.contents = contents;
      this.buttonText = buttonText;
      this.confirmListener = confirmListener;
   }

   // Default-argument constructor: bit 1 of the mask leaves the title null, bit 4 the button text.
   public AlertDialogFragment(String title, String contents, String buttonText, View.OnClickListener confirmListener, int mask, DefaultConstructorMarker marker) {
      // Only bits 1 and 4 are read. For example, mask 5 nulls both the title and the button text,
      // and mask 0 keeps both as passed.
      this((mask & 1) != 0 ? null : title, contents, (mask & 4) != 0 ? null : buttonText, confirmListener);
   }

   // Used only when the system re-creates the alert (rotation, process restore); its texts and
   // listener are gone then, so onCreate closes it.
   public AlertDialogFragment() {
      this(null, "", null, view -> { });
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (savedInstanceState != null) {
         this.dismiss();
      }
   }

   // Consumes the back key so the dialog can only be closed with its button.
   private static final boolean onDialogKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
      // Back's down and up events are both consumed, and other keys pass through.
      return keyCode == KeyEvent.KEYCODE_BACK;
   }

   public void clearCache() {
      this.cache.clear();
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      Dialog dialog = super.onCreateDialog(savedInstanceState);
      Intrinsics.checkNotNullExpressionValue(dialog, "super.onCreateDialog(savedInstanceState)");
      Window window = dialog.getWindow();
      if (window != null) {
         // A transparent window background, so only the layout's own background shows.
         window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      }

      dialog.setCanceledOnTouchOutside(false);
      dialog.setCancelable(false);
      dialog.setOnKeyListener((dialogInterface, keyCode, event) -> onDialogKey(dialogInterface, keyCode, event));
      return dialog;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Intrinsics.checkNotNullParameter(inflater, "inflater");
      // The title starts hidden, and a null title leaves it that way. An empty title is hidden
      // too, and any other title is shown.
      View rootView = this.getLayoutInflater().inflate(R.layout.dialog_alert, null).getRootView();
      ((TextView)rootView.findViewById(R.id.tvTitle)).setVisibility(View.GONE);
      String text = this.title;
      if (text != null) {
         byte isEmpty;
         if (text.length() == 0) {
            isEmpty = 1;
         } else {
            isEmpty = 0;
         }

         TextView titleView = (TextView)rootView.findViewById(R.id.tvTitle);
         byte visibility;
         if (isEmpty != 0) {
            visibility = View.GONE;
         } else {
            visibility = View.VISIBLE;
         }

         titleView.setVisibility(visibility);
         ((TextView)rootView.findViewById(R.id.tvTitle)).setText(text);
      }

      // A null button text keeps the layout's default label.
      text = this.buttonText;
      if (text != null) {
         ((Button)rootView.findViewById(R.id.btnConfirm)).setText(text);
      }

      ((TextView)rootView.findViewById(R.id.tvContents)).setText(this.contents);
      ((Button)rootView.findViewById(R.id.btnCancel)).setVisibility(View.GONE);
      ((Button)rootView.findViewById(R.id.btnConfirm)).setOnClickListener(this.confirmListener);
      return rootView;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      this.clearCache();
   }
}
