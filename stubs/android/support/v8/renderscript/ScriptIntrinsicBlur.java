// Replacement for the support RenderScript blur intrinsic (see RenderScript.java): a Gaussian blur
// of each channel, run horizontally then vertically, with edge pixels repeated.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {

    private float radius = 5;
    private Allocation input;

    /**
     * The element is not checked here. The support library rejects any element but U8_4 or U8.
     */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    /**
     * There is no range check here, unlike the support library, which throws for a radius not
     * above 0 or above 25.
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        int r = (int) Math.ceil(radius);
        double sigma = 0.4 * radius + 0.6;
        double[] weights = new double[2 * r + 1];
        double sum = 0;
        for (int i = -r; i <= r; i++) {
            weights[i + r] = Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += weights[i + r];
        }
        for (int i = 0; i < weights.length; i++) {
            weights[i] /= sum;
        }
        int w = input.width, h = input.height;
        int[] rows = new int[w * h];
        pass(input.pixels, rows, w, h, weights, 1, 0);
        pass(rows, output.pixels, w, h, weights, 0, 1);
    }

    private static void pass(int[] from, int[] to, int w, int h, double[] weights, int dx, int dy) {
        int r = weights.length / 2;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double a = 0, red = 0, green = 0, blue = 0;
                for (int k = -r; k <= r; k++) {
                    int sx = Math.min(w - 1, Math.max(0, x + k * dx));
                    int sy = Math.min(h - 1, Math.max(0, y + k * dy));
                    int p = from[sy * w + sx];
                    double weight = weights[k + r];
                    a += weight * (p >>> 24);
                    red += weight * ((p >> 16) & 0xff);
                    green += weight * ((p >> 8) & 0xff);
                    blue += weight * (p & 0xff);
                }
                to[y * w + x] = ((int) Math.round(a) << 24) | ((int) Math.round(red) << 16)
                        | ((int) Math.round(green) << 8) | (int) Math.round(blue);
            }
        }
    }
}
