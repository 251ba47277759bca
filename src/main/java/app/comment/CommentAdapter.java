/*
 * Fills a RecyclerView from a list of Comment objects. getItemViewType picks one of four types
 * from the report flag, empty contents and parent id, and onCreateViewHolder maps those types to
 * three holder classes. onBindViewHolder works by holder class: it fills info, contents, recommend
 * count, icon and reply count, or else a block message and card visibility. Taps go to the click
 * callback with an action code, link taps go to the log callback, and recommended state is read
 * from AppPref on each bind.
 */
package app.comment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.emoji2.widget.EmojiTextView;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.ColorResolver;

import com.dormetro.android.R;
import com.dormetro.android.data.Comment;
import com.dormetro.android.utils.AppPref;
import com.dormetro.android.view.LinkClickMovementMethod;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class CommentAdapter extends RecyclerView.Adapter {
   public static final Companion Companion = new Companion(null);
   private final int mode;
   /**
    * Read by adapter position and not modified here. Order matters, because a comment's reply
    * count is the run of entries with a parent id directly after it.
    */
   private final List comments;
   /**
    * Gets the tapped comment and an action code: 0 from the tag button, 1 from the recommend
    * label, 2 from the reply count, the contents or the row.
    */
   private final Function2<? super Comment, ? super Integer, Unit> clickListener;
   /**
    * Gets the tapped link, a source code (1 for CommentViewHolder rows, 2 for ReportViewHolder
    * rows) and the comment id as text.
    */
   private final Function3<? super String, ? super Integer, ? super String, Unit> logSender;

   public CommentAdapter(int mode, List commentList, Function2<? super Comment, ? super Integer, Unit> clickListener, Function3<? super String, ? super Integer, ? super String, Unit> sendLog) {
      super();
      this.mode = mode;
      this.comments = commentList;
      this.clickListener = clickListener;
      this.logSender = sendLog;
   }

   /**
    * Uncolored info line from Comment.getInfo with the localized nickname_private string. Binding
    * uses it when the writer flag is false and uses buildStyledInfo otherwise.
    */
   private final String getInfoText(Context context, Comment comment) {
      String privateNickname = context.getString(R.string.nickname_private);
      return comment.getInfo(privateNickname);
   }

   // Colors the character right after the nickname.
   private final SpannableString buildStyledInfo(Context context, Comment comment) {
      String privateNickname = context.getString(R.string.nickname_private);
      String info = comment.getInfo(privateNickname);
      String privateNickname2 = context.getString(R.string.nickname_private);
      String nickname = comment.getNickname(privateNickname2);
      SpannableString styled = new SpannableString(info);
      // For a nickname of length 5, the span covers index 5 up to 6, so info needs more characters
      // than the nickname or setSpan throws. The exclusive edges keep the color off text inserted
      // beside the span.
      styled.setSpan(new ForegroundColorSpan(ColorResolver.getColor(context, R.color.brand)), nickname.length(), nickname.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      return styled;
   }

   // Counts the consecutive replies that follow the given position.
   private final int countReplies(int position) {
      int count;
      // Each pass tests the entry at position + 1 and then advances. For [top, reply, reply, top]
      // at 0, it counts indexes 1 and 2, stops at 3 and returns 2. The last position returns 0.
      for(count = 0; this.isReplyAt(position); ++position) {
         ++count;
      }

      return count;
   }

   /**
    * True only when an entry exists after position and has a parent id. Running past the end gives
    * false, which ends the countReplies loop.
    */
   private final boolean isReplyAt(int position) {
      int next = position + 1;
      boolean isReply;
      if (next < this.comments.size()) {
         isReply = ((Comment)this.comments.get(next)).getParentId() != null;
      } else {
         isReply = false;
      }

      return isReply;
   }

   @Override
   public int getItemCount() {
      return this.comments.size();
   }

   // 0: comment, 1: reply, 2: reported, 3: no contents
   @Override
   public int getItemViewType(int position) {
      Boolean report = ((Comment)this.comments.get(position)).isReport();
      // Kotlin's checkNotNull throws NullPointerException here, so every comment needs a non-null
      // report flag.
      Intrinsics.checkNotNull(report);
      int viewType;
      // Checks run in priority order, so a reported reply gets 2 and an unreported reply with
      // empty contents gets 3. Only unreported, non-empty entries reach 0 or 1, and null contents
      // do not count as empty.
      if (report) {
         viewType = 2;
      } else if (Intrinsics.areEqual(((Comment)this.comments.get(position)).getContents(), "")) {
         viewType = 3;
      } else if (((Comment)this.comments.get(position)).getParentId() != null) {
         viewType = 1;
      } else {
         viewType = 0;
      }

      return viewType;
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      Comment comment = (Comment)this.comments.get(position);
      // Dispatch is by holder class, not view type: type 1 lands in the ReportViewHolder branch,
      // and types 2 and 3 both land in the BlockViewHolder branch.
      if (holder instanceof CommentViewHolder) {
         ((EmojiTextView)holder.itemView.findViewById(R.id.txtContent)).setText(comment.getContents());
         Boolean writer = comment.isWriter();
         // A null writer flag fails the bind with NullPointerException. Writer comments get the
         // info line with the colored character.
         Intrinsics.checkNotNull(writer);
         if (writer) {
            ((TextView)holder.itemView.findViewById(R.id.txtInfo)).setText(this.buildStyledInfo(holder.itemView.getContext(), comment));
         } else {
            ((TextView)holder.itemView.findViewById(R.id.txtInfo)).setText(this.getInfoText(holder.itemView.getContext(), comment));
         }

         // The recommended icon is set here for recommended comments and cleared otherwise (the
         // layouts give these views no drawables), so a recycled row keeps no stale icon.
         AppPref appPref = AppPref.instance;
         Long id = comment.getId();
         // The id goes to AppPref.isCommentRecommended, so a null id fails the bind here.
         Intrinsics.checkNotNull(id);
         if (appPref.isCommentRecommended(id)) {
            Drawable drawable = ResourcesCompat.getDrawable(holder.itemView.getContext().getResources(), R.drawable.ic_recommended, null);
            if (drawable != null) {
               // setCompoundDrawables relies on bounds already set on the drawable, so the
               // intrinsic size is applied first. If the resource yields null, the left drawable
               // is cleared instead.
               drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }

            ((TextView)holder.itemView.findViewById(R.id.txtRecommend)).setCompoundDrawables(drawable, null, null, null);
         } else {
            ((TextView)holder.itemView.findViewById(R.id.txtRecommend)).setCompoundDrawables(null, null, null, null);
         }

         ((TextView)holder.itemView.findViewById(R.id.txtRecommend)).setText(String.valueOf(comment.getRecommendCount()));
         ((TextView)holder.itemView.findViewById(R.id.txtRecommend)).setOnClickListener(view -> this.clickListener.invoke(comment, 1));
         ((TextView)holder.itemView.findViewById(R.id.txtReComment)).setText(String.valueOf(this.countReplies(position)));
         ((TextView)holder.itemView.findViewById(R.id.txtReComment)).setOnClickListener(view -> this.clickListener.invoke(comment, 2));
         ((EmojiTextView)holder.itemView.findViewById(R.id.txtContent)).setOnClickListener(view -> this.clickListener.invoke(comment, 2));
         // Listeners are reassigned on every bind, so a recycled row's lambdas capture the comment
         // it now shows. The row, contents and reply count all send action 2.
         holder.itemView.setOnClickListener(view -> this.clickListener.invoke(comment, 2));
         ((EmojiTextView)holder.itemView.findViewById(R.id.txtContent)).setMovementMethod(new LinkClickMovementMethod(url -> {
            this.logSender.invoke(url, 1, String.valueOf(comment.getId()));
            return false;
         }));
         ((ImageButton)holder.itemView.findViewById(R.id.btnTag)).setOnClickListener(view -> this.clickListener.invoke(comment, 0));
      } else if (holder instanceof ReportViewHolder) {
         ((EmojiTextView)holder.itemView.findViewById(R.id.txtContentReport)).setText(comment.getContents());
         // Mirrors the CommentViewHolder branch on the Report-suffixed views with the same null
         // checks, but sets no reply count and no click on the contents.
         Boolean writer = comment.isWriter();
         Intrinsics.checkNotNull(writer);
         if (writer) {
            ((TextView)holder.itemView.findViewById(R.id.txtInfoReport)).setText(this.buildStyledInfo(holder.itemView.getContext(), comment));
         } else {
            ((TextView)holder.itemView.findViewById(R.id.txtInfoReport)).setText(this.getInfoText(holder.itemView.getContext(), comment));
         }

         AppPref appPref = AppPref.instance;
         Long id = comment.getId();
         Intrinsics.checkNotNull(id);
         if (appPref.isCommentRecommended(id)) {
            Drawable drawable = ResourcesCompat.getDrawable(holder.itemView.getContext().getResources(), R.drawable.ic_recommended, null);
            if (drawable != null) {
               drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }

            ((TextView)holder.itemView.findViewById(R.id.txtRecommendReport)).setCompoundDrawables(drawable, null, null, null);
         } else {
            ((TextView)holder.itemView.findViewById(R.id.txtRecommendReport)).setCompoundDrawables(null, null, null, null);
         }

         ((ImageButton)holder.itemView.findViewById(R.id.btnTagReport)).setOnClickListener(view -> this.clickListener.invoke(comment, 0));
         holder.itemView.setOnClickListener(view -> this.clickListener.invoke(comment, 2));
         ((TextView)holder.itemView.findViewById(R.id.txtRecommendReport)).setText(String.valueOf(comment.getRecommendCount()));
         ((TextView)holder.itemView.findViewById(R.id.txtRecommendReport)).setOnClickListener(view -> this.clickListener.invoke(comment, 1));
         ((EmojiTextView)holder.itemView.findViewById(R.id.txtContentReport)).setMovementMethod(new LinkClickMovementMethod(url -> {
            this.logSender.invoke(url, 2, String.valueOf(comment.getId()));
            return false;
         }));
      } else if (holder instanceof BlockViewHolder) {
         Boolean block = comment.isBlock();
         Intrinsics.checkNotNull(block);
         // The block flag outranks the report flag; otherwise the text says reported, deleted
         // reply or deleted comment. For example, an unblocked, unreported entry with empty
         // contents and a parent id shows comment_delete_reply.
         if (block) {
            ((TextView)holder.itemView.findViewById(R.id.txtBlock)).setText(holder.itemView.getContext().getString(R.string.comment_block));
         } else {
            Boolean report = comment.isReport();
            Intrinsics.checkNotNull(report);
            if (report) {
               ((TextView)holder.itemView.findViewById(R.id.txtBlock)).setText(holder.itemView.getContext().getString(R.string.comment_report));
            } else if (comment.getParentId() != null) {
               ((TextView)holder.itemView.findViewById(R.id.txtBlock)).setText(holder.itemView.getContext().getString(R.string.comment_delete_reply));
            } else {
               ((TextView)holder.itemView.findViewById(R.id.txtBlock)).setText(holder.itemView.getContext().getString(R.string.comment_delete));
            }
         }

         // The matching card is made visible. The block text lies in layoutCard, so
         // it stays for replies; layoutReCard is hidden again for top-level comments.
         if (comment.getParentId() != null) {
            holder.itemView.findViewById(R.id.layoutReCard).setVisibility(View.VISIBLE);
         } else {
            holder.itemView.findViewById(R.id.layoutCard).setVisibility(View.VISIBLE);
            holder.itemView.findViewById(R.id.layoutReCard).setVisibility(View.GONE);
         }
      }

   }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      RecyclerView.ViewHolder holder;
      // Type 1 gets ReportViewHolder, which inflates view_item_comment_re. Types 2 and 3 share
      // BlockViewHolder, and any other value falls back to CommentViewHolder.
      switch (viewType) {
         case 0:
            holder = new CommentViewHolder(parent);
            break;
         case 1:
            holder = new ReportViewHolder(parent);
            break;
         case 2:
            holder = new BlockViewHolder(parent);
            break;
         case 3:
            holder = new BlockViewHolder(parent);
            break;
         default:
            holder = new CommentViewHolder(parent);
      }

      return holder;
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
