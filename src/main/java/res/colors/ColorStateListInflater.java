/*
 * Builds a ColorStateList from a selector element: createFromXml advances the parser to the first
 * start tag and hands it to parseSelector, which walks each direct item child. For each item it
 * resolves the color, recursing into createFromXml when the color attribute points at another
 * color resource. It then applies the alpha factor and an optional L* tone target, and collects
 * the remaining boolean attributes as a state spec. Colors and specs go into parallel growable
 * arrays, which are trimmed to the item count and passed to ColorStateList in document order, with
 * a per-thread TypedValue reused for lookups.
 */
package res.colors;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.util.Xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import velvaria.is64bitos.R;

/**
 * Inflates color state lists from selector XML, applying the alpha and lStar item attributes.
 */
public abstract class ColorStateListInflater {

    /**
     * One TypedValue per thread, created lazily in parseSelector and overwritten by each
     * r.getValue call, so a value read from it must be used before the next lookup on that thread.
     */
    public static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<>();

    /**
     * Expects the parser to sit on the root start tag; attrs must be the attribute view of that
     * same parser so it reflects whichever item is current.
     */
    public static ColorStateList parseSelector(Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme t)
            throws IOException, XmlPullParserException {

        final String tag = parser.getName();

        if (!tag.equals("selector")) {
            throw new XmlPullParserException(parser.getPositionDescription() + ": invalid color state list tag " + tag);
        }

        int type;
        // Items are only accepted exactly one level below the selector; deeper start tags are
        // skipped.
        final int innerDepth = parser.getDepth() + 1;
        int depth;
        int listAllocated = 20;
        int stateSpecsSize = 0;
        int[][] stateSpecList = new int[listAllocated][];
        int[] colorList = new int[listAllocated];

        // Runs until the document ends or until the end tag that closes the selector, which is an
        // END_TAG below innerDepth.
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT && ((depth = parser.getDepth()) >= innerDepth || type != XmlPullParser.END_TAG)) {
            if (type != XmlPullParser.START_TAG || depth > innerDepth || !parser.getName().equals("item")) {
                continue;
            }

            // With a theme, theme attribute references in the item can be resolved; without one,
            // only plain attribute values are read.
            final TypedArray a;
            if (t == null) {
                a = r.obtainAttributes(attrs, ColorUtils.ITEM_ATTRS);
            } else {
                a = t.obtainStyledAttributes(attrs, ColorUtils.ITEM_ATTRS, 0, 0);
            }

            // Used when the item gives no color.
            final int baseColor = Color.MAGENTA;
            int color = baseColor;
            boolean colorResolved = false;
            // Index 0 of ITEM_ATTRS is the color slot; -1 means the color is not given as a
            // resource reference.
            final int idx = a.getResourceId(0, -1);
            if (idx != -1) {
                TypedValue value = typedValueCache.get();
                if (value == null) {
                    value = new TypedValue();
                    typedValueCache.set(value);
                }
                // Passing true resolves reference chains, so value.type describes the final
                // resource rather than the reference.
                r.getValue(idx, value, true);
                // Plain color ints are read below; any other resource is inflated as a nested color state list
                if (!(value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
                    try {
                        // The nested list's default color stands in for the item color; if
                        // inflation throws, the exception is swallowed and a.getColor below
                        // supplies the color.
                        final ColorStateList complex = createFromXml(r, r.getXml(idx), t);
                        color = complex.getDefaultColor();
                        colorResolved = true;
                    } catch (Exception exception) {
                    }
                }
            }
            if (!colorResolved) {
                color = a.getColor(0, baseColor);
            }

            // Index 1 is read first and index 3 only when 1 is absent, so index 1 wins when both
            // are set; with neither the factor stays 1.0.
            float alphaFactor = 1.0f;
            if (a.hasValue(1)) {
                alphaFactor = a.getFloat(1, 1.0f);
            } else if (a.hasValue(3)) {
                alphaFactor = a.getFloat(3, 1.0f);
            }

            // -1 marks no tone target; any value outside 0..100 is treated as undefined further
            // down.
            float luminanceTarget = -1.0f;
            if (ColorUtils.platformHasLStar() && a.hasValue(2)) {
                luminanceTarget = a.getFloat(2, -1.0f);
            } else {
                luminanceTarget = a.getFloat(4, -1.0f);
            }

            // Every needed attribute has already been copied into locals, because the TypedArray
            // must not be read after recycle.
            a.recycle();

            // Each attribute that is not a color, alpha or lStar one becomes a state: its resource
            // id when true, the negated id when false. For example state_pressed="false" stores
            // -state_pressed, so the item matches only when not pressed.
            final int numAttrs = attrs.getAttributeCount();
            final int[] stateSpec = new int[numAttrs];
            int stateCount = 0;
            for (int i = 0; i < numAttrs; i++) {
                final int stateResId = attrs.getAttributeNameResource(i);
                if (stateResId == android.R.attr.color ||
                        stateResId == android.R.attr.alpha || stateResId == android.R.attr.lStar ||
                        stateResId == R.attr.alpha || stateResId == R.attr.lStar) {
                    continue;
                }

                stateSpec[stateCount++] = attrs.getAttributeBooleanValue(i, false) ? stateResId : -stateResId;
            }

            // Drops the unused tail of stateSpec; an item with no state attributes gives an empty
            // spec, which matches every state.
            final int[] stateSpecTrimmed = StateSet.trimStateSet(stateSpec, stateCount);
            final boolean luminanceDefined = luminanceTarget >= 0.0f && luminanceTarget <= 100.0f;

            int transformedColor = color;
            // The color is left untouched when alpha is exactly 1 and no tone is set.
            if (Float.compare(alphaFactor, 1.0f) != 0 || luminanceDefined) {
                // Scales the existing alpha and rounds: alpha 255 with factor 0.5 gives
                // (int)(127.5 + 0.5) = 128. The result is clamped to 0..255, so factors above 1 or
                // below 0 still give a valid byte.
                int transformedAlpha = (int) (alphaFactor * Color.alpha(color) + 0.5f);
                transformedAlpha = transformedAlpha < 0 ? 0 : (transformedAlpha > 255 ? 255 : transformedAlpha);

                if (luminanceDefined) {
                    final AppearanceColor appearance = AppearanceColor.fromArgb(transformedColor);
                    final float hue = appearance.hue;
                    final float chromaLimit = appearance.chroma;
                    final ViewingEnvironment environment = ViewingEnvironment.DEFAULT;

                    // Near-neutral colors, or a target that rounds to 0 or 100, skip the search
                    // and use a grey of the target tone.
                    if (chromaLimit < 1.0 || Math.round(luminanceTarget) <= 0.0 || Math.round(luminanceTarget) >= 100.0) {
                        transformedColor = ColorUtils.greyFromLStar(luminanceTarget);
                    } else {
                        // Hue is clamped into 0..360 before it is passed to fromJch.
                        final float hueClamped = hue < 0.0f ? 0.0f : Math.min(360.0f, hue);
                        float lowChroma = 0.0f;
                        float highChroma = chromaLimit;
                        float midChroma = highChroma;
                        boolean lowIsAcceptable = true;
                        AppearanceColor bestMatch = null;

                        // The outer loop bisects chroma until lowChroma and highChroma are within
                        // 0.4; midChroma starts at the source chroma, so the first pass tries it
                        // unchanged.
                        while (Math.abs(lowChroma - highChroma) >= 0.4f) {
                            float bestDiff = 1000.0f;
                            float bestChromaDiff = 1000.0f;
                            float searchLow = 0.0f;
                            float searchHigh = 100.0f;
                            AppearanceColor candidate = null;

                            // The inner loop bisects the model tone between 0 and 100 until the
                            // window is 0.01 wide, steering by the L* measured on each sample.
                            while (Math.abs(searchLow - searchHigh) > 0.01f) {
                                final float sampleTone = searchLow + (searchHigh - searchLow) / 2.0f;
                                final int sampleColor = AppearanceColor.fromJch(sampleTone, midChroma, hueClamped).toArgb(environment);
                                final float red = ColorUtils.linearized(Color.red(sampleColor));
                                final float green = ColorUtils.linearized(Color.green(sampleColor));
                                final float blue = ColorUtils.linearized(Color.blue(sampleColor));
                                // Only the Y row of the sRGB-to-XYZ matrix is needed, since L*
                                // depends on luminance alone.
                                final float linearY = (red * ColorUtils.SRGB_TO_XYZ[1][0] +
                                        green * ColorUtils.SRGB_TO_XYZ[1][1] +
                                        blue * ColorUtils.SRGB_TO_XYZ[1][2]) / 100.0f;
                                // Converts Y to L* with the CIE formula, linear below the 0.008856
                                // threshold and cube root above it. For Y = 0.18, cbrt gives about
                                // 0.5646, so L* is about 116 * 0.5646 - 16 = 49.5.
                                final float perceptualTone = linearY <= 0.008856452f ? linearY * 903.2963f : (float) Math.cbrt(linearY) * 116.0f - 16.0f;
                                final float toneDiff = Math.abs(luminanceTarget - perceptualTone);
                                // A sample is kept only when its tone is within 0.2 of the target
                                // and it round-trips. Rebuilding it at the fixed hue must differ
                                // by at most 1 in the distance below, which shows the requested
                                // chroma survived conversion to ARGB.
                                if (toneDiff < 0.2f) {
                                    final AppearanceColor candidateLab = AppearanceColor.fromArgb(sampleColor);
                                    final AppearanceColor reference = AppearanceColor.fromJch(candidateLab.j, candidateLab.chroma, hueClamped);
                                    final float dJ = candidateLab.jStar - reference.jStar;
                                    final float dA = candidateLab.aStar - reference.aStar;
                                    final float dB = candidateLab.bStar - reference.bStar;
                                    // Scaled power of the Euclidean distance over the J*, a* and
                                    // b* components.
                                    final float deltaPerceptual = (float) (1.41 * Math.pow(Math.sqrt(dJ * dJ + dA * dA + dB * dB), 0.63));
                                    if (deltaPerceptual <= 1.0f) {
                                        bestDiff = toneDiff;
                                        bestChromaDiff = deltaPerceptual;
                                        candidate = candidateLab;
                                    }
                                }

                                // Once both differences are exactly zero no later sample can do
                                // better, so the tone search stops early.
                                if (bestDiff == 0.0f && bestChromaDiff == 0.0f) {
                                    break;
                                }

                                // The target lies on one side of the sample, so only that half is
                                // kept for the next step.
                                if (perceptualTone < luminanceTarget) {
                                    searchLow = sampleTone;
                                } else {
                                    searchHigh = sampleTone;
                                }
                            }

                            // On the first pass, if the original chroma fits it is taken at once;
                            // otherwise bisection starts from the midpoint of 0 and the source
                            // chroma.
                            if (lowIsAcceptable) {
                                if (candidate != null) {
                                    bestMatch = candidate;
                                    break;
                                } else {
                                    midChroma = lowChroma + (highChroma - lowChroma) / 2.0f;
                                    lowIsAcceptable = false;
                                }
                            } else {
                                // A miss means the chroma is too high, so the upper bound drops; a
                                // hit raises the lower bound and is kept as the best so far, so
                                // the final match is the highest chroma that fit.
                                if (candidate == null) {
                                    highChroma = midChroma;
                                } else {
                                    lowChroma = midChroma;
                                    bestMatch = candidate;
                                }
                                midChroma = lowChroma + (highChroma - lowChroma) / 2.0f;
                            }
                        }

                        // If no chroma produced a match, a grey of the target tone is used
                        // instead.
                        transformedColor = bestMatch != null ? bestMatch.toArgb(environment) : ColorUtils.greyFromLStar(luminanceTarget);
                    }
                }

                // Keeps the RGB from the tone step and replaces the alpha byte with the scaled
                // one.
                transformedColor = (transformedColor & 0xFFFFFF) | (transformedAlpha << 24);
            }

            // The two parallel arrays grow together. Both start at 20 entries, so growth first
            // happens at item 21, to twice the current count (40).
            final int newSize = stateSpecsSize + 1;
            if (newSize > colorList.length) {
                final int[] colorReallocated = new int[stateSpecsSize > 4 ? stateSpecsSize * 2 : 8];
                System.arraycopy(colorList, 0, colorReallocated, 0, stateSpecsSize);
                colorList = colorReallocated;
            }
            colorList[stateSpecsSize] = transformedColor;

            if (newSize > stateSpecList.length) {
                final int[][] stateSpecReallocated = new int[stateSpecsSize > 4 ? stateSpecsSize * 2 : 8][];
                System.arraycopy(stateSpecList, 0, stateSpecReallocated, 0, stateSpecsSize);
                stateSpecList = stateSpecReallocated;
            }

            stateSpecList[stateSpecsSize] = stateSpecTrimmed;

            stateSpecsSize = newSize;
        }

        // Copies into arrays of exactly the item count; a selector with no items yields empty
        // arrays.
        final int[] colors = new int[stateSpecsSize];
        final int[][] stateSpecs = new int[stateSpecsSize][];

        System.arraycopy(colorList, 0, colors, 0, stateSpecsSize);
        System.arraycopy(stateSpecList, 0, stateSpecs, 0, stateSpecsSize);

        return new ColorStateList(stateSpecs, colors);
    }

    /**
     * Skips every event before the root element, such as comments or whitespace text.
     */
    public static ColorStateList createFromXml(Resources r, XmlPullParser parser, Resources.Theme t)
            throws IOException, XmlPullParserException {

        final AttributeSet attrs = Xml.asAttributeSet(parser);

        int type;
        while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
            // Empty loop
        }

        // Reached when the document ends without any element.
        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }

        return parseSelector(r, parser, attrs, t);
    }
}
