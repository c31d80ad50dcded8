package res.colors;

/**
 * CAM16 viewing conditions: the white point, adapting luminance, background and surround a color
 * is seen under, with the factors that the model derives from them.
 */
public final class ViewingEnvironment {

    /**
     * The standard sRGB conditions: D65 white, adapting luminance from a mid-grey of L* 50,
     * background L* 50, average surround.
     */
    public static final ViewingEnvironment DEFAULT = new ViewingEnvironment(new float[] {95.047f, 100.0f, 108.883f},
            (float) (200.0 / Math.PI * ColorUtils.yFromLStar(50.0f) / 100.0), 50.0f);

    /** Background luminance over white luminance. */
    final float n;
    /** Achromatic response to white. */
    final float aw;
    /** Background and chromatic induction factors. */
    final float nbb;
    final float ncb;
    /** Surround impact and chromatic induction of the surround. */
    final float c;
    final float nc;
    /** Luminance level adaptation factor and its fourth root. */
    final float fl;
    final float flRoot;
    /** Base exponential nonlinearity. */
    final float z;
    /** Per-channel degree-of-adaptation factors for the CAM16 cone responses. */
    final float[] rgbD;

    private ViewingEnvironment(final float[] whitePoint, final float adaptingLuminance, final float backgroundLStar) {
        // Average surround: F = 1.
        final float f = 1.0f;
        c = 0.69f;
        nc = 1.0f;
        final float[] rgbW = AppearanceColor.times(AppearanceColor.M16, whitePoint);
        final double d = Math.max(0.0, Math.min(1.0, f * (1.0 - Math.exp((-adaptingLuminance - 42.0) / 92.0) / 3.6)));
        rgbD = new float[3];
        for (int i = 0; i < 3; i++) {
            rgbD[i] = (float) (d * whitePoint[1] / rgbW[i] + 1.0 - d);
        }
        final double k = 1.0 / (5.0 * adaptingLuminance + 1.0);
        final double k4 = k * k * k * k;
        fl = (float) (k4 * adaptingLuminance + 0.1 * (1.0 - k4) * (1.0 - k4) * Math.cbrt(5.0 * adaptingLuminance));
        flRoot = (float) Math.pow(fl, 0.25);
        n = (float) (ColorUtils.yFromLStar(backgroundLStar) / whitePoint[1]);
        z = (float) (1.48 + Math.sqrt(n));
        nbb = (float) (0.725 / Math.pow(n, 0.2));
        ncb = nbb;
        final float rw = AppearanceColor.adapt(fl, rgbD[0] * rgbW[0]);
        final float gw = AppearanceColor.adapt(fl, rgbD[1] * rgbW[1]);
        final float bw = AppearanceColor.adapt(fl, rgbD[2] * rgbW[2]);
        aw = (2.0f * rw + gw + bw / 20.0f - 0.305f) * nbb;
    }
}
