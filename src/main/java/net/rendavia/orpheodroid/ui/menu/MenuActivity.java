/*
 * Hosts the site's PlanningFragment in the content area below a custom title bar, and exposes that
 * bar's title text and home button to fragments. onCreate reuses the fragment the FragmentManager
 * restored after a recreation instead of adding a second one, and on every creation hands it the
 * application's Site. canUpdateBackButton tells a fragment whether it is that planning fragment.
 */
package net.rendavia.orpheodroid.ui.menu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.widget.TextView;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.ui.OrpheoApplication;
import net.rendavia.orpheodroid.ui.planning.PlanningFragment;

/**
 * Menu du site : montre le planning du site sous la barre de titre.
 */
public class MenuActivity extends FragmentActivity {
	private TextView titleWindow;
	private TextView backButton;
	private PlanningFragment planningFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before any content is set; setFeatureInt then puts
		// the window_title layout in the title bar, where the two findViewById calls look.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		getWindow().getDecorView();
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		titleWindow = (TextView) findViewById(R.id.title_window);
		backButton = (TextView) findViewById(R.id.title_button_home);

		planningFragment = (PlanningFragment) getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		if (planningFragment == null) {
			planningFragment = new PlanningFragment();
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, planningFragment).commit();
		}
		planningFragment.setData(((OrpheoApplication) getApplicationContext()).getSite());
	}

	public TextView getTitleWindow() {
		return titleWindow;
	}

	public TextView getBackButton() {
		return backButton;
	}

	public boolean canUpdateBackButton(Fragment fragment) {
		return fragment == planningFragment;
	}
}
