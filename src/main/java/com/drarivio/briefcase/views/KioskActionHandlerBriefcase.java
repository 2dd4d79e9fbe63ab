/*
 * Maps the action name of a kiosk OpenAction to an activity or service launch, turning the
 * action's attributes into intent extras for the cart, single sign-on, barcode scanning and report
 * screens. customParseAction switches on the name, starts the matching component with the given
 * context and returns true, while unmatched names fall through to false. The zohoReport case is
 * asynchronous: it shows a progress dialog, registers a one-shot local receiver, then starts the
 * GeoFence service, and builds the report URL only once that broadcast arrives.
 */
package com.drarivio.briefcase.views;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drarivio.android.ui.activities.WebViewActivity;
import com.drarivio.android.ui.entities.OpenAction;
import com.drarivio.android.ui.location.GeoFence;
import com.drarivio.android.ui.views.KioskActionHandler;
import com.drarivio.android.ui.views.KioskGrid;
import com.drarivio.briefcase.activities.ShoppingCartWebViewActivity;
import com.drarivio.briefcase.activities.SpiBarcodeScannerActivity;
import com.drarivio.briefcase.activities.sso.ASDealerNetActivity;
import com.drarivio.briefcase.activities.sso.ComfortsiteActivity;
import com.drarivio.briefcase.activities.sso.OcProActivity;
import com.drarivio.briefcase.activities.sso.SpiSsoActivity;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.entities.Media;
import com.drarivio.sdk.services.Drarivio;

import java.util.List;

public class KioskActionHandlerBriefcase extends KioskActionHandler {

	@Override
	protected boolean customParseAction(final OpenAction openAction,
			final Media media, final Context context) {

		switch (openAction.getAction()) {
		case "shoppingCart": {
			String shoppingCartUrl = openAction.getAttribute("shopping_cart_url");
			String addToCartUrl = openAction.getAttribute("add_to_cart_url");
			// The cart page URL goes through KioskGrid.parseUrl before becoming the intent data,
			// while the add-to-cart URL is passed on unparsed as an extra.
			String url = KioskGrid.parseUrl(shoppingCartUrl);

			final Intent intent = new Intent(context,
					ShoppingCartWebViewActivity.class);
			intent.setData(Uri.parse(url));
			intent.putExtra("EXTRA_ADD_TO_CART_URL", addToCartUrl);
			
			// An empty name adds no title extra; getName() must not be null here, since isEmpty()
			// is called on it directly.
			if (!openAction.getName().isEmpty()) {
				intent.putExtra(
						"EXTRA_ACTIVITY_TITLE",
						openAction.getName());
			}
			

			context.startActivity(intent);
			return true;
		}

		case "SPI": {
			// The single sign-on cases differ only in their target activity: each passes login_url
			// under the LoginUrl key, and only SPI also passes success_url as SuccessUrl.
			Intent spiSsoIntent = new Intent(context, SpiSsoActivity.class);
			spiSsoIntent.putExtra("LoginUrl", openAction.getAttribute("login_url"));
			spiSsoIntent.putExtra("SuccessUrl", openAction.getAttribute("success_url"));
			context.startActivity(spiSsoIntent);
			return true;
		}
		case "comfortsite": {
			Intent ssoIntent = new Intent(context, ComfortsiteActivity.class);
			ssoIntent.putExtra("LoginUrl", openAction.getAttribute("login_url"));
			context.startActivity(ssoIntent);
			return true;
		}
		case "asdealer": {
			Intent ssoIntent = new Intent(context, ASDealerNetActivity.class);
			ssoIntent.putExtra("LoginUrl", openAction.getAttribute("login_url"));
			context.startActivity(ssoIntent);
			return true;
		}
		case "ocpro": {
			Intent ssoIntent = new Intent(context, OcProActivity.class);
			ssoIntent.putExtra("LoginUrl", openAction.getAttribute("login_url"));
			context.startActivity(ssoIntent);
			return true;
		}
		case "zohoReport":
			// The indeterminate dialog is dismissed only inside loadZoho, so it stays up until the
			// location broadcast arrives.
			final ProgressDialog dialog = ProgressDialog.show(context, "Please wait...", "Loading...", true);
			LocalBroadcastManager.getInstance(context).registerReceiver(
					new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent) {
							// Unregistering first makes the receiver one-shot, so a later
							// ACTION_GET_CONTENT local broadcast cannot open a second report.
							LocalBroadcastManager.getInstance(context).unregisterReceiver(this);

							String beaconLocationName = null;
							String geoLocationName = null;

							@SuppressWarnings("unchecked")
							List<Location> locations = intent.getParcelableArrayListExtra("EXTRA_LOCATIONS");

							// Keeps the first beacon-enabled name and the first geo-enabled name;
							// because of the else-if, a location with both flags fills the beacon
							// slot first. Example: [A(beacon, geo), B(beacon, geo)] gives beacon A
							// and geo B.
							for (Location location : locations) {
								if (location.isBeaconNotificationEnabled() && beaconLocationName == null) {
									beaconLocationName = location.getName();
								} else if (location.isGeoNotificationEnabled() && geoLocationName == null) {
									geoLocationName = location.getName();
								}
							}
							
							loadZoho(geoLocationName, beaconLocationName);
						}
						
						// Here context is the captured handler argument, not the onReceive
						// parameter, whose scope ends with onReceive.
						private void loadZoho(String geoLocationName, String beaconLocationName){
							dialog.dismiss();
							
							Uri.Builder builder = Uri.parse(openAction.getAttribute("zoho_url")).buildUpon();
							builder.appendQueryParameter("Client_Code", Drarivio.getClientCode());
							builder.appendQueryParameter("User_Name",Drarivio.getUsername());
							
							// Location and BeaconLocation are appended only when found, so with no
							// matching locations the URL carries just Client_Code and User_Name.
							if (geoLocationName != null) {
								builder.appendQueryParameter("Location", geoLocationName);
							}
							
							if (beaconLocationName != null) {
								builder.appendQueryParameter("BeaconLocation", beaconLocationName);
							}
							
							Intent i = new Intent(context, WebViewActivity.class);
							i.setData(builder.build());
							i.putExtra("EXTRA_ACTIVITY_TITLE", openAction.getName());
							context.startActivity(i);
						}
					}, new IntentFilter(Intent.ACTION_GET_CONTENT));

			// The receiver is registered above, before this start, so a broadcast sent back with
			// the same action cannot be missed.
			Intent intent = new Intent(context, GeoFence.class);
			intent.setAction(Intent.ACTION_GET_CONTENT);
			context.startService(intent);
			return true;

		case "SPIScan":
			Intent spiIntent = new Intent(context, SpiBarcodeScannerActivity.class);
			// Same attributes as the SPI case, but passed under EXTRA_-prefixed keys.
			spiIntent.putExtra("EXTRA_LOGIN_URL", openAction.getAttribute("login_url"));
			spiIntent.putExtra("EXTRA_SUCCESS_URL", openAction.getAttribute("success_url"));
			context.startActivity(spiIntent);
			return true;
		case "scanToOrder":
			String addToCartUrl = openAction.getAttribute("add_to_cart_url");
			
			// Unlike shoppingCart, no data URI or title is set; the cart activity receives only
			// the add-to-cart URL and EXTRA_SCAN_FIRST set to true.
			final Intent scanToOrder = new Intent(context, ShoppingCartWebViewActivity.class);
			scanToOrder.putExtra("EXTRA_ADD_TO_CART_URL", addToCartUrl);
			scanToOrder.putExtra("EXTRA_SCAN_FIRST", true);

			context.startActivity(scanToOrder);
			return true;
		}


		// Any other action name is not handled here and returns false.
		return false;
	}
}
