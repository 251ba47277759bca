/*
 * Shows one notice as an image loaded by Glide, with a confirm button and, depending on the
 * notice's close type, a checkbox. onCreateDialog makes the dialog uncancelable and swallows every
 * key, so confirm is the way out. onConfirmClick dismisses, stores the checkbox state as the
 * button's tag and then calls confirmListener, which can read that tag from the view it receives.
 * Tapping the image goes to imageClickListener without closing, and each view creation logs an
 * mp_view analytics event with the notice index.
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
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.dormetro.android.SisApp;
import com.dormetro.android.data.NoticePopup;
import com.dormetro.android.enumtype.NoticeEventType;
import com.dormetro.android.enumtype.PopupCloseType;
import com.dormetro.android.utils.AnalyticsUtils;

import com.bumptech.glide.Glide;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import com.dormetro.android.R;
import com.dormetro.android.R;
import com.dormetro.android.R;

/**
 * Popup showing a notice image. It cannot be cancelled by touch, back or any key, and only the
 * confirm button closes it, or a re-creation by the system.
 */
public final class NoticePopupDialog extends DialogFragment {
   /**
    * Emptied when the view is destroyed; nothing here adds to it.
    */
   public Map cache = new LinkedHashMap();
   private final View.OnClickListener confirmListener;
   private final View.OnClickListener imageClickListener;
   /**
    * Supplies the image name, close type and index that onCreateView uses.
    */
   private final NoticePopup noticePopup;

   public NoticePopupDialog(NoticePopup noticePopup, View.OnClickListener imageClickListener, View.OnClickListener confirmListener) {
      super();
      Intrinsics.checkNotNullParameter(noticePopup, "noticePopup");
      Intrinsics.checkNotNullParameter(imageClickListener, "imageClickListener");
      Intrinsics.checkNotNullParameter(confirmListener, "confirmListener");
      this.noticePopup = noticePopup;
      this.imageClickListener = imageClickListener;
      this.confirmListener = confirmListener;
   }

   // Used only when the system re-creates the popup (rotation, process restore); its notice and
   // listeners are gone then, so onCreate closes it.
   public NoticePopupDialog() {
      // Index 0, ONCE close type, NONE event type and empty strings; onCreate then closes any
      // restored instance.
      this(new NoticePopup(0L, PopupCloseType.ONCE, NoticeEventType.NONE, "", ""), view -> { }, view -> { });
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // A saved state means this is the system's rebuilt instance, holding only the placeholder
      // notice.
      if (savedInstanceState != null) {
         this.dismiss();
      }
   }

   // Consumes every key event so the popup cannot be dismissed with the keyboard.
   private static final boolean onDialogKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
      // Returning true for every key code, back included, marks each event handled;
      // setCancelable(false) already blocks back at the dialog level.
      return true;
   }

   private static final void onConfirmClick(NoticePopupDialog popupDialog, View rootView, View clickedView) {
      Intrinsics.checkNotNullParameter(popupDialog, "this$0");
      // dismissAllowingStateLoss lets the tap close the popup even after the host has saved its
      // state, where plain dismiss would throw.
      popupDialog.dismissAllowingStateLoss();
      // The tag is a Boolean with the checkbox's checked state, read even when the checkbox is
      // hidden for ONCE notices.
      clickedView.setTag(((CheckBox)rootView.findViewById(R.id.cbPopupClose)).isChecked());
      // Called after dismissal starts, so the listener runs with the popup already closing.
      popupDialog.confirmListener.onClick(clickedView);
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
         // Only the layout's own background shows.
         window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      }

      // Together with setCancelable(false) and the key listener, neither touches nor keys can
      // close the popup.
      dialog.setCanceledOnTouchOutside(false);
      dialog.setCancelable(false);
      dialog.setOnKeyListener((dialogInterface, keyCode, event) -> onDialogKey(dialogInterface, keyCode, event));
      return dialog;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Intrinsics.checkNotNullParameter(inflater, "inflater");
      // Final because the confirm lambda reads the checkbox through this view.
      final View rootView = this.getLayoutInflater().inflate(R.layout.dialog_notice_popup, null).getRootView();
      ((ImageView)rootView.findViewById(R.id.ivPopup)).setClipToOutline(true);
      // The popup's image name is appended to a fixed path and passed through createAuthorizedRequest before
      // loading into ivPopup.
      Glide.with(this).load(SisApp.Companion.createAuthorizedRequest("https://service.example:8443/api/v1/images/popup/" + this.noticePopup.getImageUrl())).into((ImageView)rootView.findViewById(R.id.ivPopup));
      ((ImageView)rootView.findViewById(R.id.ivPopup)).setOnClickListener(this.imageClickListener);
      ((Button)rootView.findViewById(R.id.btnPopupConfirm)).setOnClickListener(this.confirmListener);
      ((Button)rootView.findViewById(R.id.btnPopupConfirm)).setOnClickListener(clickedView -> onConfirmClick(this, rootView, clickedView));
      // ONCE hides the checkbox. Every other close type shows it.
      if (this.noticePopup.getPopupCloseType() == PopupCloseType.ONCE) {
         ((CheckBox)rootView.findViewById(R.id.cbPopupClose)).setVisibility(View.GONE);
      } else {
         // TODAY and WEEK each set their own label; any other type that is not ONCE keeps the
         // layout's default text.
         if (this.noticePopup.getPopupCloseType() == PopupCloseType.TODAY) {
            ((CheckBox)rootView.findViewById(R.id.cbPopupClose)).setText(R.string.popupCloseToday);
         } else if (this.noticePopup.getPopupCloseType() == PopupCloseType.WEEK) {
            ((CheckBox)rootView.findViewById(R.id.cbPopupClose)).setText(R.string.popupCloseWeek);
         }

         ((CheckBox)rootView.findViewById(R.id.cbPopupClose)).setVisibility(View.VISIBLE);
      }

      // The index is sent as its decimal string, e.g. 12 becomes "12", and it is logged again each
      // time the view is rebuilt.
      AnalyticsUtils.instance.logEventWithParam("mp_view", "mp_id", String.valueOf(this.noticePopup.getIdx()));
      return rootView;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      this.clearCache();
   }
}
