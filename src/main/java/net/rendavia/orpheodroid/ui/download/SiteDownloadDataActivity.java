package net.rendavia.orpheodroid.ui.download;

import android.app.Activity;

/**
 * Download (or update) of the site's data; an empty screen here: nothing in the app says what it shows.
 */
public class SiteDownloadDataActivity extends Activity {
}
