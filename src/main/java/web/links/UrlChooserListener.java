/*
 * Dialog button handler that opens the given URL through a system chooser titled "Browse with", so
 * the user picks the app that handles the link.
 */
package web.links;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class UrlChooserListener implements DialogInterface.OnClickListener {

    public final String url;

    public final Context context;

    public UrlChooserListener(final String url, final Context context) {
        this.url = url;
        this.context = context;
    }

    /**
     * The button index is ignored; any button wired to this listener launches the chooser.
     */
    public final void onClick(final DialogInterface dialog, final int which) {
        final Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(Intent.createChooser(viewIntent, "Browse with"));
    }
}
