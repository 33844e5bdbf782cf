/*
 * Reads the site's settings from the app's boolean resources and fixes the site folder under the
 * external files dir, as an IModel that ModelLoadingAsyncTask loads on a worker thread. load()
 * raises mLoading, reads both flags, then derives the folder. Only after that does it post mLoaded
 * = true and mLoading = false to the main looper. Until load() has run, the getters return false
 * and null.
 */
package net.rendavia.orpheodroid.model.site;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.IModel;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

/**
 * Configuration du site, lue dans les resources de l'application.
 */
public class SiteConf implements IModel {
	private OrpheoApplication mApplication;
	private boolean mLoaded = false;
	/**
	 * Volatile because load() writes it on the worker thread while isLoading() may be read on the
	 * main thread.
	 */
	private volatile boolean mLoading = false;
	private boolean mSiteUseDefaultAndroidPlayer;
	private boolean mSiteUseLoadingScreenAsBackgroundNews;
	private String mSiteDirString;

	public SiteConf(OrpheoApplication application) {
		mApplication = application;
	}

	@Override
	public void load() throws IOException {
		mLoading = true;
		Resources res = mApplication.getResources();
		mSiteUseDefaultAndroidPlayer = res.getBoolean(R.bool.SiteUseDefaultAndroidPlayer);
		mSiteUseLoadingScreenAsBackgroundNews = res.getBoolean(R.bool.SiteUseLoadingScreenAsBackgroundNews);
		File dir = mApplication.getExternalFilesDir(null);
		// Android gives null here when external storage is unavailable; load() then fails before
		// the post, so mLoaded stays false and the task reports failure.
		if (dir == null) {
			mLoading = false;
			throw new IOException("no external files dir");
		}
		// With a files dir of /a/files the result is "/a/files/site/".
		mSiteDirString = new File(dir, "site").getPath() + "/";
		// Loaded turns true on the main thread, ahead of the task's report there, so a screen that
		// checks isLoaded() right after starting the task is told once, by the task.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mLoaded = true;
				mLoading = false;
			}
		});
	}

	@Override
	public boolean isLoaded() {
		return mLoaded;
	}

	@Override
	public boolean isLoading() {
		return mLoading;
	}

	public boolean isSiteUseDefaultAndroidPlayer() {
		return mSiteUseDefaultAndroidPlayer;
	}

	public boolean isSiteUseLoadingScreenAsBackgroundNews() {
		return mSiteUseLoadingScreenAsBackgroundNews;
	}

	/** The site's folder in the app's external files dir, ending in "/". */
	public String getSiteDirString() {
		return mSiteDirString;
	}
}
