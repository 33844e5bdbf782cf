package net.rendavia.orpheodroid.ui.player;

import android.app.Activity;

/**
 * Audio player of a Poi; an empty screen here: nothing in the app says what it shows.
 */
public class AudioPlayerActivity extends Activity {
}
