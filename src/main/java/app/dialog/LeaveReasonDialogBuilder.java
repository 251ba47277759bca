/*
 * Builds a plain AlertDialog around the dialog_items layout, which holds a title and five tappable
 * item rows. The layout is wrapped in a lazy DialogViewFactory, but the constructor forces it at
 * once when passing it to AlertDialog.Builder.setView, so every later view lookup searches that
 * same inflated tree. Callers set texts through the view getters and attach actions with the
 * setItemNAction methods; a tap runs the action and then dismisses the dialog returned by the base
 * class's getDialog. createBuilder hands the one stored builder to the base class.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import com.dormetro.android.R;
import com.dormetro.android.R;

public final class LeaveReasonDialogBuilder extends BaseDialogController {
   /**
    * Lazy, but first read in the constructor, so the layout is inflated while the object is being
    * built.
    */
   private final Lazy dialogView$delegate;
   private final AlertDialog.Builder builder;
   /**
    * Each view delegate runs its findViewById once, on the first getter call, and then returns the
    * stored TextView.
    */
   private final Lazy titleView$delegate;
   private final Lazy item1View$delegate;
   private final Lazy item2View$delegate;
   private final Lazy item3View$delegate;
   private final Lazy item4View$delegate;
   private final Lazy item5View$delegate;

   public LeaveReasonDialogBuilder(Context context) {
      Intrinsics.checkNotNullParameter(context, "context");
      this.dialogView$delegate = LazyKt.lazy(new DialogViewFactory(context));
      // getDialogView inflates the layout here; the lookups declared below search this same
      // instance, so they find the views the dialog shows.
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context).setView(this.getDialogView());
      Intrinsics.checkNotNullExpressionValue(dialogBuilder, "Builder(context).setView(dialogView)");
      this.builder = dialogBuilder;
      this.titleView$delegate = LazyKt.lazy(new ViewLookup() {
         @Override
         public final TextView invoke() {
            return (TextView)LeaveReasonDialogBuilder.this.getDialogView().findViewById(R.id.tvTitle);
         }
      });
      this.item1View$delegate = LazyKt.lazy(new ViewLookup() {
         @Override
         public final TextView invoke() {
            return (TextView)LeaveReasonDialogBuilder.this.getDialogView().findViewById(R.id.tvDialogItem1);
         }
      });
      this.item2View$delegate = LazyKt.lazy(new ViewLookup() {
         @Override
         public final TextView invoke() {
            return (TextView)LeaveReasonDialogBuilder.this.getDialogView().findViewById(R.id.tvDialogItem2);
         }
      });
      this.item3View$delegate = LazyKt.lazy(new ViewLookup() {
         @Override
         public final TextView invoke() {
            return (TextView)LeaveReasonDialogBuilder.this.getDialogView().findViewById(R.id.tvDialogItem3);
         }
      });
      this.item4View$delegate = LazyKt.lazy(new ViewLookup() {
         @Override
         public final TextView invoke() {
            return (TextView)LeaveReasonDialogBuilder.this.getDialogView().findViewById(R.id.tvDialogItem4);
         }
      });
      this.item5View$delegate = LazyKt.lazy(new ViewLookup() {
         @Override
         public final TextView invoke() {
            return (TextView)LeaveReasonDialogBuilder.this.getDialogView().findViewById(R.id.tvDialogItem5);
         }
      });
   }

   /**
    * A later call for the same view replaces the earlier listener, since a view holds only one
    * click listener.
    */
   private final void bindClickListener(View view, Function0 action) {
      view.setOnClickListener(clickedView -> onButtonClick(action, this, clickedView));
   }

   private static final void onButtonClick(Function0 action, LeaveReasonDialogBuilder builder, View view) {
      Intrinsics.checkNotNullParameter(builder, "this$0");
      // A null action still dismisses, so passing null turns a row into a plain close button.
      if (action != null) {
         action.invoke();
      }

      // If getDialog returns null, only the action runs and nothing is dismissed.
      Dialog dialog = builder.getDialog();
      if (dialog != null) {
         dialog.dismiss();
      }

   }

   @Override
   public AlertDialog.Builder createBuilder() {
      // Returns the same builder on every call, so settings made on it accumulate.
      return this.builder;
   }

   public View getDialogView() {
      Object value = this.dialogView$delegate.getValue();
      Intrinsics.checkNotNullExpressionValue(value, "<get-dialogView>(...)");
      return (View)value;
   }

   public final TextView getItem1View() {
      Object value = this.item1View$delegate.getValue();
      // If the layout had no tvDialogItem1, findViewById would give null and this check would
      // throw instead of returning it.
      Intrinsics.checkNotNullExpressionValue(value, "<get-tvDialogItem1>(...)");
      return (TextView)value;
   }

   public final TextView getItem2View() {
      Object value = this.item2View$delegate.getValue();
      Intrinsics.checkNotNullExpressionValue(value, "<get-tvDialogItem2>(...)");
      return (TextView)value;
   }

   public final TextView getItem3View() {
      Object value = this.item3View$delegate.getValue();
      Intrinsics.checkNotNullExpressionValue(value, "<get-tvDialogItem3>(...)");
      return (TextView)value;
   }

   public final TextView getItem4View() {
      Object value = this.item4View$delegate.getValue();
      Intrinsics.checkNotNullExpressionValue(value, "<get-tvDialogItem4>(...)");
      return (TextView)value;
   }

   public final TextView getItem5View() {
      Object value = this.item5View$delegate.getValue();
      Intrinsics.checkNotNullExpressionValue(value, "<get-tvDialogItem5>(...)");
      return (TextView)value;
   }

   public final TextView getTitleView() {
      Object value = this.titleView$delegate.getValue();
      Intrinsics.checkNotNullExpressionValue(value, "<get-title>(...)");
      return (TextView)value;
   }

   /**
    * Reading the item view here forces its lazy lookup; the layout is already inflated by the
    * constructor.
    */
   public final void setItem1Action(Function0 action) {
      this.bindClickListener(this.getItem1View(), action);
   }

   public final void setItem2Action(Function0 action) {
      this.bindClickListener(this.getItem2View(), action);
   }

   public final void setItem3Action(Function0 action) {
      this.bindClickListener(this.getItem3View(), action);
   }

   public final void setItem4Action(Function0 action) {
      this.bindClickListener(this.getItem4View(), action);
   }

   public final void setItem5Action(Function0 action) {
      this.bindClickListener(this.getItem5View(), action);
   }

   // Lazy initializer that looks up one view of the inflated dialog layout.
   private abstract class ViewLookup extends Lambda implements Function0 {
      /**
       * Arity 0 matches Function0, whose invoke takes no arguments.
       */
      ViewLookup() {
         super(0);
      }
   }

   /**
    * A static class holding only the context, so inflation can be deferred without any reference
    * to the outer builder.
    */
   static final class DialogViewFactory extends Lambda implements Function0 {
      final Context $context;

      DialogViewFactory(Context context) {
         super(0);
         this.$context = context;
      }

      @Override
      public final View invoke() {
         // Inflated with no parent; the AlertDialog supplies the container once the view is set on
         // the builder.
         return LayoutInflater.from(this.$context).inflate(R.layout.dialog_items, null);
      }
   }
}
