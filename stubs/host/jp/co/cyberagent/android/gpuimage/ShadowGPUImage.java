// Stand-in for GPUImage's renderer (it draws off-screen through EGL/OpenGL ES, which the host lacks): a Robolectric
// shadow of GPUImage that computes the filtered bitmap on the CPU. GPUImage also asks the host for OpenGL ES 2.0;
// the host reports it through ShadowActivityManager.setDeviceConfigurationInfo.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Renders the image given to setImage through the filter given to setFilter, at the image's size: the
 * plain GPUImageFilter leaves it unchanged, a GPUImageLookupFilter does what its lookup shader does
 * (at full intensity, the only one the app uses).
 */
@Implements(GPUImage.class)
public class ShadowGPUImage {
    @RealObject
    private GPUImage real;

    @Implementation
    protected Bitmap getBitmapWithFilterApplied() {
        Bitmap image = ReflectionHelpers.getField(real, "currentBitmap");
        GPUImageFilter filter = ReflectionHelpers.getField(real, "filter");
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        if (filter instanceof GPUImageLookupFilter) {
            int[] table = new int[512 * 512];
            ((GPUImageLookupFilter) filter).getBitmap().getPixels(table, 0, 512, 0, 0, 512, 512);
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = lookup(table, pixels[i]);
            }
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * The lookup table is 8x8 blocks of 64x64: blue (0..63) falls between two blocks, red and green give
     * the place in each (0..63 across the block's texel centres); the two samples are mixed by blue's
     * fraction. Alpha is the pixel's own.
     */
    private static int lookup(int[] table, int color) {
        float blue = (color & 0xff) / 255f * 63;
        float x = (color >> 16 & 0xff) / 255f * 63;
        float y = (color >> 8 & 0xff) / 255f * 63;
        int low = (int) Math.floor(blue);
        int high = (int) Math.ceil(blue);
        float f = blue - low;
        int out = color & 0xff000000;
        for (int shift = 16; shift >= 0; shift -= 8) {
            float c = sample(table, low, x, y, shift) * (1 - f) + sample(table, high, x, y, shift) * f;
            out |= Math.round(c) << shift;
        }
        return out;
    }

    /** One channel of the block at x, y, read linearly between the four texels around (GL_LINEAR). */
    private static float sample(int[] table, int block, float x, float y, int shift) {
        int x0 = (int) x;
        int y0 = (int) y;
        int x1 = Math.min(x0 + 1, 63);
        int y1 = Math.min(y0 + 1, 63);
        float fx = x - x0;
        float fy = y - y0;
        int row0 = (block / 8 * 64 + y0) * 512 + block % 8 * 64;
        int row1 = (block / 8 * 64 + y1) * 512 + block % 8 * 64;
        float top = (table[row0 + x0] >> shift & 0xff) * (1 - fx) + (table[row0 + x1] >> shift & 0xff) * fx;
        float bottom = (table[row1 + x0] >> shift & 0xff) * (1 - fx) + (table[row1 + x1] >> shift & 0xff) * fx;
        return top * (1 - fy) + bottom * fy;
    }
}
