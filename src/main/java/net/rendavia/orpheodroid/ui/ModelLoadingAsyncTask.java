/*
 * Loads the given models in order on a worker thread and reports the outcome on the main thread.
 * onPreExecute builds one ProgressDialog and passes it to each listener. doInBackground stops at
 * the first model whose load() throws and returns false. onPostExecute then calls the same
 * callback on every listener, in the order they were added.
 */
package net.rendavia.orpheodroid.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.rendavia.orpheodroid.model.IModel;

/**
 * Charge un modele hors du thread principal, puis previent chaque listener sur le thread
 * principal.
 */
public class ModelLoadingAsyncTask extends AsyncTask<IModel, Void, Boolean> {

	public interface IModelLoadingListener {
		void onPreExecute(ProgressDialog mProgressDialog);

		void modelDidFinishLoad();

		void modelDidFailLoadWithError();
	}

	private Context mContext;
	private List<IModelLoadingListener> mListeners = new ArrayList<IModelLoadingListener>();

	public ModelLoadingAsyncTask(Context context) {
		mContext = context;
	}

	/**
	 * Add listeners before execute(): onPreExecute runs inside execute() on the calling thread, so
	 * a later listener misses the dialog.
	 */
	public void addListener(IModelLoadingListener listener) {
		mListeners.add(listener);
	}

	@Override
	protected void onPreExecute() {
		ProgressDialog progressDialog = new ProgressDialog(mContext);
		for (IModelLoadingListener listener : mListeners) {
			listener.onPreExecute(progressDialog);
		}
	}

	@Override
	protected Boolean doInBackground(IModel... models) {
		try {
			// With no models the loop is skipped and the task reports success.
			for (IModel model : models) {
				model.load();
			}
			return true;
		} catch (Exception e) {
			Log.e("DEBUG", "model load failed", e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean loaded) {
		for (IModelLoadingListener listener : mListeners) {
			if (loaded) {
				listener.modelDidFinishLoad();
			} else {
				listener.modelDidFailLoadWithError();
			}
		}
	}
}
