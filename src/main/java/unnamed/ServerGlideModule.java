/*
 * Registers, as a Glide module, a GlideUrl-to-InputStream loader that behaves like the stock HTTP
 * loader. The one difference is that each URL is first passed through HttpUtils.resolveUrl. Glide
 * calls registerComponents while it sets up, so the replacement covers every GlideUrl load
 * afterwards.
 */
package unnamed;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.HttpUrlGlideUrlLoader;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

/**
 * Sends Glide's image requests through HttpUtils.resolveUrl, like every other web request.
 */
public class ServerGlideModule implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        glide.register(GlideUrl.class, InputStream.class, new ModelLoaderFactory<GlideUrl, InputStream>() {
            @Override
            public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
                return new HttpUrlGlideUrlLoader() {
                    @Override
                    public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
                        // The original model is discarded: the fetch uses whatever address
                        // resolveUrl returns, and width and height pass through unchanged.
                        return super.getResourceFetcher(new GlideUrl(HttpUtils.resolveUrl(model.toStringUrl())), width, height);
                    }
                };
            }

            @Override
            public void teardown() {
            }
        });
    }
}
