/*
 * Shows a list of apps fetched as JSON from a list URL, lets the user narrow it by category and
 * opens the store page of a tapped app. onCreate either takes the category map kept by the
 * previous instance, or shows a connecting dialog and starts HotListRequest. That task fetches the
 * list, parses it into filteredLists through processHotList and decodes some cached icons; then,
 * on the UI thread, it shows all categories and splits the full list among DownloadIcons tasks
 * that fetch missing icons and redraw the rows. Subclasses change the URL, the spinner and
 * installed-app filtering through apiUrl, hideFilter and showInstalled.
 */
package com.pelnoria.hotapps;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;

public class HotListActivity extends ListActivity implements
		OnItemClickListener {

	private static final String TAG = "HotListActivity";
	private PackageTools packageTools;
	private ApplicationAdapter appListAdapter;
	protected static final String LIST_BASE_URL = "http://s3.amazonaws.com/hot_apps_lists";
	private static final int MENU_SETTINGS = 0;
	private static final int MENU_SHARE = 1;
	/**
	 * Headers sent with both the list fetch and the tracking request; built once in
	 * setupRequestHeaders before either starts.
	 */
	private Hashtable<String, String> requestHeaders;
	/**
	 * Maps a category name to its items. The "All Categories" key holds every shown item. The map
	 * is handed to the next instance through onRetainNonConfigurationInstance once it is fetched.
	 */
	private Hashtable<String, ArrayList<HotListItem>> filteredLists;
	/**
	 * Kept so onRetainNonConfigurationInstance can tell whether the fetch is still running.
	 */
	private AsyncTask<String, Void, Boolean> hotListRequest;
	private Spinner categorySpinner;
	private ProgressDialog connectingDialog;

	/**
	 * Static, so once setMinimalMemoryMode sets it, it caps parsing in processHotList for every
	 * later instance of this activity and its subclasses.
	 */
	private static boolean minimalMemoryMode;
	/**
	 * Static flag shared by all instances: enableMarketWarning sets it and packageSelected clears
	 * it after showing the warning once.
	 */
	private static boolean showMarketWarning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.hot_list_layout);
		packageTools = new PackageTools(this);

		filteredLists = new Hashtable<String, ArrayList<HotListItem>>();

		// Must run before requestHotList and TrackingRequest below, since both read requestHeaders
		// on background threads.
		setupRequestHeaders();

		Object data = getLastNonConfigurationInstance();
		// A retained map means the lists were already fetched, so the fetch, tracking call and
		// cache cleanup are skipped. appListAdapter is left unset, and the list is filled when the
		// spinner reports its first selection and calls setFilter.
		if (data != null) {
			filteredLists = (Hashtable<String, ArrayList<HotListItem>>) data;
		} else {
			appListAdapter = new ApplicationAdapter(this, R.layout.hot_list_row,
					R.id.application_row_text, new ArrayList<HotListItem>());
			requestHotList();

			// Reports an "open" event; the reply is ignored.
			new TrackingRequest().execute("open");

			// When external storage is mounted the icon cache lives there, so this clears icons
			// left in the internal files folder.
			PackageTools.deleteInternalCache(this);
		}

		String[] categoryFilters = { "All Categories", "Arcade & Action",
				"Books & Reference", "Brain & Puzzle", "Business",
				"Cards & Casino", "Casual", "Comics", "Communication",
				"Education", "Entertainment", "Finance", "Health & Fitness",
				"Libraries & Demo", "Lifestyle", "Media & Video", "Medical",
				"Music & Audio", "News & Magazines", "Personalization",
				"Photography", "Productivity", "Shopping", "Social", "Sports",
				"Tools", "Transportation", "Travel & Local", "Weather" };

		categorySpinner = (Spinner) findViewById(R.id.categorySpinner);

		if (hideFilter()) {
			categorySpinner.setVisibility(View.GONE);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, categoryFilters);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		categorySpinner.setAdapter(adapter);
		categorySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The item text is the key looked up in filteredLists, so these names must match
				// the category strings in the JSON exactly; "All Categories" is the key
				// processHotList fills with every kept item.
				String category = parent.getItemAtPosition(position).toString();
				setFilter(category);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		setListAdapter(appListAdapter);
		getListView().setOnItemClickListener(this);
		getListView().setFastScrollEnabled(true);

		super.onCreate(savedInstanceState);

	}

	/**
	 * Hook for subclasses; returning true hides the category spinner.
	 */
	public boolean hideFilter() {
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Swaps in a new adapter for the named category. Null means all categories, and a category
	 * with no fetched items, such as "Comics" when none arrived, shows an empty list rather than
	 * failing.
	 */
	protected void setFilter(String category) {
		if (category == null) {
			category = "All Categories";
		}
		ArrayList<HotListItem> list = filteredLists.get(category);
		if (list == null) {
			list = new ArrayList<HotListItem>();
		}
		updateList(list);
	}

	/**
	 * A new adapter each time, so onItemClick always reads positions from the list on screen.
	 */
	private void updateList(ArrayList<HotListItem> list) {
		appListAdapter = new ApplicationAdapter(this, R.layout.hot_list_row,
				R.id.application_row_text, list);
		setListAdapter(appListAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, "Share").setIcon(
				android.R.drawable.ic_menu_share);
		menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, "Settings").setIcon(
				android.R.drawable.ic_menu_preferences);
		return true;
	}

	/**
	 * Unknown ids return false so the framework may handle them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_SETTINGS:
			settings();
			break;
		case MENU_SHARE:
			share();
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	private void share() {
		Intent sendMailIntent = new Intent(android.content.Intent.ACTION_SEND);
		sendMailIntent.putExtra(
				android.content.Intent.EXTRA_SUBJECT,
				"I found a cool app for discovering new apps");
		sendMailIntent
				.putExtra(
						android.content.Intent.EXTRA_TEXT,
						"Check out \"Hot Apps\" for your #Android phone.  A great way to discover new and fun apps for android. @exampleapps http://share.example/hot");

		sendMailIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendMailIntent, "Share with..."));
	}

	private void settings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// A fetch still running shows its result in this instance only, so the next one starts
		// afresh and fetches the lists itself.
		if (hotListRequest != null && hotListRequest.getStatus() != AsyncTask.Status.FINISHED) {
			return null;
		}
		return filteredLists;
	}

	/**
	 * Runs on the HotListRequest background thread. It parses the text the default preferences
	 * hold under the list URL, each entry an array of package name, category and title, and adds
	 * each kept item to its category's list and to "All Categories". Installed packages are
	 * dropped unless showInstalled returns true. With no stored text "All Categories" stays
	 * absent, which onPostExecute reports as unreachable; an empty array leaves it present but
	 * empty.
	 */
	private void processHotList(String apiUrl) {
		HashSet<String> installedApps = packageTools.installedPackages();

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		String hotListData = preferences.getString(apiUrl, null);

		try {
			if (hotListData != null) {
				JSONArray apps = new JSONArray(hotListData);
				ArrayList<HotListItem> allItems = new ArrayList<HotListItem>();
				// Put in before the loop, so a bad entry that throws JSONException still leaves
				// the items parsed before it.
				filteredLists.put("All Categories", allItems);

				for (int i = 0; i < apps.length(); i++) {
					JSONArray appInfoJSON = apps.getJSONArray(i);
					String packageName = appInfoJSON.getString(0);

					if (showInstalled() || !installedApps.contains(packageName)) {
						String category = appInfoJSON.getString(1);
						String title = appInfoJSON.getString(2);
						HotListItem item = new HotListItem(packageName,
								category, title);

						if (!filteredLists.containsKey(category)) {
							filteredLists.put(category,
									new ArrayList<HotListItem>());
						}
						filteredLists.get(category).add(item);
						allItems.add(item);

						// i counts JSON entries, not kept items, and is checked only after a kept
						// item: if entry 200 or any later one is kept, parsing stops there.
						if (minimalMemoryMode && i > 199) {
							break;
						}
					}
				}
			}
		} catch (JSONException e) {
			Log.v(TAG, "unable to process response");
			e.printStackTrace();
		}
	}

	/**
	 * Hook for subclasses; returning true keeps apps already installed on the device.
	 */
	public boolean showInstalled() {
		return false;
	}

	/**
	 * Takes the list URL as its only parameter. Parsing and the first icon decodes run off the UI
	 * thread; showing the list and starting icon downloads run in onPostExecute.
	 */
	private class HotListRequest extends AsyncTask<String, Void, Boolean> {

		private String uri;

		private static final int ICON_DOWNLOAD_THREAD_COUNT = 4;

		@Override
		protected Boolean doInBackground(String... params) {

			uri = params[0];
			// The boolean from RestClient.get is only passed on to onPostExecute, which does not
			// use it; processHotList then reads the preferences under this same uri key.
			boolean responseBasedOnCachedETag = RestClient.get(uri,
					PreferenceManager.getDefaultSharedPreferences(HotListActivity.this),
					requestHeaders);
			processHotList(uri);
			// Decodes icons already on disk for the first 11 items, so the first rows can show
			// icons before any download finishes.
			loadBitmaps();

			return responseBasedOnCachedETag;
		}

		@Override
		protected void onPostExecute(Boolean responseBasedOnCachedETag) {
			getListView().invalidateViews();
			// An IllegalArgumentException from closing the dialog or from setFilter is only
			// logged, and icon downloads below still start.
			try {
				connectingDialog.cancel();
				setFilter(null);
			} catch (IllegalArgumentException e) {
				Log.v("",
						"IllegalArgumentException -------------------------------------------------");
			}

			ArrayList<HotListItem> list = filteredLists.get("All Categories");
			if (list != null) {
				// Lists of more than 8 items are cut into four equal chunks plus a remainder
				// chunk, each handled by its own DownloadIcons task. For 10 items splitPoint is 2,
				// giving chunks 0–2, 2–4, 4–6 and 6–8, and the remainder 8–10 becomes a fifth
				// task; 8 or fewer items go to one task.
				if (list.size() > ICON_DOWNLOAD_THREAD_COUNT * 2) {
					int splitPoint = list.size() / ICON_DOWNLOAD_THREAD_COUNT;

					for (int startIndex = 0; startIndex < ICON_DOWNLOAD_THREAD_COUNT; startIndex++) {
						int endIndex = splitPoint * startIndex + splitPoint;
						// Copies only the item references, so bitmaps loaded into these items
						// appear in every category list that holds them.
						ArrayList<HotListItem> subList = new ArrayList<HotListItem>(
								list.subList(splitPoint * startIndex, endIndex));
						new DownloadIcons()
								.execute(new ArrayList[] { subList });
					}
					if ((splitPoint * ICON_DOWNLOAD_THREAD_COUNT)
							< list.size()) {
						ArrayList<HotListItem> subList = new ArrayList<HotListItem>(
								list.subList(splitPoint	* ICON_DOWNLOAD_THREAD_COUNT,
																list.size()));
						new DownloadIcons()
								.execute(new ArrayList[] { subList });
					}
				} else {
					new DownloadIcons().execute(new ArrayList[] { list });
				}
			} else {
				// Reached whenever no list text was stored, whatever the cause.
				Toast.makeText(
						HotListActivity.this,
						"Unable to reach server.  Make sure you have internet access.",
						Toast.LENGTH_LONG).show();
			}

			super.onPostExecute(responseBasedOnCachedETag);
		}
	}

	/**
	 * Cancelling only closes the dialog; the fetch keeps running and its onPostExecute still fills
	 * the list.
	 */
	private void showConnectingDialog() {
		connectingDialog = ProgressDialog.show(this, "",
				"Connecting. Please wait...", true);
		connectingDialog.setCancelable(true);
		connectingDialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});

		connectingDialog.show();
	}

	private void requestHotList() {
		showConnectingDialog();
		hotListRequest = new HotListRequest().execute(apiUrl());
	}

	/**
	 * The uuid header carries what RestClient.sha256 returns for the device's ANDROID_ID, not the
	 * raw id; a missing id is passed as an empty string.
	 */
	private void setupRequestHeaders() {
		requestHeaders = new Hashtable<String, String>();
		String deviceUUID = android.provider.Settings.Secure.getString(
				getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);

		if (deviceUUID == null) {
			deviceUUID = "";
		}
		requestHeaders.put("uuid", RestClient.sha256(deviceUUID));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes the adapter last set by setFilter, so it matches the category shown.
		HotListItem item = appListAdapter.getItem(position);
		packageSelected(item.packageName);
	}

	/**
	 * Static so other classes can open a package's store page; with no app to handle market: links
	 * it shows a toast instead of throwing.
	 */
	static void goToMarket(Context context, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
						+ packageName));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "Unable to open the Android Market app.",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * When the flag is set, the first tap clears it, saves showMarketWarning as false in the
	 * default preferences and shows a notice whose OK button opens the store; closing the notice
	 * any other way does not open it. Later taps go straight to the store.
	 */
	private void packageSelected(final String packageName) {
		if (showMarketWarning) {
			showMarketWarning = false;
			SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
			Editor editor = shared.edit();
			editor.putBoolean("showMarketWarning", false);
			editor.commit();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String message = "Some of the apps listed are only available for specific versions of the Android OS.  If you see the message \"The requested item could not be found.\" it means that that App is not available for"
					+ " the OS version on your device.";
			builder.setMessage(message);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							goToMarket(HotListActivity.this, packageName);
						}
					}
			);
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			goToMarket(HotListActivity.this, packageName);
		}
	}

	/**
	 * Fetches icons for one chunk in the background, then redraws the visible rows so newly loaded
	 * bitmaps appear.
	 */
	public class DownloadIcons extends
			AsyncTask<ArrayList<HotListItem>, Void, Void> {

		@Override
		protected Void doInBackground(ArrayList<HotListItem>... params) {
			ArrayList<HotListItem> itemList = params[0];
			downloadIcons(itemList);

			return null;
		}

		@Override
		protected void onPostExecute(Void theNullValue) {
			getListView().invalidateViews();

			super.onPostExecute(null);
		}

	}

	/**
	 * One HTTP/1.1 client per call, shared by every icon of the chunk and shut down at the end.
	 * Each icon is decoded from disk right after its download. An OutOfMemoryError stops the
	 * chunk, leaving its later items without icons.
	 */
	public void downloadIcons(ArrayList<HotListItem> itemList) {
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);

			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			for (HotListItem item : itemList) {
				packageTools.downloadIcon(httpClient, item.packageName);
				item.loadBitmap(packageTools);
			}
			httpClient.getConnectionManager().shutdown();
		} catch (OutOfMemoryError e) {
			Log.v(TAG, "out of memory, stopped loading icons");
		}
	}

	/**
	 * Sends a GET naming the event to the tracker with the uuid header; the reply is ignored.
	 */
	public class TrackingRequest extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			String event = params[0];
			String uri = "http://tracker.example/t/ha/" + event;
			RestClient
					.get(uri, PreferenceManager.getDefaultSharedPreferences(HotListActivity.this),
							requestHeaders);
			return null;
		}
	}

	/**
	 * Decodes cached icons for the first items off the UI thread, then redraws the rows.
	 */
	public class LoadIcons extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			loadBitmaps();
			return null;
		}

		@Override
		protected void onPostExecute(Void theNullValue) {
			getListView().invalidateViews();

			super.onPostExecute(null);
		}

	}

	/**
	 * Reads icons from the disk cache only, never the network, and stops after 11 items: loaded
	 * becomes 11 on the eleventh item, which is more than 10.
	 */
	public void loadBitmaps() {
		ArrayList<HotListItem> list = filteredLists.get("All Categories");
		if (list != null) {
			int loaded = 0;
			for (HotListItem item : list) {
				item.loadBitmap(packageTools);
				if (++loaded > 10) {
					break;
				}
			}
		}
	}

	class ApplicationAdapter extends ArrayAdapter<HotListItem> {

		ApplicationAdapter(Context context, int layoutId,
				int applicationRowText, ArrayList<HotListItem> rows) {
			super(context, layoutId, applicationRowText, rows);
		}

		/**
		 * Inflates a fresh row on every call; rows whose icon is not loaded yet keep the layout's
		 * default image.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			HotListItem item = getItem(position);
			LayoutInflater inflater = getLayoutInflater();
			View row = inflater.inflate(R.layout.hot_list_row, parent, false);
			TextView name = (TextView) row
					.findViewById(R.id.application_row_text);
			name.setText(item.title);

			TextView usage = (TextView) row
					.findViewById(R.id.application_row_usage);
			usage.setText(item.category);

			Bitmap bitmap = item.getBitmap();
			if (bitmap != null) {
				ImageView iv = (ImageView) row.findViewById(R.id.app_icon);
				iv.setImageBitmap(bitmap);
			}
			return row;
		}
	}

	/**
	 * One list entry; bitmap is written by background tasks and read by getView when rows redraw.
	 */
	class HotListItem {
		private String packageName;
		private String title;
		private String category;
		private Bitmap bitmap;

		public HotListItem(String packageName, String category, String title) {
			this.category = category;
			this.packageName = packageName;
			this.title = title;
		}

		public void loadBitmap(PackageTools packageTools) {
			bitmap = packageTools.getIconBitmap(packageName);
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

	}

	/**
	 * Also the preference key under which processHotList reads the stored list.
	 */
	public String apiUrl() {
		return LIST_BASE_URL + "/alltime.json";
	}

	/**
	 * Nothing in this class resets it once set.
	 */
	public static void setMinimalMemoryMode() {
		minimalMemoryMode = true;
	}

	public static void enableMarketWarning() {
		showMarketWarning = true;
	}
}
