/*
 * Main screen that hosts a navigation drawer and swaps fragments into the android.R.id.custom
 * container according to the drawer entry the user picks. Entries are fixed names plus up to five
 * configured web links, and each entry's display name is the key that onNavItemSelected maps to a
 * fragment. onCreate wires the toolbar, logout button and drawer toggle, then acts on intent
 * extras for push notifications, deals, check-ins and kiosk actions. The EXTRA_SHOWN_ALERTS flag
 * saved in instance state keeps those alerts from being repeated after recreation. When no user is
 * known and login is required, a Facebook Graph request resolves the user first, and the alerts
 * run in its callback. The activity also warns about disabled location providers, builds a share
 * menu item and offers a static support-email helper.
 */
package com.drarivio.android.ui.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.adapters.InboxMessageAdapter;
import com.drarivio.android.ui.entities.OpenAction;
import com.drarivio.android.ui.fragments.AboutFragment;
import com.drarivio.android.ui.fragments.DealsFragment;
import com.drarivio.android.ui.fragments.LocationsFragment;
import com.drarivio.android.ui.fragments.ProfileFragment;
import com.drarivio.android.ui.fragments.WebViewFragment;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.services.DeviceService;
import com.drarivio.sdk.services.MetricsService;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.UsersService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MainActivity extends DrarivioBaseActivity {

    /**
     * Preference key that is set to true the first time the user opens the drawer by hand;
     * onCreate reads it to decide whether to open the drawer automatically.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

	protected DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
    private boolean mUserLearnedDrawer;
	/**
	 * True when the activity is recreated from saved state, for example after rotation, so the
	 * drawer is not auto-opened a second time.
	 */
	private boolean mFromSavedInstanceState;

	/**
	 * The drawer panel itself; openDrawer and closeDrawer need this view rather than the whole
	 * layout.
	 */
	private View mDrawerView;

    /**
     * Items currently shown in the drawer, replaced on each refreshNavList; onCreate opens the
     * first of them.
     */
    private List<NavItem> mListItems;

    private static final int MENU_SHARE = Menu.FIRST;

    /**
     * Bundle key that every save writes as true, so any restored state counts as "alerts already
     * shown".
     */
    private static final String EXTRA_SHOWN_ALERTS = "EXTRA_SHOWN_ALERTS";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The toolbar becomes the action bar, and its home button is enabled so the drawer toggle
        // receives presses through onOptionsItemSelected.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Home");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

		mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerView = findViewById(R.id.drawer_view);

        // The platform closeButton id is used here as a logout button; anonymous users never see
        // it.
        TextView closeButton = findViewById(android.R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DrarivioApplication)getApplication()).logout();
            }
        });

        if (UsersService.isUserAnonymous(this)) {
            closeButton.setVisibility(View.GONE);
        } else {
            updateCloseButtonColor();
        }

        // mListItems must be filled before the check below reads its first element. With the
        // default list that element is "Deals".
        refreshNavList();
        // The first fragment is set only on a fresh start with the container present; after a
        // restore the FragmentManager brings back the previous fragment itself.
        if (!mListItems.isEmpty() && findViewById(android.R.id.custom) != null && savedInstanceState == null) {
            onNavItemSelected(mListItems.get(0).name);     // set first fragment from list
        }

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            mFromSavedInstanceState = true;
        }

        final Context me = this;

        // Each open or close invalidates the options menu and sends an ENTER_PAGE or EXIT_PAGE
        // metrics event for the "Menu" page.
        mDrawerToggle = new ActionBarDrawerToggle(this,
                mDrawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                supportInvalidateOptionsMenu();
                MetricsService.send(MetricsService.Type.EXIT_PAGE, "Menu", me, null);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                // The preference is written only on the first manual open; later opens skip the
                // disk write.
                if (!mUserLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing
                    // the navigation drawer automatically in the future.
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
	                        .getDefaultSharedPreferences(MainActivity.this);
	                sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                supportInvalidateOptionsMenu();
                MetricsService.send(MetricsService.Type.ENTER_PAGE, "Menu", me, null);
            }
        };

	    // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
	    if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
	        // The auto-open happens only for a first-time user on a fresh start. Opening it here
	        // also triggers onDrawerOpened, which marks the drawer as learned.
	        mDrawerLayout.openDrawer(mDrawerView);
	    }

	    // Defer code dependent on restoration of previous instance state.
	    mDrawerLayout.post(new Runnable() {
	        @Override
	        public void run() {
	            // syncState matches the toggle's indicator to whether the drawer is open, which is
	            // known only once the restored layout has settled.
	            mDrawerToggle.syncState();
	        }
	    });

	    mDrawerLayout.setDrawerListener(mDrawerToggle);

        // With a known username, or an app that needs no login, the alerts are handled
        // immediately. Otherwise they wait until a Facebook user has been resolved.
        if (Drarivio.getUsername() != null || getResources().getBoolean(R.bool.drarivio_no_login_available)) {

            // If we are restoring from a state that already showed the alerts/notifications,
            // don't show them again.
            if (savedInstanceState == null || !savedInstanceState.getBoolean(EXTRA_SHOWN_ALERTS, false)) {
                checkForPushNotification(getIntent());
                checkForPushDeal(getIntent());
                checkForCheckinNotification(getIntent());
            }

        }
        else if (Drarivio.getSettings().hasKey("facebookAppId") &&
            Drarivio.getSettings().hasKey("facebookClientToken") &&
	            AccessToken.getCurrentAccessToken() != null) {

            // Requests the token owner's own Graph node with no parameters. The callback builds
            // the username as "FACEBOOK.<userId>.<name>", so user id 42 named Ann gives
            // "FACEBOOK.42.Ann", registers it with an empty second argument, and only then handles
            // the alerts.
            GraphRequest request = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    AccessToken.getCurrentAccessToken().getUserId(),
                    null,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {

                            /* handle the result */
                            // A failed request has no JSON: the user stays unset.
                            if (response.getJSONObject() == null) return;
                            String name = response.getJSONObject().optString("name");

                            Drarivio.setUser(
                                    "FACEBOOK" +
                                    "." + AccessToken.getCurrentAccessToken().getUserId() +
                                    "." + name,
                                    "",
                                    Drarivio.SocialType.FACEBOOK,
                                    false);

                            checkForPushNotification(getIntent());
                            checkForPushDeal(getIntent());
                            checkForCheckinNotification(getIntent());

                        }
                    }
            );
            // The request runs off the main path, so onCreate finishes first and the three checks
            // in the callback run later.
            request.executeAsync();
        }

        // If we are restoring from a state that already showed the alerts/notifications,
        // don't show them again.
        if (savedInstanceState == null || !savedInstanceState.getBoolean(EXTRA_SHOWN_ALERTS, false)) {
            // Kiosk actions do not depend on the login branch above, but they share the same
            // once-per-fresh-start guard.
            checkForKioskAction(getIntent());
        }

        // Runs on every creation, including restores, so the location dialog can appear again
        // after rotation.
        checkLocationServices();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Whatever alerts the original intent carried were handled when this instance was created,
        // so every later restore skips them.
        outState.putBoolean(EXTRA_SHOWN_ALERTS, true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The primaryColor setting is re-read on each resume, so a value that changed while the
        // activity was in the background is applied.
        updateCloseButtonColor();
    }

    /**
     * The colour defaults to the logout_button resource and is replaced by the primaryColor
     * setting when Color.parseColor accepts it, for example "#3366CC". A malformed value throws
     * IllegalArgumentException, which is swallowed so the default stays.
     */
    protected void updateCloseButtonColor() {
        TextView closeButton = findViewById(android.R.id.closeButton);
        int color = getResources().getColor(R.color.logout_button);
        String primaryColorString =
                Drarivio.getSettings().getString("primaryColor", null);
        if (primaryColorString != null) {
            try {
                color = Color.parseColor(primaryColorString);
            }
            catch (IllegalArgumentException ignore) { }
        }
        //noinspection ResourceType
        closeButton.setBackgroundColor(color);
    }

    /**
     * Rebuilds the drawer from getNavItems: it clears the layout, then adds one TextView per item
     * with a splitter only between neighbours, so three items give five child views.
     */
    public void refreshNavList() {

        LinearLayout navigationLayout = findViewById(R.id.navigation_drawer);
        navigationLayout.removeAllViews();

        mListItems = getNavItems();

        Iterator<NavItem> iterator = mListItems.iterator();
        LayoutInflater li = getLayoutInflater();
        while (iterator.hasNext()) {
            final NavItem item = iterator.next();

            @SuppressWarnings("ResourceType")
            TextView textView = (TextView) li.inflate(R.layout.navigation_drawer_item, null);
            textView.setText(item.name);
            textView.setCompoundDrawablesWithIntrinsicBounds(item.imageResource, 0, 0, 0);
            textView.setCompoundDrawablePadding(10);

            navigationLayout.addView(textView);
            // hasNext is checked after the item is consumed, so no splitter follows the last
            // entry.
            if (iterator.hasNext()) {
                navigationLayout.addView(li.inflate(R.layout.navigation_drawer_splitter, null));
            }

            // The click selects by the item's display name and then closes the drawer; item is
            // final so each listener keeps its own entry.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNavItemSelected(item.name);
                    mDrawerLayout.closeDrawer(mDrawerView);
                }
            });
        }

    }

    /**
     * Intents delivered to the running instance are checked for push-notification and check-in
     * extras; deal and kiosk extras are not examined on this path.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkForPushNotification(intent);
        checkForCheckinNotification(intent);
    }

    /**
     * Either a title or a body is enough to trigger the handling, so the other may be null when
     * passed on. When a message id is present, an OPENED status is reported before the message is
     * shown.
     */
    private void checkForPushNotification(Intent intent) {

        if (intent.hasExtra("com.drarivio.intent.EXTRA_NOTIFICATION_TITLE") ||
            intent.hasExtra("com.drarivio.intent.EXTRA_NOTIFICATION_BODY")) {

            String title = intent.getStringExtra("com.drarivio.intent.EXTRA_NOTIFICATION_TITLE");
            String message = intent.getStringExtra("com.drarivio.intent.EXTRA_NOTIFICATION_BODY");

            if (intent.hasExtra("com.drarivio.private.intent.EXTRA_MESSAGE_ID")) {
                // The default of 0 is never used, because hasExtra has already confirmed that the
                // id is present.
                DeviceService.receivedMessage(intent.getLongExtra("com.drarivio.private.intent.EXTRA_MESSAGE_ID", 0),
                        DeviceService.MessageStatus.OPENED, null);
            }

            InboxMessageAdapter.handleNotificationMessage(title, message, this);
        }
    }

    /**
     * Hands the deal id to InboxMessageAdapter when the notification carried one.
     */
    private void checkForPushDeal(Intent intent) {
        if (intent.hasExtra("com.drarivio.intent.EXTRA_NOTIFICATION_DEAL_ID")) {
            long dealId = intent.getLongExtra("com.drarivio.intent.EXTRA_NOTIFICATION_DEAL_ID", 0);
            InboxMessageAdapter.handleDeal(dealId, this);
        }
    }

    /**
     * Forwards the location and the check-in flag, which defaults to false, to the
     * location-details activity class that the application supplies.
     */
    private void checkForCheckinNotification(Intent intent) {
        if (intent.hasExtra("com.drarivio.android.ui.activities.LocationDetails.EXTRA_LOCATION")) {
            Location location = intent.getParcelableExtra("com.drarivio.android.ui.activities.LocationDetails.EXTRA_LOCATION");
            Intent i = new Intent(this, ((DrarivioApplication) getApplicationContext()).getLocationDetailsClass());
            i.putExtra("com.drarivio.android.ui.activities.LocationDetails.EXTRA_LOCATION", location);
            i.putExtra("com.drarivio.private.intent.EXTRA_IS_CHECKIN",
                    intent.getBooleanExtra("com.drarivio.private.intent.EXTRA_IS_CHECKIN", false));
            startActivity(i);
        }
    }

    /**
     * Tolerates a null intent. The action is parsed by the application's kiosk handler with a null
     * second argument and this activity as context.
     */
    private void checkForKioskAction(Intent intent) {

        if (intent != null && intent.hasExtra("EXTRA_KIOSK_ACTION")) {
            OpenAction action = intent.getParcelableExtra("EXTRA_KIOSK_ACTION");

            // Handle the action.
            ((DrarivioApplication)getApplicationContext()).getKioskActionHandler().parseAction(action, null, this);

            // Can only handle the action once.  Remove the extra.
            intent.removeExtra("EXTRA_KIOSK_ACTION");
        }
    }

    /**
     * A provider missing from getAllProviders counts as enabled. Both providers off shows the
     * "disabled" dialog, network alone off (GPS-only mode) shows the "mode not supported" dialog,
     * and GPS off with network on shows nothing.
     */
    protected void checkLocationServices() {
        LocationManager locationManager = (LocationManager) getSystemService(
                Context.LOCATION_SERVICE);

	    boolean gpsEnabled = true;
	    if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
		    gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    }

	    boolean networkEnabled = true;
	    if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
		    networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	    }

        if (!gpsEnabled && !networkEnabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Location Services Disabled");
            builder.setMessage("This app uses Android's location services to provide you the most optimal user experience with this app.  In addition to having Locations Services enabled this app requires that the mode be set to to High Accuracy or Battery Saving mode. Do you wish to enable location services?");
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both dialogs send the user to the system location settings screen; "no" only
                    // dismisses the dialog.
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });
            builder.setNegativeButton(android.R.string.no, null);
            builder.create().show();
        }
        else if (!networkEnabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Location Mode Not Supported");
            builder.setMessage("This app uses Android's location services to provide you the most optimal user experience with this app.  In addition to having Locations Services enabled this app requires that the location mode be set to High Accuracy or Battery Saving.  Do you wish to change the location mode for this app?");
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });
            builder.setNegativeButton(android.R.string.no, null);
            builder.create().show();
        }
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forwards the new configuration so the toggle can update its indicator.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

        ShareActionProvider sap = new ShareActionProvider(this);
        String shareEmailSubject =
                Drarivio.getSettings().getString("appStoreEmailSubject",
                        "I would like to recommend  APP_NAME").replaceAll("APP_NAME",
                        getResources().getString(R.string.app_name));

        String shareTextBody =
                Drarivio.getSettings().getString("appStoreTextBody",
                    "I would like to recommend  APP_NAME. Download it here  URL .")
                        .replaceAll("APP_NAME", getResources().getString(R.string.app_name))
                        .replaceAll("URL", Drarivio.getSettings().getString("appStoreUrl",
                                getResources().getString(R.string.market_search_url)));

	    @SuppressLint("InlinedApi")
	    Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareEmailSubject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareTextBody);
        shareIntent.setType("text/plain");
        // The share intent is launched from a provider rather than through startActivity on this
        // activity, so it is marked as starting a new task.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sap.setShareIntent(shareIntent);

        // Order 101 places the item after lower-ordered entries, and on API 14 and above it shows
        // in the action bar when there is room.
        MenuItem shareItem = menu.add(0, MENU_SHARE, 101, R.string.share).setIcon(
                android.R.drawable.ic_menu_share);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            shareItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        sap.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {

            @Override
            public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                // A SHARE_APP metrics event is recorded each time the user picks a share target.
                MetricsService.send(MetricsService.Type.SHARE_APP, null, MainActivity.this, null);
                return false;
            }
        });

	    // Attaches the provider through the compat helper so the item opens the share-target list.
	    MenuItemCompat.setActionProvider(shareItem, sap);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes home-button presses and opens or closes the drawer; other items go
		// to the superclass.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

    /**
     * Order is Deals, Locations, then otherUrl1 to otherUrl5 when set, then About, Profile and
     * Help. A link is labelled by otherUrlNName, or by the URL itself when that is unset. With
     * only otherUrl2 set, the list has six items. The labels must match onNavItemSelected.
     */
    protected List<NavItem> getNavItems() {

        List<NavItem> listItems = new ArrayList<>();

        NavItem deals = new NavItem("Deals", R.drawable.ic_deals);
            listItems.add(deals);

        NavItem locations = new NavItem("Locations", R.drawable.ic_points);
            listItems.add(locations);

        String otherUrl1 = Drarivio.getSettings().getString("otherUrl1", null);
        if (otherUrl1 != null) {
            String otherUrl1Name =
                    Drarivio.getSettings().getString("otherUrl1Name",
                            otherUrl1);
            NavItem otherUrlItem = new NavItem(otherUrl1Name, R.drawable.ic_web);
            listItems.add(otherUrlItem);
        }

        String otherUrl2 = Drarivio.getSettings().getString("otherUrl2", null);
        if (otherUrl2 != null) {
            String otherUrl2Name =
                Drarivio.getSettings().getString("otherUrl2Name",
                        otherUrl2);
            NavItem otherUrlItem = new NavItem(otherUrl2Name, R.drawable.ic_web);
            listItems.add(otherUrlItem);
        }

        String otherUrl3 = Drarivio.getSettings().getString("otherUrl3", null);
        if (otherUrl3 != null) {
            String otherUrl3Name =
                    Drarivio.getSettings().getString("otherUrl3Name",
                            otherUrl3);
            NavItem otherUrlItem = new NavItem(otherUrl3Name, R.drawable.ic_web);
            listItems.add(otherUrlItem);
        }

    	String otherUrl4 = Drarivio.getSettings().getString("otherUrl4", null);
        if (otherUrl4 != null) {
            String otherUrl4Name =
                    Drarivio.getSettings().getString("otherUrl4Name",
                            otherUrl4);
            NavItem otherUrlItem = new NavItem(otherUrl4Name, R.drawable.ic_web);
            listItems.add(otherUrlItem);
        }

    	String otherUrl5 = Drarivio.getSettings().getString("otherUrl5", null);
        if (otherUrl5 != null) {
            String otherUrl5Name =
                    Drarivio.getSettings().getString("otherUrl5Name",
                            otherUrl5);
            NavItem otherUrlItem = new NavItem(otherUrl5Name, R.drawable.ic_web);
            listItems.add(otherUrlItem);
        }

        NavItem about = new NavItem("About", R.drawable.ic_about);
            listItems.add(about);

        NavItem profile = new NavItem("Profile", R.drawable.ic_profile);
            listItems.add(profile);

        NavItem help = new NavItem("Help", R.drawable.ic_help);
        listItems.add(help);

        return listItems;

    }

    /**
     * Dispatch is by display name, and the fixed names are matched first, so a web link labelled
     * "About" would open AboutFragment.
     */
    protected void onNavItemSelected(String name) {
        switch (name) {
            case "Deals":
                setFragment(DealsFragment.class.getName(), null);
                break;
            case "Locations":
                setFragment(LocationsFragment.class.getName(), null);
                break;
            case "About":
                setFragment(AboutFragment.class.getName(), null);
                break;
            case "Profile":
                setFragment(ProfileFragment.class.getName(), null);
                break;
            case "Help":
                // helpUrl is optional; without it the web fragment gets only the title and the
                // hide-ads flag.
                Bundle args = new Bundle();
                String helpUrl = Drarivio.getSettings().getString("helpUrl", null);
                if (helpUrl != null) {
                    args.putString("EXTRA_WEB_URL", helpUrl);
                }
                args.putString("EXTRA_ACTIVITY_TITLE", "Help");
                args.putBoolean("EXTRA_HIDE_ADS", true);
                setFragment(WebViewFragment.class.getName(), args);
                break;
            default:
                // Check if the url name matches any of our web views, and display that fragment
                if (checkUrlSelected(name, "1")) {
                    break;
                }
                if (checkUrlSelected(name, "2")) {
                    break;
                }
                if (checkUrlSelected(name, "3")) {
                    break;
                }
                if (checkUrlSelected(name, "4")) {
                    break;
                }
                if (checkUrlSelected(name, "5")) {
                    break;
                }
                break;
        }
    }

    /**
     * Rebuilds the label with the same default as getNavItems so the comparison matches the drawer
     * text. An unset slot yields a null label, and equals(null) is false, so empty slots never
     * match.
     */
    boolean checkUrlSelected(String title, String number) {
        String url = Drarivio.getSettings().getString(
                "otherUrl" + number, null);
        String urlName = Drarivio.getSettings().getString(
                "otherUrl" + number + "Name", url);
        if (title.equals(urlName)) {
            Bundle args = new Bundle();
            args.putString("EXTRA_WEB_URL", url);
            args.putString("EXTRA_ACTIVITY_TITLE", urlName);
            setFragment(WebViewFragment.class.getName(), args);
            return true;
        }
        return false;
    }

    /**
     * Immutable pair of label and drawable resource; the label also serves as the selection key.
     */
    static public class NavItem {

        public final String name;
        public final int imageResource;

        public NavItem(String name, int imageResource) {
            this.name = name;
            this.imageResource = imageResource;
        }

    }

    /**
     * Creates the fragment from its class name and arguments, then replaces the container's
     * content using the class name as tag. The transaction is added to the back stack only when
     * the container already held a fragment, so Back from the first fragment leaves the activity.
     */
    protected void setFragment(String fragmentClass, Bundle args) {
        Fragment fragment = Fragment.instantiate(this, fragmentClass, args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(android.R.id.custom, fragment, fragmentClass);
        
        if (fragmentManager.findFragmentById(android.R.id.custom) != null) {
             fragmentTransaction.addToBackStack(null);
        }
        
        fragmentTransaction.commit();
    }

    /**
     * Static so any Context can open it. The body lists app, build, user and device details; user
     * fields are empty when there is no user, and a null username prints as "null" through string
     * concatenation.
     */
    public static void sendSupportEmail(Context context) {
        String email = Drarivio.getSettings().getString(
                "supportEmailAddress", "support@app-vendor.example");
        String emailSubject = Drarivio.getSettings().getString("supportEmailSubject", "Support");
        String emailBody = "App Name: " + context.getString(R.string.app_name) + "\n" +
                "Build Version: " + context.getString(R.string.version_name) + "\n" +
                "Build ID: " + context.getString(R.string.build_id) + "\n" +
                "Username: " + Drarivio.getUsername() + "\n" +
                "First Name: " + (Drarivio.getUser() == null ? "" : Drarivio.getUser().getFirstName()) + "\n" +
                "Last Name: " + (Drarivio.getUser() == null ? "" : Drarivio.getUser().getLastName()) + "\n" +
                "Phone: " + (Drarivio.getUser() == null ? "" : Drarivio.getUser().getPhone()) + "\n" +
                "Company Name: " + (Drarivio.getUser() == null ? "" : Drarivio.getUser().getCompanyName()) + "\n" +
                "Device Info:" + "\n" +
                "Model: " + Build.MANUFACTURER + " - " + Build.MODEL + "\n" +
                "OS Name: Android" + "\n" +
                "OS Version: " + Build.VERSION.RELEASE + "\n\n";
        Intent i = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL expects an array of recipients, hence the one-element array.
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        i.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, emailBody);
        // A chooser titled "Send Email" lets the user pick any app that handles text/plain sends.
        context.startActivity(Intent.createChooser(i, "Send Email"));
    }
    
}
