/*
 * Turns a configured OpenAction into an Android Intent and starts it. parseAction runs in a fixed
 * order: an anonymous user on a login-gated action goes to login, then a subclass gets the
 * customParseAction hook, then the action's service name is matched against the built-in services.
 * If none of those produced an intent, the action type is checked, and the action's plain URL is
 * the last resort. Detail screens are fetched first and then launched from detailsCallback. The
 * ROC variants share putRocExtras, which builds request headers from the current user's attr5
 * parameter and from app settings.
 */
package com.drarivio.android.ui.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Base64;

import com.drarivio.android.ui.activities.DealDetails;
import com.drarivio.android.ui.activities.EventDetails;
import com.drarivio.android.ui.activities.FlashlightActivity;
import com.drarivio.android.ui.activities.KioskActivity;
import com.drarivio.android.ui.activities.LocationDetails;
import com.drarivio.android.ui.activities.LoginActivity;
import com.drarivio.android.ui.activities.MainActivity;
import com.drarivio.android.ui.activities.DrarivioFragmentActivity;
import com.drarivio.android.ui.activities.QrUrlScanActivity;
import com.drarivio.android.ui.activities.ScanToCheckInActivity;
import com.drarivio.android.ui.activities.ScanToListActivity;
import com.drarivio.android.ui.activities.ScanToQuoteListActivity;
import com.drarivio.android.ui.activities.ScanToUrlActivity;
import com.drarivio.android.ui.activities.WebViewActivity;
import com.drarivio.android.ui.activities.WebViewWithScanActivity;
import com.drarivio.android.ui.entities.OpenAction;
import com.drarivio.android.ui.fragments.AboutFragment;
import com.drarivio.android.ui.fragments.DealsFragment;
import com.drarivio.android.ui.fragments.EventsFragment;
import com.drarivio.android.ui.fragments.InboxFragment;
import com.drarivio.android.ui.fragments.LocationsFragment;
import com.drarivio.android.ui.fragments.ProductsFragment;
import com.drarivio.android.ui.fragments.ProfileFragment;
import com.drarivio.android.ui.fragments.RewardsFragment;
import com.drarivio.sdk.entities.Media;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.DealsService;
import com.drarivio.sdk.services.EventsService;
import com.drarivio.sdk.services.LocationsService;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.RewardsService;
import com.drarivio.sdk.services.UsersService;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses can claim actions by overriding customParseAction; every other decision lives in
 * parseAction.
 */
public class KioskActionHandler {

	/**
	 * Extra key that carries the whole OpenAction on the login intent, so the screen that opens
	 * after login still has the action that was blocked.
	 */
	public static final String EXTRA_KIOSK_ACTION = "EXTRA_KIOSK_ACTION";
	
	// Parse The Drarivio Action Into An Intent and Launch It
	public final void parseAction(final OpenAction action, final Media parentMedia, final Context context) {
		// Login required but the user is anonymous: go to login first
		if (Boolean.parseBoolean(action.getAttribute("login_required")) && UsersService.isUserAnonymous(context)) {
			// This branch returns before the subclass hook, so customParseAction never sees a
			// login-gated action while the user is anonymous. The title is the action name, or
			// "Login Required" when the name is empty.
			Intent intent = new Intent(context, LoginActivity.class);
			intent.putExtra("EXTRA_DELETE_ANONYMOUS_USER", true);
			intent.putExtra("EXTRA_SHOW_TOOLBAR", true);
			if (!action.getName().isEmpty()) {
				intent.putExtra("EXTRA_ACTIVITY_TITLE", action.getName());
			} else {
				intent.putExtra("EXTRA_ACTIVITY_TITLE", "Login Required");
			}
			intent.putExtra(EXTRA_KIOSK_ACTION, action);
			context.startActivity(intent);
			return;
		}

		// Give subclasses a chance to handle the action.
		if (customParseAction(action, parentMedia, context)) {
			return;
		}

		// The action uses the user's attr5 value, so refresh the user
		if (action.references("${attr5}")) {
			// No callback is passed, so this method does not act on the result; later reads of
			// Drarivio.getUser() attr5 use whatever user data is held at that moment.
			UsersService.getUser(Drarivio.getUsername(), null);
		}

		
		Intent intent = null;

		// id
		long id = 0;
		// The id stays 0 when the attribute is missing or not numeric, which sends the get*
		// services to their list screens instead of a detail fetch. For example, "42" fetches item
		// 42, while "abc" or "0" opens the list.
		if (action.hasAttribute("id")) {
			try {
				id = Long.parseLong(action.getAttribute("id"));
			} catch (NumberFormatException error) {}
		}

		// Built-in services
		switch (action.getServiceName()) {
			case "getSupport":
				MainActivity.sendSupportEmail(context);
				return;
				
			case "getProfile":
				intent = new Intent(context, DrarivioFragmentActivity.class);
				intent.putExtra("EXTRA_FRAGMENT_CLASS_NAME", ProfileFragment.class.getName());
				break;

			case "getHelp":
				intent = new Intent(context, WebViewActivity.class);
				// Uses the helpUrl setting, or the given default URL when that setting is absent.
				intent.setData(Uri.parse(Drarivio.getSettings().getString("helpUrl", "http://www.help.example")));
				break;

			case "getLocations":
				if (id > 0) {
					// The location is fetched first, and the callback launches LocationDetails
					// with it under the fully qualified extra. The return skips the generic launch
					// below, so the action name goes to the callback as the title instead.
					LocationsService.getLocation(id, detailsCallback(context, "Loading Location...", action.getName(), LocationDetails.class, "com.drarivio.android.ui.activities.LocationDetails.EXTRA_LOCATION"));
					return;
				} else {
					intent = new Intent(context, DrarivioFragmentActivity.class);
					intent.putExtra("EXTRA_FRAGMENT_CLASS_NAME", LocationsFragment.class.getName());
					intent.putExtra("EXTRA_LOCATION_TYPE", action.getAttribute("locationType"));
				}
				break;

			case "getEvents":
				if (id > 0) {
					EventsService.getEvent(id, detailsCallback(context, "Loading Event...", action.getName(), EventDetails.class, "com.drarivio.android.ui.activities.EventDetails.EXTRA_EVENT"));
					return;
				} else {
					intent = new Intent(context, DrarivioFragmentActivity.class);
					intent.putExtra("EXTRA_FRAGMENT_CLASS_NAME", EventsFragment.class.getName());
					intent.putExtra("EXTRA_EVENT_TYPE", action.getAttribute("eventType"));
				}
				break;
				
			case "getDeals":
				if (id > 0) {
					DealsService.getDeal(id, detailsCallback(context, "Loading Deal...", action.getName(), DealDetails.class, "com.drarivio.android.ui.activities.DealDetails.EXTRA_DEAL"));
					return;
				} else {
					intent = new Intent(context, DrarivioFragmentActivity.class);
					intent.putExtra("EXTRA_FRAGMENT_CLASS_NAME", DealsFragment.class.getName());
				}
				break;
				
			case "getRewards":
				if (id > 0) {
					// Rewards are shown with DealDetails under the deal extra key, so a reward
					// result must be accepted where a deal is expected.
					RewardsService.getReward(id, detailsCallback(context, "Loading Reward...", action.getName(), DealDetails.class, "com.drarivio.android.ui.activities.DealDetails.EXTRA_DEAL"));
					return;
				} else {
					intent = new Intent(context, DrarivioFragmentActivity.class);
					intent.putExtra("EXTRA_FRAGMENT_CLASS_NAME", RewardsFragment.class.getName());
				}
				break;
				
			case "getAbout":
				intent = new Intent(context, DrarivioFragmentActivity.class);
				intent.putExtra("EXTRA_FRAGMENT_CLASS_NAME", AboutFragment.class.getName());
				break;
				
			case "getProducts":
				intent = new Intent(context, DrarivioFragmentActivity.class);
				intent.putExtra("EXTRA_FRAGMENT_CLASS_NAME", ProductsFragment.class.getName());
				intent.putExtra("EXTRA_FILTERS", action.getAttribute("filters"));
				intent.putExtra("EXTRA_PRODUCT_TYPES", action.getAttribute("productTypes"));
				break;
				
			case "getFlashlight":
				intent = new Intent(context, FlashlightActivity.class);
				break;
		}

		// Custom actions
		if (intent == null) {
			// A URL action without custom_url matches no other branch, because "URL" equals none
			// of the other names, so it falls through to the action.getUrl() fallback.
			if (action.getAction().equals("URL") && action.hasAttribute("custom_url")) {
				String url = action.getAttribute("custom_url");

				// If external is "true", the URL goes to the system's viewer for the link;
				// otherwise KioskGrid.parseUrl builds an in-app intent.
				if (Boolean.parseBoolean(action.getAttribute("external"))) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

				} else {
					intent = KioskGrid.parseUrl(url, context);
				}

				// The unilog flag sends a WEBVIEW user agent and a JSESSIONID cookie whose value
				// is the current user's attr5 parameter.
				if (action.getBooleanAttribute("unilog", false)) {
					intent.putExtra("EXTRA_CUSTOM_USER_AGENT", "WEBVIEW");
					intent.putExtra("EXTRA_CUSTOM_COOKIE", "JSESSIONID=" + Drarivio.getUser().getParams().get("attr5"));
				}

			} else if (action.getAction().equals("parentTile")) {
				// Launch new page with the given parent tile name
				intent = new Intent(context, KioskActivity.class);
				
				// A non-null parentMedia wins, and the parentName and parentId attributes are then
				// ignored. The metric and ad-context extras are set only for a non-blank media
				// name.
				if (parentMedia != null) {
					// Launch using the parent
					intent.putExtra("com.drarivio.android.ui.activities.KioskActivity.EXTRA_MEDIA_ID", parentMedia.getId());
					if (parentMedia.getName() != null && !parentMedia.getName().trim().isEmpty()) {
						intent.putExtra("EXTRA_ACTIVITY_METRIC_NAME", parentMedia.getName());
						intent.putExtra("EXTRA_ACTIVITY_AD_CONTEXT", parentMedia.getName());
					}
				} else {
					// or from attributes
					if (action.hasAttribute("parentName")) {
						intent.putExtra("EXTRA_ACTIVITY_METRIC_NAME", action.getAttribute("parentName"));
						intent.putExtra("EXTRA_ACTIVITY_AD_CONTEXT", action.getAttribute("parentName"));
					}
					
					if (action.hasAttribute("parentId")) {
						try {
							// If parentId does not parse, the exception is swallowed and
							// KioskActivity starts with no media id extra.
							long parentId = Long.valueOf(action.getAttribute("parentId"));
							intent.putExtra("com.drarivio.android.ui.activities.KioskActivity.EXTRA_MEDIA_ID", parentId);
						} catch (Exception error) {}
					}
				}
				
			} else if (action.getAction().equals("launchApp")) {
				// The launch_android URI is tried first; if no installed activity resolves it, the
				// intent opens android_store_url instead.
				Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(action.getAttribute("launch_android")));
				PackageManager packageManager = context.getPackageManager();
				if (appIntent.resolveActivity(packageManager) == null) {
					appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(action.getAttribute("android_store_url")));
				}
				intent = appIntent;
				
			} else if (action.getAction().equals("qrscanurl")) {
				// QR Scan URL
				intent = new Intent(context, QrUrlScanActivity.class);
				intent.putExtra("EXTRA_AUTO_SCAN_DISABLED", action.getBooleanAttribute("auto_scan_disabled", false));
				intent.putExtra("EXTRA_SCAN_HEIGHT_PERCENT", action.getIntAttribute("scan_height", 100));
				
			} else if (action.getAction().equals("scanToUrl")) {
				// Scan To Page
				intent = buildScanToUrl(action, context);

			} else if (action.getAction().equals("rocScanToPage")) {
				// ROC Scan To Page
				intent = buildScanToUrl(action, context);
				// This is built like scanToUrl, but the scan_to_url value is then replaced by the
				// rocUrl setting (empty when unset). The scan_to_page attribute becomes the page
				// header.
				intent.putExtra("EXTRA_URL", Drarivio.getSettings().getString("rocUrl", ""));
				putRocExtras(intent, action.getAttribute("scan_to_page"));

			} else if (action.getAction().equals("urlWithScan")) {
				// URL With Scan Link
				intent = buildUrlWithScan(action, context);

			} else if (action.getAction().equals("rocPageWithScan")) {
				// ROC Page With Scan Link
				intent = buildUrlWithScan(action, context);
				// The add-to-cart URL and data URI set by buildUrlWithScan are overwritten with
				// rocUrl, so scan_to_url and default_url have no effect here.
				putRocExtras(intent, action.getAttribute("default_page"));
				intent.putExtra("EXTRA_ADD_TO_CART_URL", Drarivio.getSettings().getString("rocUrl", ""));
				intent.setData(Uri.parse(Drarivio.getSettings().getString("rocUrl", "")));
				
			} else if (action.getAction().equals("inbox")) {
				// Inbox
				intent = new Intent(context, DrarivioFragmentActivity.class);
				intent.putExtra("EXTRA_FRAGMENT_CLASS_NAME", InboxFragment.class.getName());
				
			} else if (action.getAction().equals("scanToList")) {
				// Scan To List
				if (action.hasAttribute("quote")) {
					// Any present quote attribute picks the quote list, whatever its value.
					intent = new Intent(context, ScanToQuoteListActivity.class);

				} else {
					intent = new Intent(context, ScanToListActivity.class);
				}

				intent.putExtra("EXTRA_AUTO_SCAN_DISABLED", action.getBooleanAttribute("auto_scan_disabled", false));
				intent.putExtra("EXTRA_SCAN_HEIGHT_PERCENT", action.getIntAttribute("scan_height", 100));
				String customFields = action.getAttribute("custom_fields");
				intent.putExtra("EXTRA_CUSTOM_FIELDS", customFields);
				intent.putExtra("EXTRA_GROUP_FIELD", action.getAttribute("group_field"));
				intent.putExtra("EXTRA_EMAIL", action.getAttribute("email_to_address"));
				
				// base_file_url takes precedence, so at most one of the two file-URL extras is
				// set.
				if (action.hasAttribute("base_file_url")) {
					intent.putExtra("EXTRA_CONSIGNMENT_FILE_URL", action.getAttribute("base_file_url"));
				} else if (action.hasAttribute("products_file_url")) {
					intent.putExtra("EXTRA_PRODUCT_FILE_URL", action.getAttribute("products_file_url"));
				}

				// Custom Fields
				if (customFields != null) {
					String[] fields = customFields.split(",");
					for (String field: fields) {
						// The attribute key is the field lower-cased with spaces turned into
						// underscores plus "_values", while the extra name keeps the field as
						// written. "Serial Number" reads serial_number_values into
						// EXTRA_CUSTOM_VALUES_Serial Number. Fields are not trimmed, so "Color,
						// Size" gives " Size", which looks up _size_values.
						String customValuesKey = field.toLowerCase().replaceAll(" ", "_") + "_values";
						if (action.hasAttribute(customValuesKey)) {
							intent.putExtra("EXTRA_CUSTOM_VALUES_" + field, action.getAttribute(customValuesKey));
						}
					}
				}
				
			} else if (action.getAction().equals("localFile")) {
				// File On Asset Folder
				String path = "file:///android_asset/" + action.getAttribute("path");
				// The path attribute is appended to the app's bundled asset URL and opened in-app.
				intent = KioskGrid.parseUrl(path, context);	
			} else if (action.getAction().equals("scanToCheckIn")) {
				intent = new Intent(context, ScanToCheckInActivity.class);
				intent.putExtra("EXTRA_AUTO_SCAN_DISABLED", action.getBooleanAttribute("auto_scan_disabled", false));
				intent.putExtra("EXTRA_SCAN_HEIGHT_PERCENT", action.getIntAttribute("scan_height", 100));
			} else if (action.getAction().equals("rocPage")) {
				// This opens the rocUrl setting in-app under url_title, with the page attribute as
				// the page header.
				intent = KioskGrid.parseUrl(Drarivio.getSettings().getString("rocUrl", ""), context, action.getAttribute("url_title"));
				putRocExtras(intent, action.getAttribute("page"));
				
			}
		}

		// Reached when no service or action type matched, or when a branch above left intent null.
		if (intent == null) {
			// Default to launching the given URL
			if (action.getUrl() != null) {
				intent = KioskGrid.parseUrl(action.getUrl(), context, action.getAttribute("url_title"));
			}
		}

		if (intent != null) {
			// Add Title
			if (!action.getName().isEmpty() && !intent.hasExtra("EXTRA_ACTIVITY_TITLE")) {
				intent.putExtra("EXTRA_ACTIVITY_TITLE", action.getName());
			}

			context.startActivity(intent);

		}

	}

	/**
	 * Shared by scanToUrl and rocScanToPage; rocScanToPage then overrides EXTRA_URL.
	 */
	private Intent buildScanToUrl(final OpenAction action, final Context context) {
		Intent intent = new Intent(context, ScanToUrlActivity.class);
		intent.putExtra("EXTRA_URL", action.getAttribute("scan_to_url"));
		intent.putExtra("EXTRA_AUTO_SCAN_DISABLED", action.getBooleanAttribute("auto_scan_disabled", false));
		intent.putExtra("EXTRA_SCAN_HEIGHT_PERCENT", action.getIntAttribute("scan_height", 100));
		intent.putExtra("EXTRA_ACTIVITY_TITLE", action.getAttribute("url_title"));

		if (action.getBooleanAttribute("unilog", false)) {
			intent.putExtra("EXTRA_CUSTOM_USER_AGENT", "WEBVIEW");
			intent.putExtra("EXTRA_CUSTOM_COOKIE", "JSESSIONID=" + Drarivio.getUser().getParams().get("attr5"));
		}
		return intent;
	}
	
	/**
	 * Shared by urlWithScan and rocPageWithScan. The data URI is set only when default_url is
	 * present.
	 */
	private Intent buildUrlWithScan(final OpenAction action, final Context context) {
		Intent intent = new Intent(context, WebViewWithScanActivity.class);
		intent.putExtra("EXTRA_ADD_TO_CART_URL", action.getAttribute("scan_to_url"));
		String defaultUrl = action.getAttribute("default_url");
		if (defaultUrl != null) {
			intent.setData(Uri.parse(defaultUrl));
		}
		intent.putExtra("EXTRA_AUTO_SCAN_DISABLED", action.getBooleanAttribute("auto_scan_disabled", false));
		intent.putExtra("EXTRA_SCAN_HEIGHT_PERCENT", action.getIntAttribute("scan_height", 100));
		return intent;
	}
	
	/**
	 * The headers map holds app-auth-token (the user's attr5), the page, and an Authorization
	 * Basic header only when the rocAuth setting exists. It is passed as one Gson JSON string.
	 */
	private void putRocExtras(final Intent intent, final String page) {
		// Switch to post with authtoken header
		intent.putExtra("EXTRA_POST_DATA", "");
		Map<String, String> headers = new HashMap<>();
		headers.put("app-auth-token", Drarivio.getUser().getParams().get("attr5"));
		headers.put("page", page);
		if (Drarivio.getSettings().hasKey("rocAuth")) {
			String rocAuth = Drarivio.getSettings().getString("rocAuth", "");
			headers.put("Authorization", "Basic " + rocAuth);
			
			// Set User/Pass
			try {
				// The rocAuth setting is Base64-decoded and passed as text for basic auth. UTF-8
				// is always supported in Java, so the caught exception does not occur.
				byte[] auth = Base64.decode(rocAuth, Base64.DEFAULT);
				intent.putExtra("EXTRA_HTTPS_BASIC_AUTH", new String(auth, "UTF-8"));
			} catch (UnsupportedEncodingException error) {}
			
		}
		intent.putExtra("EXTRA_CUSTOM_HEADERS", Drarivio.getGson().toJson(headers));
	}
	
	/**
	 * The progress dialog is shown as soon as the callback is built, before the service call runs.
	 * Both outcomes dismiss it, and a failure starts nothing. On the freshly created intent the
	 * title check depends only on whether the title is empty.
	 */
	private <T extends Parcelable, C extends Activity> Callback<T> detailsCallback(final Context context, final String message, final String title, final Class<C> activityClass, final String extra) {
		final ProgressDialog progressDialog = ProgressDialog.show(context, "Please wait...", message, true);
		return new Callback<T>() {
			@Override
			public void onSuccess(T result) {
				progressDialog.dismiss();
				Intent intent = new Intent(context, activityClass);
				intent.putExtra(extra, result);
				if (!title.isEmpty() && !intent.hasExtra("EXTRA_ACTIVITY_TITLE")) {
					intent.putExtra("EXTRA_ACTIVITY_TITLE", title);
				}
				context.startActivity(intent);
			}
			
			@Override
			public void onFailure(Throwable throwable) {
				progressDialog.dismiss();
			}
		};
	}
	
	protected boolean customParseAction(final OpenAction action, final Media parentMedia, final Context context) {
		// Returns false by default so that parseAction handles every action. An override returns
		// true for each action it has fully handled.
		return false;
	}
	
}
