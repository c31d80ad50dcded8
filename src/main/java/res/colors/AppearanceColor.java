package res.colors;

import android.graphics.Color;

/**
 * A color in the CAM16 color appearance model: hue, chroma and lightness J, with its CAM16-UCS
 * coordinates J*, a*, b*. Colors are read under {@link ViewingEnvironment#DEFAULT}.
 */
public final class AppearanceColor {

    /** CIE XYZ to the CAM16 cone responses. */
    static final float[][] M16 = {
            {0.401288f, 0.650173f, -0.051461f},
            {-0.250268f, 1.204414f, 0.045854f},
            {-0.002079f, 0.048952f, 0.953127f}
    };

    private static final float[][] M16_INVERSE = {
            {1.86206786f, -1.01125463f, 0.14918678f},
            {0.38752654f, 0.62144744f, -0.00897399f},
            {-0.0158415f, -0.03412294f, 1.04996444f}
    };

    /** CIE XYZ under D65 to linear sRGB, the inverse of ColorUtils.SRGB_TO_XYZ. */
    private static final float[][] XYZ_TO_SRGB = {
            {3.24137748f, -1.53766524f, -0.49885367f},
            {-0.96914525f, 1.87588535f, 0.04156586f},
            {0.05562094f, -0.20395525f, 1.05717991f}
    };

    /** Hue angle in degrees, 0..360. */
    public final float hue;
    public final float chroma;
    /** Lightness J, 0..100. */
    public final float j;
    /** CAM16-UCS coordinates. */
    public final float jStar;
    public final float aStar;
    public final float bStar;

    private AppearanceColor(final float hue, final float chroma, final float j, final float colorfulness) {
        this.hue = hue;
        this.chroma = chroma;
        this.j = j;
        jStar = 1.7f * j / (1.0f + 0.007f * j);
        final double mStar = Math.log1p(0.0228 * colorfulness) / 0.0228;
        aStar = (float) (mStar * Math.cos(Math.toRadians(hue)));
        bStar = (float) (mStar * Math.sin(Math.toRadians(hue)));
    }

    /**
     * The appearance of an sRGB color; its alpha is ignored.
     */
    public static AppearanceColor fromArgb(final int argb) {
        final ViewingEnvironment env = ViewingEnvironment.DEFAULT;
        final float[] linear = {
                ColorUtils.linearized(Color.red(argb)),
                ColorUtils.linearized(Color.green(argb)),
                ColorUtils.linearized(Color.blue(argb))
        };
        final float[] rgb = times(M16, times(ColorUtils.SRGB_TO_XYZ, linear));
        final float ra = adapt(env.fl, env.rgbD[0] * rgb[0]);
        final float ga = adapt(env.fl, env.rgbD[1] * rgb[1]);
        final float ba = adapt(env.fl, env.rgbD[2] * rgb[2]);
        // Opponent color dimensions.
        final double a = ra - 12.0 * ga / 11.0 + ba / 11.0;
        final double b = (ra + ga - 2.0 * ba) / 9.0;
        double hue = Math.toDegrees(Math.atan2(b, a));
        if (hue < 0.0) {
            hue += 360.0;
        }
        final double achromatic = (2.0 * ra + ga + ba / 20.0 - 0.305) * env.nbb;
        final double j = 100.0 * Math.pow(Math.max(0.0, achromatic / env.aw), env.c * env.z);
        final double eccentricity = 0.25 * (Math.cos(Math.toRadians(hue) + 2.0) + 3.8);
        final double t = 50000.0 / 13.0 * env.nc * env.ncb * eccentricity * Math.hypot(a, b)
                / (ra + ga + 21.0 * ba / 20.0);
        final double chroma = Math.pow(t, 0.9) * Math.sqrt(j / 100.0) * Math.pow(1.64 - Math.pow(0.29, env.n), 0.73);
        return new AppearanceColor((float) hue, (float) chroma, (float) j, (float) chroma * env.flRoot);
    }

    /**
     * The color of the given lightness J, chroma and hue (degrees).
     */
    public static AppearanceColor fromJch(final float j, final float chroma, final float hue) {
        return new AppearanceColor(hue, chroma, j, chroma * ViewingEnvironment.DEFAULT.flRoot);
    }

    /**
     * The opaque sRGB color that shows this appearance under the given conditions, each channel
     * clipped to 0..255.
     */
    public int toArgb(final ViewingEnvironment env) {
        final double h = Math.toRadians(hue);
        final double alpha = j == 0.0f ? 0.0 : chroma / Math.sqrt(j / 100.0);
        final double t = Math.pow(alpha / Math.pow(1.64 - Math.pow(0.29, env.n), 0.73), 1.0 / 0.9);
        final double eccentricity = 0.25 * (Math.cos(h + 2.0) + 3.8);
        final double achromatic = env.aw * Math.pow(j / 100.0, 1.0 / env.c / env.z);
        final double p1 = eccentricity * (50000.0 / 13.0) * env.nc * env.ncb;
        final double p2 = achromatic / env.nbb + 0.305;
        final double gamma = p2 * t / (p1 + t * (11.0 * Math.cos(h) + 108.0 * Math.sin(h)) / 23.0);
        final double a = gamma * Math.cos(h);
        final double b = gamma * Math.sin(h);
        final float[] rgb = {
                unadapt(env.fl, (float) ((460.0 * p2 + 451.0 * a + 288.0 * b) / 1403.0)) / env.rgbD[0],
                unadapt(env.fl, (float) ((460.0 * p2 - 891.0 * a - 261.0 * b) / 1403.0)) / env.rgbD[1],
                unadapt(env.fl, (float) ((460.0 * p2 - 220.0 * a - 6300.0 * b) / 1403.0)) / env.rgbD[2]
        };
        final float[] linear = times(XYZ_TO_SRGB, times(M16_INVERSE, rgb));
        return Color.rgb(ColorUtils.encode(linear[0]), ColorUtils.encode(linear[1]), ColorUtils.encode(linear[2]));
    }

    static float[] times(final float[][] matrix, final float[] vector) {
        final float[] result = new float[3];
        for (int i = 0; i < 3; i++) {
            result[i] = matrix[i][0] * vector[0] + matrix[i][1] * vector[1] + matrix[i][2] * vector[2];
        }
        return result;
    }

    /** Post-adaptation response of a cone response already scaled by its degree of adaptation. */
    static float adapt(final float fl, final float component) {
        final double p = Math.pow(fl * Math.abs(component) / 100.0, 0.42);
        return (float) (Math.signum(component) * 400.0 * p / (p + 27.13) + 0.1);
    }

    /** Inverse of {@link #adapt}. */
    private static float unadapt(final float fl, final float adapted) {
        final double a = Math.abs(adapted - 0.1);
        return (float) (Math.signum(adapted - 0.1) * 100.0 / fl * Math.pow(27.13 * a / (400.0 - a), 1.0 / 0.42));
    }
}
