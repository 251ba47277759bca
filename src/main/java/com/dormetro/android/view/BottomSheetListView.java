/*
 * A ListView that claims every touch for itself. While it is not resting at its top, it asks its
 * parent to stop intercepting, so an enclosing sheet does not take drags the list should scroll.
 */
package com.dormetro.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

public class BottomSheetListView extends ListView {
    public BottomSheetListView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true routes the gesture's remaining events to this view's onTouchEvent instead
        // of its child rows.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isAtEdge(this)) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        return super.onTouchEvent(ev);
    }

    /**
     * Since bottomEdgeVisible can only be true when topEdgeVisible is, the result equals
     * topEdgeVisible. For example, first visible position 0 with top 0 gives false, and first
     * visible position 3 gives true.
     */
    public boolean isAtEdge(AbsListView absListView) {
        // An empty list returns false, so it never blocks its parent.
        if (absListView != null && absListView.getChildCount() > 0) {
            // 첫 자식뷰가 리스트뷰 최상단(top이 0)에 있지 않은지 판별
            boolean topEdgeVisible =
                    !(absListView.getFirstVisiblePosition() == 0 && absListView.getChildAt(0).getTop() == 0);

            // top이 보이지 않을때 리스트뷰의 끝까지 스크롤 되었다고 판별
            boolean bottomEdgeVisible =
                    topEdgeVisible && absListView.getLastVisiblePosition() == absListView.getChildCount();

            // 리스트뷰 최상단에 있지 않으면 true
            return topEdgeVisible || bottomEdgeVisible;
        }

        // 자식뷰가 없으면 false
        return false;
    }
}
