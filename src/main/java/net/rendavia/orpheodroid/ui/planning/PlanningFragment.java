/*
 * Fetches planning data as JSON over HTTP on a background thread, parses it with Gson into a
 * Model, reads the planning.html asset as a template, and hands all three to a PlanningInterface
 * that renders the page into the WebView. Each onCreateView starts a new LoadNews task:
 * doInBackground builds the PlanningInterface, and onPostExecute then runs on the UI thread.
 * onPostExecute configures the WebView, exposes the interface to the page's script as "Android"
 * and renders the first page. setData must have supplied the Site before the task finishes,
 * because onPostExecute reads its configuration. The WebViewClient refreshes the host activity's
 * back button and title on every navigation and hides the progress bar when a page finishes.
 */
package net.rendavia.orpheodroid.ui.planning;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.menu.MenuActivity;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Shows the planning page, built from the remote planning data and a local HTML template.
 */
@SuppressLint("SetJavaScriptEnabled")
public class PlanningFragment extends Fragment
{

	TextView titleWindow;
	TextView backButton;
	TextView doneButton;
	String orientation;

	/** The web view */
	private WebView webView;
	private Site mSite;
	private Context mContext;
	
	private Activity menuActivity;
	private ProgressBar progress;

	/**
	 * Fetched with a GET on every LoadNews run, and only the body of a 200 reply is used.
	 */
	private String URL = "http://planning.example:8080/service/rest/planning";

	private PlanningInterface planningInterface;
	/**
	 * Holds the template text read in doInBackground, or the parsing-error string when Gson fails,
	 * so the page then shows that message instead of the template.
	 */
	private String HTML;
	
	
	
	public PlanningFragment() {

	}
	
	/**
	 * Must be called before LoadNews finishes, because onPostExecute reads mSite.getConf().
	 */
	public void setData(Site site) {
		this.mSite = site;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		mContext = inflater.getContext();
		View layout = inflater.inflate(R.layout.browser, container, false);

		this.webView = (WebView) layout.findViewById(R.id.webView);
		this.progress = (ProgressBar) layout.findViewById(R.id.progress);
		// A new task runs each time the view is created, so the planning data is fetched again
		// whenever the view is rebuilt.
		LoadNews load = new LoadNews();
		load.execute();
		return layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		this.menuActivity = activity;

		// Keeps this fragment instance across configuration changes, so mSite and the other fields
		// survive while the view is rebuilt.
		this.setRetainInstance(true);
	}

	/**
	 * Acts only when MenuActivity lets this fragment drive the back button, and the attached
	 * activity must be a MenuActivity or the cast throws. It hides the back button, routes its
	 * clicks to the activity's back handling while the WebView exists, and sets the window title.
	 */
	public void updateButtons()
	{
		if (((MenuActivity) this.menuActivity)
				.canUpdateBackButton(PlanningFragment.this))
		{
			TextView backButton = ((MenuActivity) this.menuActivity)
					.getBackButton();
			Log.e("DEBUG", "INIVISBLE news");
			backButton.setVisibility(View.INVISIBLE);

			if (this.webView != null)
			{
				backButton.setVisibility(View.GONE);
				backButton
						.setOnClickListener(new View.OnClickListener()
						{

							@Override
							public void onClick(View v)
							{
								((MenuActivity) PlanningFragment.this.menuActivity)
										.onBackPressed();

							}
						});
			}

			((MenuActivity) menuActivity).getTitleWindow().setText(
					getResources().getString(R.string.TabHost_NewsTitle));
		}
	}

	/**
	 * Calls updateButtons on every link navigation and every page start, so the activity's header
	 * follows the page.
	 */
	private class BrowserWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			PlanningFragment.this.updateButtons();
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			PlanningFragment.this.updateButtons();
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			Log.e("DEBUG", "invisible progressbar");
			// The progress bar stays visible from view creation until the first page finishes
			// loading.
			progress.setVisibility(View.INVISIBLE);
			PlanningFragment.this.updateButtons();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

	}

	@Override
	public void onPause()
	{
		super.onPause();

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Detaches the client and clears the page, so BrowserWebViewClient callbacks stop reaching
		// this fragment.
		this.webView.removeAllViews();
		this.webView.setWebViewClient(null);
		this.webView.clearView();
		this.webView = null;
	}

	@Override
	public void onStart()
	{
		super.onStart();

	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	public void refresh()
	{

	}

	public class LoadNews extends AsyncTask<String, Void, Boolean>
	{

		@Override
		protected void onPreExecute()
		{

		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// The loading-screen background is optional per site. Decoding it can run out of
			// memory, which is caught so the page still loads without it.
			if (mSite.getConf().isSiteUseLoadingScreenAsBackgroundNews())
			{
				try
				{

					webView.setBackgroundResource(R.drawable.background_loading);

				}
				catch (OutOfMemoryError e)
				{
					e.printStackTrace();
				}
			}

			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

			webView.setWebViewClient(new BrowserWebViewClient());

			// Transparent, so the loading drawable set above shows through the page.
			if (mSite.getConf()
					.isSiteUseLoadingScreenAsBackgroundNews()) {
				webView.setBackgroundColor(Color.TRANSPARENT);
			}

			// On the UI thread, as the WebView asks, once its settings are made.
			webView.addJavascriptInterface(PlanningFragment.this.planningInterface,
					"Android");
			// Passing null for both tables makes the first render show the selectors with an empty
			// table area.
			PlanningFragment.this.planningInterface.updateHTML(null, null);

		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			String currentLanguage = PlanningFragment.this.getResources()
					.getConfiguration().locale.getLanguage();
			Log.e("DEBUG", "currentLanguage " + currentLanguage);

			// Starts as the error string, so a non-200 reply or an IOException hands that text,
			// not server data, to the parser below.
			String results = PlanningFragment.this.getResources().getString(
					R.string.planning_data_error);

			try
			{
				HttpClient hc = new DefaultHttpClient();
				HttpGet get = new HttpGet(PlanningFragment.this.URL);

				HttpResponse rp = hc.execute(get);

				if (rp.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					results = EntityUtils.toString(rp.getEntity(), "UTF-8");
				}

			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			PlanningFragment.this.HTML = loadAssetTextAsString(mContext,
					"planning.html");
			Model model = null;
			try
			{
				Gson gson = new Gson();
				model = gson.fromJson(results, Model.class);

			}
			catch (Exception e)
			{
				// With the template replaced by this message, updateHTML later finds no
				// placeholders and shows the message as it is.
				PlanningFragment.this.HTML = PlanningFragment.this
						.getResources().getString(
								R.string.planning_parsing_error);
			}

			// Built off the UI thread but used only from onPostExecute, which runs after this
			// method returns.
			PlanningFragment.this.planningInterface = new PlanningInterface(mContext, webView,
					model, PlanningFragment.this.HTML);

			return true;
		}

	}

	/**
	 * Reads an asset line by line and rejoins the lines with '\n' and no trailing newline, so a
	 * file holding "a\nb\n" comes back as "a\nb". Returns null when the asset can't be opened or
	 * read, after the finally block has closed the reader.
	 */
	private String loadAssetTextAsString(Context context, String name)
	{
		BufferedReader in = null;
		try
		{
			StringBuilder buf = new StringBuilder();
			InputStream is = context.getAssets().open(name);
			in = new BufferedReader(new InputStreamReader(is));

			String str;
			boolean isFirst = true;
			while ((str = in.readLine()) != null)
			{
				if (isFirst)
					isFirst = false;
				else
					buf.append('\n');
				buf.append(str);
			}
			return buf.toString();
		}
		catch (IOException e)
		{
			Log.e("DEBUG", "Error opening asset " + name);
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					Log.e("DEBUG", "Error closing asset " + name);
				}
			}
		}

		return null;
	}


}
