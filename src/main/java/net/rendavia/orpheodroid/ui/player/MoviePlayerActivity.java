package net.rendavia.orpheodroid.ui.player;

import android.app.Activity;

/**
 * Internal video player of a Poi; an empty screen here: nothing in the app says what it shows.
 */
public class MoviePlayerActivity extends Activity {
}
