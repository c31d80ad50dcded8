package res.colors;

import android.graphics.Color;
import android.os.Build;

import velvaria.is64bitos.R;

/**
 * Color state list item attributes and sRGB helpers shared by the color state list inflater and
 * the CAM16 classes.
 */
public final class ColorUtils {

    /**
     * Color state list item attributes in the order the inflater reads them: android:color,
     * android:alpha, android:lStar, then the app's alpha and lStar. Ids ascend, as
     * obtainAttributes needs.
     */
    public static final int[] ITEM_ATTRS = {
            android.R.attr.color, android.R.attr.alpha, android.R.attr.lStar, R.attr.alpha, R.attr.lStar
    };

    /** Linear sRGB to CIE XYZ under D65 white; row 1 gives the luminance Y. */
    public static final float[][] SRGB_TO_XYZ = {
            {0.41233895f, 0.35762064f, 0.18051042f},
            {0.2126f, 0.7152f, 0.0722f},
            {0.01932141f, 0.11916382f, 0.95034478f}
    };

    private ColorUtils() {
    }

    /**
     * Whether the platform reads android:lStar itself (API 31 and up).
     */
    public static boolean platformHasLStar() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /**
     * The opaque grey whose CIE L* tone is the given one (0..100).
     */
    public static int greyFromLStar(final float lStar) {
        final int grey = encode(yFromLStar(lStar));
        return Color.rgb(grey, grey, grey);
    }

    /** CIE luminance Y (0..100) of a tone L*. */
    static double yFromLStar(final float lStar) {
        final double fy = (lStar + 16.0) / 116.0;
        return lStar > 8.0f ? fy * fy * fy * 100.0 : lStar / 903.2963 * 100.0;
    }

    /** A linear sRGB channel (0..100) gamma-encoded and clipped to 0..255. */
    static int encode(final double linear) {
        final double v = linear / 100.0;
        final double encoded = v <= 0.0031308 ? v * 12.92 : 1.055 * Math.pow(v, 1.0 / 2.4) - 0.055;
        return Math.max(0, Math.min(255, (int) Math.round(encoded * 255.0)));
    }

    /**
     * An sRGB channel (0..255) linearised, on a 0..100 scale.
     */
    public static float linearized(final int channel) {
        final double encoded = channel / 255.0;
        final double linear = encoded <= 0.04045 ? encoded / 12.92 : Math.pow((encoded + 0.055) / 1.055, 2.4);
        return (float) (linear * 100.0);
    }
}
