package net.rendavia.orpheodroid.ui.player;

import android.app.Activity;

/**
 * Slide show player of a Poi; an empty screen here: nothing in the app says what it shows.
 */
public class DiaporamaActivity extends Activity {
}
