// Stand-in for the support RenderScript context (android.support.v8.renderscript), which no registry
// serves: the blur it runs for glide-transformations' BlurTransformation is done in plain Java.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    /**
     * Ignores context, unlike the library.
     */
    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /** Plain Java holds no native context, so there is nothing to release. */
    public void destroy() {
    }
}
