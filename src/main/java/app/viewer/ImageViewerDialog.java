/*
 * Shows an image viewer inside an AlertDialog, driven by the settings in a BuilderData. The
 * constructor copies every setting onto an ImageViewerView, then wraps that view in a dialog whose
 * key, show and dismiss listeners route back into this class. show stores the animation flag
 * before showing, because the show listener reads it to open the view. Page changes and the view's
 * own dismiss request reach BuilderData through two small Kotlin function objects.
 */
package app.viewer;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

import com.stfalcon.imageviewer.viewer.builder.BuilderData;

import com.dormetro.android.R;

import com.stfalcon.imageviewer.viewer.view.ImageViewerView;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.internal.Lambda;

public final class ImageViewerDialog {
    private final BuilderData builderData;
    private final AlertDialog dialog;
    private final ImageViewerView contentView;
    /**
     * Starts true and is overwritten by show before the dialog appears.
     */
    private boolean animated;

    public ImageViewerDialog(Context context, BuilderData builderData) {

        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(builderData, "builderData");

        this.builderData = builderData;
        // Created before the dialog so applyConfig can configure it and the builder can attach it
        // with setView.
        this.contentView = new ImageViewerView(context, null, 0, 6, null);
        this.animated = true;

        applyConfig();

        // The theme follows BuilderData's fullscreen flag; the key listener sees Back presses
        // before the dialog's own handling.
        AlertDialog alertDialog = new AlertDialog.Builder(context, getDialogStyle()).setView(this.contentView).setOnKeyListener((dialog, keyCode, event) -> {
            return handleKey(ImageViewerDialog.this, dialog, keyCode, event);
        }).create();

        Intrinsics.checkNotNullExpressionValue(alertDialog, "Builder(context, dialogS\u2026                .create()");
        // Opening waits until the dialog is on screen and uses the animated flag stored by show.
        alertDialog.setOnShowListener((dialog) -> {
            onShow(ImageViewerDialog.this, dialog);
        });
        alertDialog.setOnDismissListener((dialog) -> {
            onDismiss(ImageViewerDialog.this, dialog);
        });
        this.dialog = alertDialog;

    }

    private static final boolean handleKey(ImageViewerDialog this$0, DialogInterface ignored, int keyCode, KeyEvent event) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullExpressionValue(event, "event");
        return this$0.handleBackKey(keyCode, event);
    }

    private final int getDialogStyle() {
        return this.builderData.isFullscreen() ? R.style.viewerDialogFullscreen : R.style.viewerDialogDefault;
    }

    private static final void onShow(ImageViewerDialog this$0, DialogInterface ignored) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.contentView.open(this$0.builderData.getTransitionView(), this$0.animated);
    }

    private static final void onDismiss(ImageViewerDialog this$0, DialogInterface ignored) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.builderData.notifyDismissed();
    }

    /**
     * Acts only on a non-canceled Back release. A zoomed image is reset first, so a second Back is
     * needed to close. Returning true consumes that release, keeping the dialog's own Back
     * handling from running for it.
     */
    private final boolean handleBackKey(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
            if (this.contentView.isScaled()) {
                this.contentView.resetScale();
            } else {
                this.contentView.close();
            }
            return true;
        }
        return false;
    }

    /**
     * Copies each BuilderData setting onto the view, including images with their start position
     * and loader, then installs the page-change and dismiss callbacks.
     */
    private final void applyConfig() {
        ImageViewerView contentView = this.contentView;
        contentView.setZoomingAllowed$app_prodRelease(this.builderData.isZoomingAllowed());
        contentView.setSwipeToDismissAllowed$app_prodRelease(this.builderData.isSwipeToDismissAllowed());
        contentView.setContainerPadding$app_prodRelease(this.builderData.getContainerPadding());
        contentView.setImagesMargin$app_prodRelease(this.builderData.getImagesMargin());
        contentView.setOverlayView$app_prodRelease(this.builderData.getOverlayView());
        contentView.setBackgroundColor(this.builderData.getBackgroundColor());
        contentView.setImages(this.builderData.getImages(), this.builderData.getStartPosition(), this.builderData.getImageLoader());
        contentView.setOnPageChange$app_prodRelease(new PageChangeListener());
        contentView.setOnDismiss$app_prodRelease(new DismissListener());
    }

    /**
     * Assigned before dialog.show because the show listener reads it when opening the view.
     */
    public final void show(boolean animated) {
        this.animated = animated;
        this.dialog.show();
    }

    /**
     * Function1 handed to the view; the boxed page index is unboxed but ignored, and BuilderData
     * only receives a change notification.
     */
    private final class PageChangeListener extends Lambda implements Function1 {

        public PageChangeListener() {
            super(1);
        }

        public final void onPageChanged(int it) {
            ImageViewerDialog.this.builderData.notifyPageChanged();
        }

        @Override
        public Object invoke(Object value) {
            onPageChanged(((Number) value).intValue());
            return Unit.INSTANCE;
        }
    }

    /**
     * Function0 handed to the view; dismissing the dialog here fires the dismiss listener, which
     * notifies BuilderData.
     */
    private final class DismissListener extends Lambda implements Function0 {

        public DismissListener() {
            super(0);
        }

        public void dismissDialog() {
            ImageViewerDialog.this.dialog.dismiss();
        }

        @Override
        public Object invoke() {
            dismissDialog();
            return Unit.INSTANCE;
        }
    }

}
