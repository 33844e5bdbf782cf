package net.rendavia.orpheodroid.ui.html;

import android.app.Activity;

/**
 * Shows a Poi's HTML page (extra URL); an empty screen here: nothing in the app says what it shows.
 */
public class HTMLActivity extends Activity {
}
