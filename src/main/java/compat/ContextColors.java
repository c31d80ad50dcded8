package compat;

import android.content.Context;
import android.os.Build;

/**
 * Color resource lookup on every supported API level.
 */
public final class ContextColors {

    private ContextColors() {
    }

    /**
     * Returns the color of a color resource, themed where the platform allows it (API 23 and up).
     */
    @SuppressWarnings("deprecation")
    public static int getColor(final Context context, final int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(id);
        }
        return context.getResources().getColor(id);
    }
}
