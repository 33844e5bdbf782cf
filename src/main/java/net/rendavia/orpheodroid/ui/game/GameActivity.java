package net.rendavia.orpheodroid.ui.game;

import android.app.Activity;

/**
 * A Poi's game (extra URL); an empty screen here: nothing in the app says what it shows.
 */
public class GameActivity extends Activity {
}
