package net.rendavia.orpheodroid.ui.player.ar;

import android.app.Activity;

/**
 * Augmented reality player of a Poi; an empty screen here: nothing in the app says what it shows.
 */
public class MarkerActivity extends Activity {
}
