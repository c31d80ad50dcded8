/*
 * Opens a fixed web page in a browser when the site row is tapped. If starting the view intent
 * throws, it shows a non-cancelable dialog whose OK button retries through a chooser via
 * UrlChooserListener.
 */
package web.links;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;

import velvaria.is64bitos.MainActivity;
import velvaria.is64bitos.R;

public final class OpenSiteClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public OpenSiteClickListener(final MainActivity activity) {
        this.activity = activity;
    }

    public final void onClick(final View view) {
        // The address is stored Base64-encoded and decoded again on each click.
        final String url = new String(Base64.decode("aHR0cHM6Ly93d3cudGVjaC1jLm5ldC9wb3N0cy9hbmRyb2lkLW9zLTMyLWJpdC1vci02NC1iaXQvP2FwcD1pczY0Yml0b3M=", Base64.DEFAULT));

        try {
            final Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets the browser start in its own task.
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            activity.startActivity(viewIntent);
        } catch (final Exception exception) {
            AlertDialog.Builder noAppAlert = new AlertDialog.Builder(activity);
            noAppAlert.setMessage("No application can handle this request. Please install a web browser.");
            noAppAlert.setCancelable(false);
            // The same decoded URL is handed on, so the retry opens the page the first attempt
            // failed on.
            noAppAlert.setPositiveButton(activity.getString(R.string.ok), new UrlChooserListener(url, activity));

            noAppAlert.create().show();
        }
    }
}
