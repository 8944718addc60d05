// Stand-in for the support RenderScript ScriptIntrinsicBlur: a Gaussian blur approximated in plain
// Java by three box blurs across and three down (sigma = 0.4 * radius + 0.6, as RenderScript uses).
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {

    private Allocation input;
    private float radius = 5f;

    /**
     * Ignores rs and e; the library throws for elements other than U8 or U8_4.
     */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur();
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    /**
     * Any radius is accepted here; the library throws unless 0 < radius <= 25.
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    /** Blurs the input's pixels into out (which may be the input itself). */
    public void forEach(Allocation out) {
        int w = input.width;
        int h = input.height;
        // Three box passes of radius r have variance r(r+1), close to sigma^2 when r = sigma - 0.5.
        int r = Math.round(0.4f * radius + 0.1f);
        int[] pixels = input.pixels.clone();
        int[] tmp = new int[pixels.length];
        for (int pass = 0; pass < 3; pass++) {
            box(pixels, tmp, h, w, 1, w, r);
            box(tmp, pixels, w, h, w, 1, r);
        }
        System.arraycopy(pixels, 0, out.pixels, 0, pixels.length);
    }

    /** Averages each of lines lines of len pixels over 2r+1 neighbours, edges repeated. */
    private static void box(int[] src, int[] dst, int lines, int len, int step, int lineStep, int r) {
        int div = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int a = 0, red = 0, g = 0, b = 0;
            for (int j = -r; j <= r; j++) {
                int c = src[base + Math.max(0, Math.min(len - 1, j)) * step];
                a += c >>> 24;
                red += (c >> 16) & 255;
                g += (c >> 8) & 255;
                b += c & 255;
            }
            for (int i = 0; i < len; i++) {
                dst[base + i * step] = (a / div) << 24 | (red / div) << 16 | (g / div) << 8 | b / div;
                int add = src[base + Math.min(len - 1, i + r + 1) * step];
                int sub = src[base + Math.max(0, i - r) * step];
                a += (add >>> 24) - (sub >>> 24);
                red += ((add >> 16) & 255) - ((sub >> 16) & 255);
                g += ((add >> 8) & 255) - ((sub >> 8) & 255);
                b += (add & 255) - (sub & 255);
            }
        }
    }
}
