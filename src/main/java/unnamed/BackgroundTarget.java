/*
 * Receives Glide's decoded bitmap in onResourceReady and passes it to onBitmapLoaded. That method
 * wraps the bitmap in a BitmapDrawable built with the context's resources and sets it as the
 * layout's background. Subclasses can override onBitmapLoaded to change what is applied, and a
 * failed load without an error drawable leaves the old background in place.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.RelativeLayout;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

/**
 * Glide target that shows the loaded bitmap as a layout's background.
 */
public class BackgroundTarget extends SimpleTarget<Bitmap> {
    private final Context context;
    private final RelativeLayout layout;

    public BackgroundTarget(Context context, RelativeLayout layout) {
        this.context = context;
        this.layout = layout;
    }

    @Override
    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
        onBitmapLoaded(resource);
    }

    /** A failed load shows the request's error drawable, if it has one. */
    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        if (errorDrawable != null) {
            layout.setBackground(errorDrawable);
        }
    }

    protected void onBitmapLoaded(Bitmap bitmap) {
        layout.setBackground(new BitmapDrawable(context.getResources(), bitmap));
    }
}
