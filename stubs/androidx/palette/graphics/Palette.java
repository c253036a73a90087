// Stand-in for androidx.palette's Palette (an AAR, so not on the class path here): a small working
// replacement with the members the app calls. It sorts the bitmap's pixels into colour buckets
// (5 bits a channel) and takes as the vibrant swatch the mean colour of the bucket, of lightness
// 0.3 to 0.7 and saturation 0.35 or more, that scores best on saturation, closeness to mid
// lightness and share of the pixels. generate(listener) works in the background and answers on
// the main thread.
package androidx.palette.graphics;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public final class Palette {
    public interface PaletteAsyncListener {
        void onGenerated(@NonNull Palette palette);
    }

    public static final class Swatch {
        private final int mRgb;

        Swatch(int rgb) {
            mRgb = rgb;
        }

        public int getRgb() {
            return mRgb;
        }
    }

    public static final class Builder {
        private final Bitmap mBitmap;

        Builder(Bitmap bitmap) {
            mBitmap = bitmap;
        }

        public void generate(final PaletteAsyncListener listener) {
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                Palette palette = new Palette(mBitmap);
                main.post(() -> listener.onGenerated(palette));
            }, "Palette").start();
        }
    }

    private Swatch mVibrantSwatch;

    public static Builder from(@NonNull Bitmap bitmap) {
        return new Builder(bitmap);
    }

    private Palette(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // bucket -> {pixels, sum of red, sum of green, sum of blue}
        Map<Integer, long[]> buckets = new HashMap<>();
        for (int pixel : pixels) {
            int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
            long[] sums = buckets.computeIfAbsent((r >> 3) << 10 | (g >> 3) << 5 | b >> 3, k -> new long[4]);
            sums[0]++;
            sums[1] += r;
            sums[2] += g;
            sums[3] += b;
        }
        double best = 0;
        for (long[] sums : buckets.values()) {
            int rgb = Color.rgb((int) (sums[1] / sums[0]), (int) (sums[2] / sums[0]), (int) (sums[3] / sums[0]));
            float max = Math.max(Color.red(rgb), Math.max(Color.green(rgb), Color.blue(rgb))) / 255f;
            float min = Math.min(Color.red(rgb), Math.min(Color.green(rgb), Color.blue(rgb))) / 255f;
            float lightness = (max + min) / 2;
            float saturation = max == min ? 0 : (max - min) / (1 - Math.abs(2 * lightness - 1));
            if (saturation < 0.35f || lightness < 0.3f || lightness > 0.7f) {
                continue;
            }
            double score = saturation + (1 - 2 * Math.abs(lightness - 0.5)) + (double) sums[0] / pixels.length;
            if (score > best) {
                best = score;
                mVibrantSwatch = new Swatch(rgb);
            }
        }
    }

    @Nullable
    public Swatch getVibrantSwatch() {
        return mVibrantSwatch;
    }
}
