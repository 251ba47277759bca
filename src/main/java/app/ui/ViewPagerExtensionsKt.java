/*
 * Registers a ViewPager page-change listener assembled from up to three optional callbacks, and
 * provides an entry point where a bit mask chooses which callbacks to drop. Each event forwards
 * its arguments to the matching callback, or is ignored when that callback is null.
 */
package app.ui;

import androidx.viewpager.widget.ViewPager;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

public abstract class ViewPagerExtensionsKt {
    public static final ViewPager.OnPageChangeListener addPageChangeListener(ViewPager viewPager, Function3 scrolledListener, Function1 selectedListener, Function1 stateListener) {
        ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Function3 callback = scrolledListener;
                if (callback != null) {
                    // position and positionOffsetPixels are boxed to Integer and positionOffset to
                    // Float for the generic callback.
                    callback.invoke(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                Function1 callback = selectedListener;
                if (callback != null) {
                    callback.invoke(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Function1 callback = stateListener;
                if (callback != null) {
                    callback.invoke(state);
                }
            }
        };
        viewPager.addOnPageChangeListener(listener);
        // The same instance that was registered is returned, so the caller can later unregister
        // it.
        return listener;
    }

    // Each set bit of mask replaces the matching callback with null.
    public static ViewPager.OnPageChangeListener addPageChangeListener$default(ViewPager viewPager, Function3 scrolledListener, Function1 selectedListener, Function1 stateListener, int mask, Object marker) {
        // For example, mask 5 sets bits 1 and 4, dropping the scrolled and state callbacks while
        // keeping selectedListener.
        if ((mask & 1) != 0) {
            scrolledListener = null;
        }
        if ((mask & 2) != 0) {
            selectedListener = null;
        }
        if ((mask & 4) != 0) {
            stateListener = null;
        }
        return addPageChangeListener(viewPager, scrolledListener, selectedListener, stateListener);
    }
}
