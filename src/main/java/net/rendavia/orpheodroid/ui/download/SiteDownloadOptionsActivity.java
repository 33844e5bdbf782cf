package net.rendavia.orpheodroid.ui.download;

import android.app.Activity;

/**
 * Options of the site's download; an empty screen here: nothing in the app says what it shows.
 */
public class SiteDownloadOptionsActivity extends Activity {
}
