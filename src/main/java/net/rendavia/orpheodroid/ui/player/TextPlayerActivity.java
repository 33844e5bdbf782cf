package net.rendavia.orpheodroid.ui.player;

import android.app.Activity;

/**
 * Text player of a Poi; an empty screen here: nothing in the app says what it shows.
 */
public class TextPlayerActivity extends Activity {
}
