/*
 * Static helpers that fetch a campaign image on a new background thread, optionally crop it to a
 * centred circle, and deliver the result through a callback posted to the main looper, so the
 * callback may touch views. A failed download is only logged: no callback fires, and the caller's
 * view stays unchanged.
 */
package io.emma.android.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUtils;

/**
 * Downloads campaign images off the UI thread and hands them over on it.
 */
public final class EMMAImageController {

    /**
     * Receives a loaded image; it is not called when the image could not be loaded.
     */
    public interface ImageLoaded {
        /**
         * Runs on the main thread and receives a non-null drawable.
         */
        void onLoaded(Drawable drawable);
    }

    private EMMAImageController() {
    }

    /**
     * Shows the image at the URL in the view.
     */
    public static void loadImage(Context context, String url, final ImageView imageView) {
        load(context, url, false, new ImageLoaded() {
            @Override
            public void onLoaded(Drawable drawable) {
                // Guards against a null view passed in by the caller.
                if (drawable != null && imageView != null) {
                    imageView.setImageDrawable(drawable);
                }
            }
        });
    }

    /**
     * Loads the image at the URL cropped to a circle.
     */
    public static void loadCropImage(Context context, String url, ImageLoaded callback) {
        load(context, url, true, callback);
    }

    /**
     * Each call starts its own thread, and nothing cancels it, so the callback may run after the
     * caller's screen has closed.
     */
    private static void load(final Context context, final String url, final boolean crop, final ImageLoaded callback) {
        // The handler is bound to the main looper up front, so the result lands on the UI thread
        // whichever thread called load.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Drawable drawable = EMMAUtils.INSTANCE.getDrawableFromURL(context, url);
                if (drawable == null) {
                    EMMALog.d("Image could not be loaded: " + url);
                    return;
                }
                if (crop) {
                    // Cropping requires the download to be a BitmapDrawable; any other drawable
                    // makes this cast throw.
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    // Takes the centred square. For a 300x200 bitmap, side is 200 and the square
                    // starts at x = (300-200)/2 = 50, y = 0.
                    int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
                    Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
                    RoundedBitmapDrawable round = RoundedBitmapDrawableFactory.create(context.getResources(), square);
                    // Clips the square to its inscribed circle.
                    round.setCircular(true);
                    drawable = round;
                }
                // A final copy lets the anonymous Runnable capture the possibly replaced drawable.
                final Drawable result = drawable;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoaded(result);
                    }
                });
            }
        }).start();
    }
}
