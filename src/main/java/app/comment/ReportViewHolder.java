/*
 * Row holder for view type 1, which covers unreported, non-empty entries with a parent id; it
 * inflates view_item_comment_re without attaching it, and CommentAdapter binds its Report-suffixed
 * views.
 */
package app.comment;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dormetro.android.R;
import com.dormetro.android.view.ContainerViewHolder;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ReportViewHolder extends ContainerViewHolder {
   public Map cache = new LinkedHashMap<>();

   public ReportViewHolder(ViewGroup parent) {
      super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_comment_re, parent, false));
   }
}
