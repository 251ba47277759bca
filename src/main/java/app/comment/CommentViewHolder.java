/*
 * Row holder for view type 0 and unknown types; it inflates view_item_comment without attaching
 * it, and CommentAdapter finds its child views by id when binding.
 */
package app.comment;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dormetro.android.R;
import com.dormetro.android.view.ContainerViewHolder;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CommentViewHolder extends ContainerViewHolder {
   public Map cache = new LinkedHashMap<>();

   public CommentViewHolder(ViewGroup parent) {
      super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_comment, parent, false));
   }
}
