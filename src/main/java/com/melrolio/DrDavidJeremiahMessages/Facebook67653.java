/*
 * An activity that shows one configured web page in a WebView and decides where each link the page
 * opens should go. onCreate sets up the WebView with JavaScript, storage, cookies, zoom and a
 * download handler. It then loads an asset page named by an intent extra, or the saved WebView
 * state, or the configured start URL. PageViewClient sends each navigation either to the WebView
 * or to another app, keeps currentUrl and loading up to date for the refresh menu item, and shows
 * a retry dialog when the current page fails. ChromeClient answers page location requests and
 * parks the callback in geoCallback/geoOrigin until onRequestPermissionsResult delivers the user's
 * answer.
 */
package com.melrolio.DrDavidJeremiahMessages;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook67653 extends AndromoActivity {
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen is reachable
	 * for the "material" style.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
	/**
	 * Both permissions are requested together, and onRequestPermissionsResult allows geolocation
	 * only if every returned result is granted.
	 */
	private static String[] locationPermissions = { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * -1 means not yet resolved; onCreate fills it in once from StartModeResolver.
	 */
	int startMode = -1;
	WebView webView;
	MenuItem refreshItem;
	/**
	 * URL of the last page that started loading, never about:blank. The refresh item reloads it,
	 * and showConnectionError compares failing URLs against it.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the connection error dialog is shown only while this
	 * holds.
	 */
	private boolean resumed;
	private int requestCode = -1;
	/**
	 * With openExternally false, handleUrl opens sms links through an intent and lets the WebView
	 * load ordinary links itself.
	 */
	private boolean openExternally = false;
	private boolean loading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and ChromeClient refuses every location
	 * prompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives built-in zoom, zoom support, overview mode and the wide viewport together in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Pending WebView location request, held while the permission prompt or rationale dialog is
	 * open. onRequestPermissionsResult answers it and then clears it together with geoOrigin.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Calls a public no-argument WebView method by name through reflection. A missing method or a
	 * call that throws is silently ignored. A null webView, which is what remains after the render
	 * process is gone, makes this a no-op.
	 */
	private void callWebViewMethod(String name) {
		if (webView == null) {
			return;
		}

		try {
			Method method = WebView.class.getMethod(name);
			method.invoke(webView);
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
		}
	}

	/**
	 * Expands the refresh item's action view as a busy indicator. refreshItem is null until the
	 * menu is created, so onCreateOptionsMenu repeats this call when a load is already running.
	 */
	protected final void showRefreshing() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	/**
	 * Rejects an asset page path if any of its path segments is "..", and accepts it otherwise.
	 */
	private static boolean isAssetPagePath(String page) {
		String path = page;
		int end = path.length();
		// The query and fragment are cut off first. For "/a.html?x=../y", end becomes 7 and only
		// "/a.html" is checked, so the path passes.
		int query = path.indexOf('?');
		int fragment = path.indexOf('#');
		if (query >= 0) {
			end = Math.min(end, query);
		}
		if (fragment >= 0) {
			end = Math.min(end, fragment);
		}
		// Percent-decoding happens before the split, so "/%2E%2E/x" becomes "/../x" and is
		// rejected. Splitting on both slash and backslash also catches "..\x", and trim() catches
		// " .. ".
		String decoded = Uri.decode(path.substring(0, end));
		for (String segment : decoded.split("[/\\\\]")) {
			if ("..".equals(segment.trim())) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Facebook67653_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return Facebook67653.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (startMode == -1) {
			startMode = StartModeResolver.resolve(this);
		}

		setToolbarTitle(R.string.Facebook67653_activity_title);

		// CookieSyncManager must be created here before onResume, onPause and onPageFinished call
		// getInstance() on it.
		CookieSyncManager.createInstance(this);

		this.webView = findViewById(R.id.webView1);

		this.webView.setWebChromeClient(new ChromeClient());
		// geolocationEnabled is false here, so this is skipped; ChromeClient still receives
		// prompts and refuses them.
		if (geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}

		this.webView.setWebViewClient(new PageViewClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);

		this.webView.getSettings().setDatabaseEnabled(true);
		// Keeps the WebView's database files under the app's own data directory.
		this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		this.webView.getSettings().setDomStorageEnabled(true);

		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);

		// Mixed-content mode and third-party cookies exist only from Lollipop on, so older devices
		// skip both.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// On-screen zoom buttons are hidden while pinch zoom follows zoomEnabled.
		this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		this.webView.getSettings().setDisplayZoomControls(false);

		this.webView.getSettings().setSupportZoom(zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is passed, with its URL and MIME type, to any app that can view that type. If
		// no such app exists, IntentHelper.openUrl opens the plain URL instead.
		this.webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException ex) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		// Load content
		String navigationPage = "";
		// navigationPage starts as "". A missing extra leaves it null, which is treated the same
		// as "".
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.melrolio.DrDavidJeremiahMessages.NAVIGATION_PAGE");
		}

		if ((navigationPage != null) && !isAssetPagePath(navigationPage)) {
			navigationPage = null;
		}

		if ((navigationPage == null) || navigationPage.equals("")) {
			if (savedInstanceState != null) {
				this.webView.restoreState(savedInstanceState);
			} else {
				this.webView.loadUrl(getString(R.string.Facebook67653_webview_content));
			}
		} else {
			String pageUri = "file:///android_asset/Facebook67653" + navigationPage;
			this.webView.loadUrl(pageUri);
		}

		AdHelper.loadAds(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// refreshItem is kept so that showRefreshing and onPageFinished can expand and collapse
		// it. If a load began before the menu existed, loading makes it show as busy here.
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			showRefreshing();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAds(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first. Only when there is no history, or the WebView
		// was destroyed, does the activity handle the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView != null) && this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Loading currentUrl instead of calling reload() brings back a page that failed. After an
		// error the WebView shows about:blank, which onPageStarted never stores in currentUrl.
		// reload() is used only before any page has started.
		case R.id.refresh:
			if (webView != null) {
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}

			// The click is consumed even if the WebView is gone.
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		callWebViewMethod("onPause");

		// Cookie syncing stops while the activity is in the background. Clearing resumed stops
		// error dialogs from opening meanwhile.
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only LOCATION_PERMISSION_REQUEST_CODE is handled here; every other code goes to the base
		// class.
		switch (requestCode) {
		case LOCATION_PERMISSION_REQUEST_CODE: {
			if (geoCallback != null && geoOrigin != null) {
				boolean permissionsGranted = false;
				// An empty grantResults counts as denied. If fine location is granted but coarse
				// is denied, the loop ends with false.
				if (grantResults.length > 0) {
					permissionsGranted = true;
					for (int gr : grantResults) {
						if (gr != PackageManager.PERMISSION_GRANTED) {
							permissionsGranted = false;
							break;
						}
					}
				}

				// The final false asks the WebView not to retain the decision, so a later page
				// request prompts again.
				geoCallback.invoke(geoOrigin, permissionsGranted, false);

				// Once cleared, a later result with this request code finds no pending callback
				// and falls through to the base class.
				geoCallback = null;
				geoOrigin = null;
				return;
			}

			// No pending location prompt: fall through to the default handling
		}

		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		callWebViewMethod("onResume");

		// Cookie syncing resumes, and setting resumed lets connection error dialogs show again.
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// The WebView's history goes into the bundle that onCreate hands to restoreState when
			// no navigation page is given.
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	final class ChromeClient extends WebChromeClient {
		@SuppressWarnings("deprecation")
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Allows twice the estimated size, for example 5 MB estimated gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		/**
		 * Asks for location only when geolocationEnabled is set. Both location permissions must
		 * already be held to allow it at once; otherwise the answer waits for the system prompt or
		 * the rationale dialog.
		 */
		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if ((ContextCompat.checkSelfPermission(Facebook67653.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
						&& (ContextCompat.checkSelfPermission(Facebook67653.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					// We already have permission, so handle as normal
					callback.invoke(origin, true, false);
				} else {
					// Save the callback data, then prompt the user for permission (custom or system,
					// depending on whether they've already been asked before)
					geoCallback = callback;
					geoOrigin = origin;

					if (!ActivityCompat.shouldShowRequestPermissionRationale(Facebook67653.this, android.Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Facebook67653.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// We haven't asked for permission yet, or the user has denied & ticked "don't ask again", so show system permissions dialog to ask
						ActivityCompat.requestPermissions(Facebook67653.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
					} else {
						// User has previously denied, so show our own rationale with Yes/No
						String rationaleDialogText = getString(R.string.location_permission_request);

						// One listener serves both buttons, and which tells them apart. Yes shows
						// the system prompt, whose result comes back through
						// onRequestPermissionsResult.
						final DialogInterface.OnClickListener permissionDialogListener = new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE: // Yes, ask for permission
									ActivityCompat.requestPermissions(Facebook67653.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
									break;

								case DialogInterface.BUTTON_NEGATIVE: // No: do not share location
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
							}
						};

						// Dismissing the dialog with back or an outside tap counts as a refusal.
						DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						new AlertDialog.Builder(Facebook67653.this).setMessage(rationaleDialogText).setPositiveButton(android.R.string.ok, permissionDialogListener).setNegativeButton(android.R.string.cancel, permissionDialogListener).setOnCancelListener(dialogCancelListener).create().show();
					}
				}
			} else {
				// Don't share if location not enabled
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Routes navigations and tracks load state for the activity. It writes currentUrl and loading
	 * and reads resumed.
	 */
	final class PageViewClient extends WebViewClient {
		/**
		 * Last URL that handleUrl routed or let through. When the WebView lands on about:blank,
		 * handleUrl replays it.
		 */
		String lastUrl = "";

		/**
		 * Acts only when the failing URL equals currentUrl, so a failed image or script does not
		 * blank the page. The main page is replaced with about:blank, and Retry reloads
		 * currentUrl, which is still the failed page.
		 */
		private void showConnectionError(final WebView view, String url) {
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");

				// The dialog needs an activity that is in front and not finishing; otherwise the
				// error just leaves the blank page.
				if (resumed && !isFinishing()) {
					new AlertDialog.Builder(Facebook67653.this).setTitle("No Internet connection").setMessage("Please check your connection and try again.").setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
				}
			}
		}

		/**
		 * Records the URI in lastUrl before launching. Any exception, including a missing
		 * messaging app, gives a toast and false.
		 */
		private boolean startIntentForUri(Uri uri, String scheme) {
			lastUrl = uri.toString();

			try {
				Intent smsIntent = IntentHelper.createMessageIntent(uri, scheme);
				startActivity(smsIntent);
				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the navigation is handled outside the WebView, so the WebView must not
		 * load it, and false to let the WebView load it. Most branches also update lastUrl.
		 */
		private boolean handleUrl(final WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uriString = uri.toString();

			// App links are checked before any scheme. The result is true even when opening fails,
			// so the WebView never loads them.
			if (UriHelper.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Facebook67653.this, uri)) {
					String failedOpenText = getString(R.string.failed_to_open_url, UriHelper.getDisplayText(uri));
					Toast.makeText(getApplicationContext(), failedOpenText, Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
				return true;
			}

			// The order matters: tel, mailto, geo, market and vnd.youtube always go to other apps.
			// sms and smsto do so only when openExternally is off; otherwise they reach the
			// external branch.
			if ("tel".equals(scheme)) {
				startActionWithFallback(Intent.ACTION_DIAL, UriConverter.convert(UriHelper.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				startIntentForUri(UriConverter.convert(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startActionWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startActionWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startActionWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startActionWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (openExternally) {
				Uri externalUri = null;
				try {
					if (UriHelper.isInternal(uri)) {
						// Let the webview load it
						lastUrl = uriString;
						return false;
					} else {
						externalUri = UriConverter.toExternal(uri);
						uriString = externalUri.toString();
						try {
							try {
								IntentHelper.openUrl(view.getContext(), uriString);
							} catch (ActivityNotFoundException ex) {
								Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
							}

							lastUrl = uriString;
							return true;
						} catch (Exception ex) {
						}
					}
				} catch (Exception ex) {
				}

				// Failed to open the URL Externally. Show an error toast
				String failedOpenText;
				// Reached only if the conversion or the opening threw. Each failure path shows a
				// toast and returns true, so the WebView never loads the URI.
				if (UriHelper.isInternal(uri)) {
					failedOpenText = getString(R.string.failed_to_open_url, UriHelper.formatDisplayText(UriHelper.getDisplayText(uri)));
				} else if (externalUri != null) {
					failedOpenText = getString(R.string.failed_to_open_url, UriHelper.getDisplayText(externalUri));
					Toast.makeText(getApplicationContext(), failedOpenText, Toast.LENGTH_SHORT).show();
					lastUrl = uriString;
					return true;
				} else {
					failedOpenText = getString(R.string.failed_to_open_url, UriHelper.getDisplayText(uri));
				}

				Toast.makeText(getApplicationContext(), failedOpenText, Toast.LENGTH_SHORT).show();
				lastUrl = uri.toString();
				return true;
			} else if ("file:///android_asset/webkit/".equals(uriString)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(uriString)) {
				// A navigation to about:blank replays lastUrl. If lastUrl was "tel:123", the
				// dialer is started again. A URL with a scheme outside the handled list is loaded
				// back into the WebView.
				Uri handledUri = Uri.parse(lastUrl);
				boolean handled = false;
				if (handledUri != null) {
					String handledScheme = handledUri.getScheme();
					handled = "andromo".equals(handledScheme) || "tel".equals(handledScheme) || "mailto".equals(handledScheme) || "geo".equals(handledScheme) || "market".equals(handledScheme) || "vnd.youtube".equals(handledScheme) || "sms".equals(handledScheme) || "smsto".equals(handledScheme);
				}

				if (handled) {
					handleUrl(view, handledUri);
				} else {
					view.loadUrl(lastUrl);
				}

				return true;
			} else {
				// Every other URL is recorded and loaded by the WebView itself.
				lastUrl = uriString;
				return false;
			}
		}

		/**
		 * A message resource id of 0 suppresses the toast when no activity can take the intent.
		 */
		private boolean startActionWithFallback(String action, Uri uri, int fallbackMessageResourceId) {
			lastUrl = uri.toString();

			try {
				startActivity(new Intent(action, uri));
				return true;
			} catch (Exception ex) {
				if (fallbackMessageResourceId != 0) {
					Toast.makeText(getApplicationContext(), fallbackMessageResourceId, Toast.LENGTH_SHORT).show();
				}

				return false;
			}
		}

		@Override
		public final void onLoadResource(WebView view, String url) {

		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// The load is over, so the busy indicator collapses and cookies are flushed to
			// storage.
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}

			CookieSyncManager.getInstance().sync();
			// After the blank error page the history is cleared, so Back then leaves the activity
			// instead of returning to the failed page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so that currentUrl keeps pointing at the page that failed.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}

			loading = true;
			showRefreshing();
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The older error callback passes the failing URL straight through;
			// showConnectionError ignores it unless it matches currentUrl.
			showConnectionError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// The newer callback fires for subresources too, which showConnectionError filters out
			// by comparing with currentUrl.
			showConnectionError(view, request.getUrl().toString());
		}

		@Override
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Release the WebView whose render process is gone
			if (webView != null) {
				webView.destroy();
				webView = null;
			}

			// Returning true tells the system the loss was handled, so the app process is not
			// killed.
			return true;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
			// The newer callback passes the request's URI straight to handleUrl.
			return handleUrl(view, request.getUrl());
		}

		@SuppressWarnings("deprecation")
		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, String url) {
			// A null or empty URL is consumed, so the WebView loads nothing, and lastUrl takes
			// that value.
			if ((url == null) || url.equals("")) {
				lastUrl = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));
		}

	}
}
