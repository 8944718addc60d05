/*
 * Routes both image loaders through one helper that adds the optional bitmap transformation before
 * loading into the view.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;

/**
 * Loads images into views with Glide, as bitmaps, optionally transformed.
 */
public final class ImageLoader {

    /**
     * Static helpers only, so no instances are made.
     */
    private ImageLoader() {
    }

    public static void load(Context context, ImageView imageView, String url, Transformation<Bitmap> transformation,
                            int placeholderRes) {
        into(Glide.with(context).load(url).asBitmap().placeholder(placeholderRes), imageView, transformation);
    }

    public static void load(Context context, ImageView imageView, int resId, Transformation<Bitmap> transformation) {
        // Resource images load with no placeholder.
        into(Glide.with(context).load(resId).asBitmap(), imageView, transformation);
    }

    /**
     * The wildcard builder makes transform an unchecked call, hence the suppression.
     */
    @SuppressWarnings("unchecked")
    private static void into(BitmapRequestBuilder<?, Bitmap> request, ImageView imageView,
                             Transformation<Bitmap> transformation) {
        if (transformation != null) {
            request.transform(transformation);
        }
        request.into(imageView);
    }
}
