/*
 * Base splash screen that gets its model from the subclass, loads it in the background when
 * needed, and hands over through modelDidFinishLoad. onCreate sets up the custom title bar and a
 * spinning wheel, then calls getModel, which calls createModel on first use and caches the result.
 * If the model is neither loaded nor loading, a ModelLoadingAsyncTask runs with this activity as
 * listener. If the model is already loaded, modelDidFinishLoad is called at once.
 */
package net.rendavia.orpheodroid.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.IModel;

/**
 * On splash screen, We check if resources are loaded, else, loads them.
 */
/*
 * Activite servant a faire les instantiations comme dans le splashscreen
 */
public abstract class LoadingFragment extends FragmentActivity implements
		ModelLoadingAsyncTask.IModelLoadingListener {
	static final String TAG = "LoadingActivity";
	protected IModel model;
	protected Button home;

	protected abstract IModel createModel();

	/**
	 * Builds the model through createModel on first use, then returns the same instance until
	 * deleteModel clears it.
	 */
	protected IModel getModel() {
		if (model == null) {
			model = createModel();
		}
		return model;
	}

	protected void deleteModel() {
		model = null;
	}

	/**
	 * Shows the home button only when onCreate found it and the application has more than one
	 * language.
	 */
	public void enableHomeButton() {
		if (home != null
				&& !((OrpheoApplication) getApplicationContext())
						.hasOnlyOneLanguage())
			home.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");

		// on met en place son design

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.loading);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.window_title);
		TextView titleWindow = (TextView) findViewById(R.id.title_window);
		titleWindow.setText(getResources().getString(R.string.SiteName));
		setTitle(getResources().getString(R.string.SiteName));
		home = (Button) findViewById(R.id.title_button_home);
		home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Reopens the conf loading screen on a cleared task; with UDP in use,
				// SKIP_UDP_ACTIVITY sends it on to the download options rather than the UDP
				// screen.
				Intent intent = new Intent(LoadingFragment.this,
						SiteConfLoadingActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);

				if (LoadingFragment.this.getResources().getBoolean(
						R.bool.SiteUseUDPServerClient)) {
					intent.putExtra("SKIP_UDP_ACTIVITY", true);
				}

				startActivity(intent);

				LoadingFragment.this.finish();
			}
		});

		RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.title_bar);
		
		// loadingWheel
		ImageView wheel = (ImageView) findViewById(R.id.loadingWheel);

		Log.e(TAG, "start animation");
		// The pivot is relative to the view itself, so the wheel turns about its centre. One
		// full turn takes 5000 ms, repeats forever, and keeps a constant speed.
		RotateAnimation rotateAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnim.setRepeatCount(RotateAnimation.INFINITE);
		rotateAnim.setDuration(5000);
		rotateAnim.setInterpolator(new LinearInterpolator());
		wheel.startAnimation(rotateAnim);
		Log.e(TAG, "animating...");

		// The loaded-and-loading check keeps a second load from starting when one is done or
		// already in progress.
		if (!getModel().isLoaded() && !getModel().isLoading()) {
			Log.v(TAG, "onCreate AppLoadingAsyncTask");
			ModelLoadingAsyncTask task = new ModelLoadingAsyncTask(
					this);
			task.addListener(this);
			task.execute(getModel());
		}
		// When no task runs, this direct call is the only hand-over, and it happens inside the
		// subclass's super.onCreate call.
		if (getModel().isLoaded()) {
			Log.v(TAG, "onCreate modelDidFinishLoad()");
			modelDidFinishLoad();
		}
	}

	@Override
	protected void onResume() {
		Log.e("DEBUG", "onResume LoadingActivity");
		super.onResume();
		Log.v(TAG, "onResume LoadingActivity");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.v(TAG, "onStart LoadingActivity");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.v(TAG, "onStop LoadingActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG, "onPause LoadingActivity");
	}

	/**
	 * Ignores the task's progress dialog; the spinning wheel is this screen's loading indicator.
	 */
	@Override
	public void onPreExecute(ProgressDialog mProgressDialog) {
	}
	
	public void changeMessage() {
	}

}
