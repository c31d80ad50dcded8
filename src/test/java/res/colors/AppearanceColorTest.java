/*
 * Reads pure sRGB red as CAM16 under the default conditions, checks J, chroma and hue, then
 * rebuilds the color from them.
 */
package res.colors;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppearanceColorTest {

    @Test
    public void sRgbRedUnderDefaultConditionsAndBack() {
        final AppearanceColor red = AppearanceColor.fromArgb(0xFFFF0000);

        assertEquals(46.445, red.j, 0.01);
        assertEquals(113.358, red.chroma, 0.01);
        assertEquals(27.408, red.hue, 0.01);
        // Exact equality: rebuilding from the float J, chroma and hue must land back on full red.
        assertEquals(0xFFFF0000, AppearanceColor.fromJch(red.j, red.chroma, red.hue).toArgb(ViewingEnvironment.DEFAULT));
    }
}
