// Stand-in for StfalconImageViewer (com.stfalcon.imageviewer, not served): its Builder, built on the
// app's own decompiled copy of the library's dialog (app/viewer/ImageViewerDialog).
package com.stfalcon.imageviewer;

import android.content.Context;

import com.stfalcon.imageviewer.loader.ImageLoader;

import java.util.List;

import com.stfalcon.imageviewer.viewer.builder.BuilderData;
import app.viewer.ImageViewerDialog;

public class StfalconImageViewer<T> {
    private final ImageViewerDialog dialog;

    private StfalconImageViewer(Context context, BuilderData config) {
        dialog = new ImageViewerDialog(context, config);
    }

    public void show(boolean animate) {
        dialog.show(animate);
    }

    /**
     * Offers only withHiddenStatusBar of the library's builder options; every other option keeps
     * the value fixed in BuilderData.
     */
    public static class Builder<T> {
        private final Context context;
        private final BuilderData config;

        public Builder(Context context, List<T> images, ImageLoader<T> imageLoader) {
            this.context = context;
            this.config = new BuilderData(images, imageLoader);
        }

        public Builder<T> withHiddenStatusBar(boolean value) {
            config.fullscreen = value;
            return this;
        }

        public StfalconImageViewer<T> show(boolean animate) {
            StfalconImageViewer<T> viewer = new StfalconImageViewer<>(context, config);
            viewer.show(animate);
            return viewer;
        }
    }
}
