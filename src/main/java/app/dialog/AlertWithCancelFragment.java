/*
 * Shows a titled alert whose confirm button runs confirmListener, while the layout's cancel button
 * stays hidden. Touches outside do not close it, but the back key still cancels it, and onCancel
 * then hands that cancel to cancelListener after the fragment's own handling. onCreateDialog only
 * styles the window and sets the touch rule, and onCreateView fills the shared dialog_alert
 * layout. An instance rebuilt by the system is dismissed in onCreate.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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
import com.dormetro.android.R;

import kotlin.text.StringsKt;

public final class AlertWithCancelFragment extends DialogFragment {
   /**
    * Emptied in onDestroyView; nothing in this class adds entries to it.
    */
   public Map cache;
   private final DialogInterface.OnCancelListener cancelListener;
   private final View.OnClickListener confirmListener;
   private final String contents;
   /**
    * Checked non-null by the public constructor, so the null branch in onCreateView only guards;
    * blank text hides the title.
    */
   private final String title;

   public AlertWithCancelFragment(String title, String contents, View.OnClickListener confirmListener, DialogInterface.OnCancelListener onCancelListener) {
      super();
      Intrinsics.checkNotNullParameter(title, "title");
      Intrinsics.checkNotNullParameter(contents, "contents");
      Intrinsics.checkNotNullParameter(confirmListener, "confirmListener");
      Intrinsics.checkNotNullParameter(onCancelListener, "onCancelListener");
      this.cache = new LinkedHashMap();
      this.title = title;
      this.contents = contents;
      this.confirmListener = confirmListener;
      this.cancelListener = onCancelListener;
   }

   // Used only when the system re-creates the alert (rotation, process restore); its texts and
   // listeners are gone then, so onCreate closes it.
   public AlertWithCancelFragment() {
      // Empty strings and no-op listeners satisfy the non-null checks of the main constructor.
      this("", "", view -> { }, dialog -> { });
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // A non-null bundle means the fragment was restored rather than shown by its caller, so this
      // stale instance closes itself.
      if (savedInstanceState != null) {
         this.dismiss();
      }
   }

   public void clearCache() {
      this.cache.clear();
   }

   @Override
   public void onCancel(DialogInterface dialog) {
      Intrinsics.checkNotNullParameter(dialog, "dialog");
      // Super runs first, so the fragment's own cancel handling finishes before the caller's
      // listener is told.
      super.onCancel(dialog);
      this.cancelListener.onCancel(dialog);
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      Dialog dialog = super.onCreateDialog(savedInstanceState);
      Intrinsics.checkNotNullExpressionValue(dialog, "super.onCreateDialog(savedInstanceState)");
      Window window = dialog.getWindow();
      if (window != null) {
         window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      }

      // Only outside touches are blocked; cancelable stays on here, so the back key still reaches
      // onCancel.
      dialog.setCanceledOnTouchOutside(false);
      return dialog;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Intrinsics.checkNotNullParameter(inflater, "inflater");
      // Inflated with a null parent, so the layout root's own layout params are not applied
      // against a container.
      View rootView = this.getLayoutInflater().inflate(R.layout.dialog_alert, null).getRootView();
      String titleText = this.title;
      boolean isBlank;
      // The title is hidden when it is null or when StringsKt.isBlank(title) is true, and is shown with its
      // text otherwise.
      if (titleText != null && !StringsKt.isBlank(titleText)) {
         isBlank = false;
      } else {
         // Example: a title of "  " counts as blank and hides tvTitle, while "Notice" makes it
         // visible with that text.
         isBlank = true;
      }

      if (isBlank) {
         ((TextView)rootView.findViewById(R.id.tvTitle)).setVisibility(View.GONE);
      } else {
         ((TextView)rootView.findViewById(R.id.tvTitle)).setVisibility(View.VISIBLE);
         ((TextView)rootView.findViewById(R.id.tvTitle)).setText(this.title);
      }

      ((TextView)rootView.findViewById(R.id.tvContents)).setText(this.contents);
      ((Button)rootView.findViewById(R.id.btnCancel)).setVisibility(View.GONE);
      ((Button)rootView.findViewById(R.id.btnConfirm)).setOnClickListener(this.confirmListener);
      // Confirming does not dismiss the dialog here; closing it is left to what confirmListener
      // does.
      return rootView;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      this.clearCache();
   }
}
