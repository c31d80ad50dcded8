/*
 * Launches the app's launcher activity in Robolectric and prints the resulting view tree to
 * standard output instead of asserting anything. start resolves the activity class from the
 * package's launch intent, drives it through setup, and hands the content view to print, which
 * walks the tree depth-first.
 */
package velvaria.is64bitos;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher would, with Robolectric as its Android host, and prints what the
 * screen shows. Not part of the test run; start it with {@code mvn -q test -Dtest=Launch}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        final Application application = RuntimeEnvironment.getApplication();
        final Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // Needs the manifest to declare a launcher activity; asSubclass throws ClassCastException
        // if the component is not an Activity.
        final Class<? extends Activity> activityClass =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        final Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(final View view) {
        // Views without an id print with an empty name, so such a TextView shows as ": text". Only
        // the view named www reports visibility, and the walk descends into every ViewGroup either
        // way.
        final String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView) {
            System.out.println(name + ": " + ((TextView) view).getText());
        } else if (name.equals("www")) {
            System.out.println("www visible: " + (view.getVisibility() == View.VISIBLE));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
