/*
 * Drives MainActivity in Robolectric and covers the main screen's version, hardware and bitness
 * texts, the 32-bit case, and the site link with and without a browser. It also runs readHeader on
 * full, short and missing files. Each test starts a fresh activity through the package's launch
 * intent and reads views by id.
 */
package velvaria.is64bitos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVMRuntime;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Gives each test its own scratch directory for header files, removed after the test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * setup() takes the activity through create, start, resume and visible, so views and window
     * colors are set before a test reads them.
     */
    private static MainActivity launch() {
        final Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("velvaria.is64bitos");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static String text(final MainActivity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void mainScreenShowsVersionHardwareAndBitness() throws Exception {
        final MainActivity activity = launch();

        // The expected name comes from the host's /proc/cpuinfo, which must exist or readAllLines
        // throws. The first Hardware line is split on every colon and the second part is trimmed,
        // so "Hardware\t: abc" gives "abc". A value that contains a colon keeps only its text
        // before that colon, and no Hardware line gives an empty string.
        final String hardware = Files.readAllLines(Paths.get("/proc/cpuinfo")).stream()
                .filter(line -> line.startsWith("Hardware")).map(line -> line.split(":"))
                .filter(parts -> parts.length > 1).map(parts -> parts[1].trim())
                .findFirst().orElse("");
        assertEquals(Build.VERSION.RELEASE, text(activity, R.id.tvandroidversion));
        assertEquals("35", text(activity, R.id.tvandroidsdk));
        assertEquals(hardware, text(activity, R.id.tvcpuname));
        // Robolectric's process is 64-bit.
        assertEquals(activity.getString(R.string.is64), text(activity, R.id.tvandroidbit));
        assertEquals(activity.getString(R.string.is64), text(activity, R.id.tvcpubit));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.www).getVisibility());
        assertEquals(activity.getString(R.string.adv), text(activity, R.id.www1));
        assertFalse(text(activity, R.id.www2).isEmpty());
        // The status and navigation bar colors must equal the resolved resource colors exactly.
        assertEquals(activity.getColor(R.color.colorActionBarPrimary), activity.getWindow().getStatusBarColor());
        assertEquals(activity.getColor(R.color.colorPrimaryDark), activity.getWindow().getNavigationBarColor());
    }

    @Test
    public void aThirtyTwoBitProcessWithoutA64BitLibcShowsA32BitOs() {
        // The host has no /system/lib*/libc.so, so neither ELF header marks the OS 64-bit.
        ShadowVMRuntime.setIs64Bit(false);

        // Launches after the runtime flag changes, so the activity reads the 32-bit value while it
        // is built.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.is32), text(launch(), R.id.tvandroidbit));
    }

    @Test
    public void siteLinkOpensTheSiteInANewTask() {
        final MainActivity activity = launch();

        activity.findViewById(R.id.www).performClick();

        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(text(activity, R.id.www2), intent.getData().getHost());
        // The flag is tested with a mask because other flags may be set too.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void withoutABrowserADialogOffersTheChooser() {
        final MainActivity activity = launch();
        // With activity checking on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, which is how this test models a device with no browser.
        shadowOf(activity.getApplication()).checkActivities(true);

        activity.findViewById(R.id.www).performClick();

        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(shadowOf(dialog).getMessage().toString().isEmpty());
        assertEquals(activity.getString(R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The failed start must record no started activity, and the dialog can only be closed
        // through OK.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The system always has the chooser.
        shadowOf(activity.getApplication()).checkActivities(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work the click posted to the main looper before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();

        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Browse with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser must wrap the same VIEW intent as the direct start, pointing at the host
        // shown in www2.
        final Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(text(activity, R.id.www2), view.getData().getHost());
    }

    @Test
    public void readHeaderGivesSixteenBytesOrNull() throws Exception {
        final MainActivity activity = launch();
        // Only the returned bytes are asserted, so one non-zero byte makes a zero-filled result
        // fail the comparison.
        final byte[] elf = new byte[20];
        elf[4] = 2;
        final File full = folder.newFile("full");
        Files.write(full.toPath(), elf);
        final File shorter = folder.newFile("short");
        Files.write(shorter.toPath(), Arrays.copyOf(elf, 15));

        assertArrayEquals(Arrays.copyOf(elf, 16), activity.readHeader(full));
        // A file one byte short of 16 and a file that does not exist both give null, not a partial
        // array or an exception.
        assertNull(activity.readHeader(shorter));
        assertNull(activity.readHeader(new File(folder.getRoot(), "missing")));
    }
}
