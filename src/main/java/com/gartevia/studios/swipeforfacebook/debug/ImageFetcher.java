package com.gartevia.studios.swipeforfacebook.debug;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.gartevia.studios.swipeforfacebook.MyApplication;

/**
 * Loads an image URL into a Bitmap through Glide and hands it, or an error, to the callback on the
 * main thread. Must be started on the main thread.
 */
public class ImageFetcher {

    private final Callback callback;

    public ImageFetcher(Callback callback) {
        this.callback = callback;
    }

    /**
     * skipCache leaves Glide's memory cache out of this load.
     */
    public void fetch(final String url, boolean skipCache) {
        callback.onProgress(0);
        Glide.with(MyApplication.getAppContext())
                .asBitmap()
                .load(url)
                .skipMemoryCache(skipCache)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        callback.onProgress(100);
                        callback.onImageLoaded(resource);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        callback.onError(new FetchError(url));
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
    }

    public interface Callback {
        /**
         * Percent done: 0 when the load starts, 100 when the bitmap is there.
         */
        void onProgress(int percents);

        void onImageLoaded(Bitmap bitmap);

        void onError(FetchError error);
    }

    public static class FetchError extends Exception {
        FetchError(String url) {
            super("Image not loaded: " + url);
        }
    }
}
