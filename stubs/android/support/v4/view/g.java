package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's menu item helper under the shrunk name the screens call:
 * the refresh item's progress spinner on (b) and off (a), handed on to the real MenuItemCompat.
 */
public class g {

    public static void b(MenuItem item) {
        MenuItemCompat.setActionView(item, com.belnovik.ncstrapmusic.R.layout.refresh_progress);
    }

    public static void a(MenuItem item) {
        MenuItemCompat.setActionView(item, null);
    }
}
