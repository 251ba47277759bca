/*
 * A horizontal card, inflated from image_card_view, that shows one image and reveals either an
 * action button or a close button. Remote URLs go through SisApp for an authorized request. Local
 * URIs are first probed for their pixel size so that very large images load downsampled. Every
 * button press passes the card itself to the supplied callback, and child views are looked up once
 * and then served from viewCache.
 */
package com.dormetro.android.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.dormetro.android.SisApp;

import kotlin.Pair;

import com.dormetro.android.R;
import com.dormetro.android.R;
import com.dormetro.android.R;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

public final class ImageCardView extends LinearLayout {

    public Map viewCache;


    public ImageCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        viewCache = new LinkedHashMap();
        // The layout is inflated with attachToRoot set to true, so its views become children of
        // this card and findCachedView can find them.
        LayoutInflater.from(context).inflate(R.layout.image_card_view, this, true);
        this.setOrientation(LinearLayout.HORIZONTAL);
    }

    /**
     * The URL is passed through SisApp to add the authorization header; the action button is shown and
     * each call replaces its listener.
     */
    public final void showImageWithUrl(String url, Function1 callback) {

        Glide.with(getContext()).load(SisApp.Companion.createAuthorizedRequest(url)).placeholder(ContextCompat.getDrawable(getContext(), R.drawable.image_placeholder)).centerCrop().into((ImageView) findCachedView(R.id.imageView));

        ((ImageButton) this.findCachedView(R.id.actionButton)).setVisibility(View.VISIBLE);
        ((ImageButton) this.findCachedView(R.id.actionButton)).setOnClickListener(((v) -> dispatchButtonClick(callback,this,v)));
    }

    /**
     * Loads the image the same way as showImageWithUrl, but reveals the close button and sends its
     * clicks to the callback.
     */
    public final void showImageWithUrlAndClose(String url, Function1 callback) {

        String message = "hana addImageWithUrlClose, url: " + url;
        System.out.println(message);  // 콘솔에 출력

        Glide.with(getContext()).load(SisApp.Companion.createAuthorizedRequest(url)).placeholder(ContextCompat.getDrawable(getContext(), R.drawable.image_placeholder)).centerCrop().into((ImageView) findCachedView(R.id.imageView));

        ((ImageButton) this.findCachedView(R.id.closeButton)).setVisibility(View.VISIBLE);
        ((ImageButton) this.findCachedView(R.id.closeButton)).setOnClickListener(((v) -> dispatchCloseClick(callback,this,v)));
    }

    /**
     * Unlike the URL variants, no centerCrop is applied, and the close button is revealed
     * whichever branch loads the image.
     */
    public final void loadImageWithUri(Uri uri, Function1 callback) {

        String message = "loadImageWithUri, uri : " + uri + ", toString: " + uri;
        System.out.println(message);



        // 큰 이미지와 낮은 해상도 이미지 처리
        Context context = this.getContext();
        Pair imageSizeObject = getImageSize(context, uri);

        // The size is null only when opening or reading the stream throws, and then Glide loads
        // the URI with its default sizing.
        if(imageSizeObject == null) {
            Glide.with(this.getContext())
                    .load(uri)
                    .placeholder(ContextCompat.getDrawable(this.getContext(), R.drawable.image_placeholder))
                    .into((ImageView) findCachedView(R.id.imageView));
        } else {

            int width = ((Number) imageSizeObject.getFirst()).intValue();
            int height = ((Number) imageSizeObject.getSecond()).intValue();

            // 해상도가 4000 이하일 경우 통과, 4000 초과면 리사이징 해야함.
            if((width > 4000) || (height > 4000)) {

                String message3 = "loadImageWithUri, width: " + width + ", height: " + height + " -> 고해상도 이미지이므로 리사이즈해서 로드";
                System.out.println(message3);

                // Resizing
                Glide.with(this.getContext())
                        .load(uri)
                        .override(1000)
                        .downsample(DownsampleStrategy.AT_MOST)
                        .placeholder(ContextCompat.getDrawable(this.getContext(), R.drawable.image_placeholder))
                        .into((ImageView) findCachedView(R.id.imageView));
            } else {

                String message2 = "loadImageWithUri, width: " + width + ", height: " + height  + " -> 원본 이미지 로드";
                System.out.println(message2);
                Glide.with(this.getContext())
                        .load(uri)
                        .override(Integer.MIN_VALUE)
                        .downsample(DownsampleStrategy.AT_MOST)
                        .placeholder(ContextCompat.getDrawable(this.getContext(), R.drawable.image_placeholder))
                        .into((ImageView) findCachedView(R.id.imageView));
            }


        }



        ((ImageButton) this.findCachedView(R.id.closeButton)).setVisibility(View.VISIBLE);
        ((ImageButton) this.findCachedView(R.id.closeButton)).setOnClickListener(((v) -> dispatchUriCloseClick(callback,this,v)));
    }




    /**
     * Reads only the image header through inJustDecodeBounds, so no pixel memory is allocated, and
     * the pair holds width then height. If decoding fails without an exception, BitmapFactory
     * reports -1 for both, which the caller treats as a small image.
     */
    public final Pair getImageSize(Context context, Uri uri) {

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // 비트맵은 만들지 않고 크기만 읽음
            options.inJustDecodeBounds = true;

            // The stream is closed even if decodeStream throws. Any exception, including a missing
            // file, goes to the catch and yields null.
            try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
                if (inputStream != null) {
                    BitmapFactory.decodeStream(inputStream, null, options);
                }
            }

        return new Pair(options.outWidth, options.outHeight);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Caches findViewById results by resource id. Only views that are found are stored, so a
     * missing id is searched again on every call and returns null.
     */
    public View findCachedView(int id) {

        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            if (view != null) {
                this.viewCache.put(id, view);
            } else {
                view = null;
            }
        }
        return view;
    }

    // Dispatch closeClick
    private static final void dispatchCloseClick(Function1 callback, ImageCardView imageCardView, View it) {
        callback.invoke(imageCardView);
    }

    // Dispatch uri closeClick
    private static final void dispatchUriCloseClick(Function1 callback, ImageCardView imageCardView, View it) {
        callback.invoke(imageCardView);
    }


    // Dispatch buttonClick
    private static final void dispatchButtonClick(Function1 callback, ImageCardView imageCardView, View it) {
        callback.invoke(imageCardView);
    }

    public ImageCardView(Context context, AttributeSet attrs, int defStyleAttr, int mask, DefaultConstructorMarker constructorMarker) {
        // The mask picks defaults: bit 2 replaces attrs with null and bit 4 replaces defStyleAttr
        // with 0, so a mask of 6 gives (context, null, 0).
        this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyleAttr);
    }
}
