/*
 * Row holder shared by view types 2 and 3; it inflates view_item_comment_block without attaching
 * it, and CommentAdapter sets the block text and card visibility.
 */
package app.comment;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dormetro.android.R;
import com.dormetro.android.view.ContainerViewHolder;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BlockViewHolder extends ContainerViewHolder {
   public Map cache = new LinkedHashMap<>();

   public BlockViewHolder(ViewGroup parent) {
      super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_comment_block, parent, false));
   }
}
