// Stand-in for StfalconImageViewer's ImageViewerView, with the Kotlin-mangled member
// names the app's decompiled copy of the library's dialog (app/viewer/ImageViewerDialog) calls: a
// ViewPager of ImageViews filled by the caller's ImageLoader. It is kept small: no zoom, no swipe to
// dismiss and no open/close animation.
package com.stfalcon.imageviewer.viewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.stfalcon.imageviewer.loader.ImageLoader;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ImageViewerView extends FrameLayout {
    private final ViewPager pager;
    private Function1<Object, Unit> onPageChange;
    private Function0<Unit> onDismiss;

    public ImageViewerView(Context context, AttributeSet attrs, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        super(context, attrs, defStyleAttr);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (onPageChange != null) {
                    onPageChange.invoke(position);
                }
            }
        });
    }

    public void setZoomingAllowed$app_prodRelease(boolean allowed) {
    }

    public void setSwipeToDismissAllowed$app_prodRelease(boolean allowed) {
    }

    public void setContainerPadding$app_prodRelease(int[] padding) {
        setPadding(padding[0], padding[1], padding[2], padding[3]);
    }

    public void setImagesMargin$app_prodRelease(int margin) {
        pager.setPageMargin(margin);
    }

    public void setOverlayView$app_prodRelease(View overlay) {
        if (overlay != null) {
            addView(overlay);
        }
    }

    @SuppressWarnings("unchecked")
    public void setOnPageChange$app_prodRelease(Function1 listener) {
        onPageChange = listener;
    }

    @SuppressWarnings("unchecked")
    public void setOnDismiss$app_prodRelease(Function0 listener) {
        onDismiss = listener;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setImages(List<?> images, int startPosition, ImageLoader loader) {
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(container.getContext());
                container.addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                loader.loadImage(image, images.get(position));
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.setCurrentItem(startPosition, false);
    }

    public void open(ImageView transitionView, boolean animate) {
    }

    /**
     * Runs the dismiss callback at once; the library plays its close animation first.
     */
    public void close() {
        if (onDismiss != null) {
            onDismiss.invoke();
        }
    }

    public boolean isScaled() {
        return false;
    }

    public void resetScale() {
    }
}
