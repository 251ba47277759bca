// Stand-in for StfalconImageViewer's BuilderData (what its Builder collected), as the app's decompiled
// copy of the library's dialog (app/viewer/ImageViewerDialog) reads it. Only withHiddenStatusBar is
// offered by the Builder; the rest keeps the library's defaults.
package com.stfalcon.imageviewer.viewer.builder;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.stfalcon.imageviewer.loader.ImageLoader;

import java.util.List;

public final class BuilderData {
    private final List<?> images;
    private final ImageLoader<?> imageLoader;
    public boolean fullscreen = true;

    public BuilderData(List<?> images, ImageLoader<?> imageLoader) {
        this.images = images;
        this.imageLoader = imageLoader;
    }

    public List<?> getImages() {
        return images;
    }

    public ImageLoader<?> getImageLoader() {
        return imageLoader;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public boolean isZoomingAllowed() {
        return true;
    }

    public boolean isSwipeToDismissAllowed() {
        return true;
    }

    public int[] getContainerPadding() {
        return new int[4];
    }

    public int getImagesMargin() {
        return 0;
    }

    public View getOverlayView() {
        return null;
    }

    public int getBackgroundColor() {
        return Color.BLACK;
    }

    public int getStartPosition() {
        return 0;
    }

    public ImageView getTransitionView() {
        return null;
    }

    /** The Builder takes no dismiss or page listener, so there is no one to tell. */
    public void notifyDismissed() {
    }

    public void notifyPageChanged() {
    }
}
