/*
 * Checks ColorStateListInflater.createFromXml against the framework's own inflation of framework
 * color resources under the application's theme. Two tests compare state sets and colors item by
 * item through assertSameAsFramework. The lStar test instead checks the resulting tone and lets
 * each channel differ from the framework's by up to 3. A layout resource checks that a
 * non-selector root is refused.
 */
package res.colors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParserException;

import velvaria.is64bitos.R;

/**
 * Inflates the framework's own color state lists and sets them beside the framework's result.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorStateListInflaterTest {

    private final Resources resources = RuntimeEnvironment.getApplication().getResources();
    private final Resources.Theme theme = RuntimeEnvironment.getApplication().getTheme();

    /**
     * Resolves a color in the android package by entry name; getIdentifier returns 0 when no such
     * resource exists.
     */
    private int color(final String name) {
        return resources.getIdentifier(name, "color", "android");
    }

    private ColorStateList inflate(final int id) throws Exception {
        return ColorStateListInflater.createFromXml(resources, resources.getXml(id), theme);
    }

    /**
     * Compares both lists position by position, so item order must match as well as each item's
     * states and final color.
     */
    private void assertSameAsFramework(final int id) throws Exception {
        final ColorStateList expected = resources.getColorStateList(id, theme);
        final ColorStateList actual = inflate(id);
        assertArrayEquals(expected.getStates(), actual.getStates());
        assertArrayEquals(expected.getColors(), actual.getColors());
    }

    /**
     * CIE L* from relative luminance using only the cube-root branch, which holds for tones above
     * 8. For example, luminance 0.184 gives 116 × 0.569 − 16 ≈ 50.
     */
    private static double tone(final int color) {
        return 116.0 * Math.cbrt(Color.luminance(color)) - 16.0;
    }

    @Test
    public void inflatesItemsInOrderWithTheirStates() throws Exception {
        assertSameAsFramework(android.R.color.primary_text_dark);
    }

    @Test
    public void appliesAlphaAndTakesTheDefaultColorOfANestedList() throws Exception {
        // A disabled item with android:alpha.
        assertSameAsFramework(color("primary_text_material_dark"));
        // Items whose color is a theme attribute naming another color state list.
        assertSameAsFramework(color("text_color_primary"));
    }

    @Test
    public void lStarGivesThatToneKeepingHueAndChroma() throws Exception {
        // android:lStar is 98 and 35 in these; both items are tinted, not grey.
        final String[] names = {"surface_light", "overview_background_dark"};
        final float[] tones = {98.0f, 35.0f};
        for (int i = 0; i < names.length; i++) {
            final ColorStateList expected = resources.getColorStateList(color(names[i]), theme);
            final ColorStateList actual = inflate(color(names[i]));
            assertArrayEquals(expected.getStates(), actual.getStates());
            final int result = actual.getDefaultColor();
            // The tone must be within 0.5 of the requested L*, while the channel checks below show
            // that hue and chroma stay close to the framework's.
            assertEquals(tones[i], tone(result), 0.5);
            final int framework = expected.getDefaultColor();
            assertEquals(Color.red(framework), Color.red(result), 3);
            assertEquals(Color.green(framework), Color.green(result), 3);
            assertEquals(Color.blue(framework), Color.blue(result), 3);
        }
        // The grey of a tone, used for near-grey colors.
        assertEquals(50.0, tone(ColorUtils.greyFromLStar(50.0f)), 0.5);
    }

    @Test
    public void rootOtherThanSelectorThrows() {
        // The layout is valid XML whose root is not a selector, so inflation must fail with a
        // parse exception.
        assertThrows(XmlPullParserException.class, () -> inflate(R.layout.activity_main));
    }
}
