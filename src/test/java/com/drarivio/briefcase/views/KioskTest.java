/*
 * Robolectric tests of the kiosk screen's tile grid, the promo carousel in its image area, and the
 * tiled menu. Each test gets its backend from the "drarivio.backend" system property and applies
 * it by calling Drarivio.setApiKey again. Helpers read tile titles from the grid adapter's views,
 * click a tile, let the main looper run, and return the next started Intent. The tests share
 * static state: MainImageArea.sAdPromosEnabled is reset before each test, the backend property is
 * cleared after each, and MetricsService.SENT collects the metrics events the promo test checks.
 */
package com.drarivio.briefcase.views;

import static com.drarivio.briefcase.KioskHelper.assertOpens;
import static com.drarivio.briefcase.KioskHelper.idle;
import static com.drarivio.briefcase.KioskHelper.next;
import static com.drarivio.briefcase.KioskHelper.useClientCode;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.DrarivioFragmentActivity;
import com.drarivio.android.ui.activities.KioskActivity;
import com.drarivio.android.ui.activities.TiledMenu;
import com.drarivio.android.ui.activities.WebViewActivity;
import com.drarivio.android.ui.fragments.AboutFragment;
import com.drarivio.android.ui.messaging.InboxObserver;
import com.drarivio.android.ui.views.PromoCarousel;
import com.drarivio.briefcase.KioskHelper;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.MetricsService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The kiosk screen, its tiles, the promo carousel above them, and the tiled menu. */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {

    /**
     * Expected root tiles, in order, from the default backend. The location test expects the last
     * one, "Downtown specials", to be left out at the airport location.
     */
    private static final List<String> ROOT = asList("Deals", "Rewards", "Branches", "Events", "Inbox", "Catalog",
            "Order Supplies", "More", "Downtown specials");

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void settingsLoaded() {
        // Runs work already queued on the main looper before each test. Promos are turned off so
        // the image area shows a plain ImageView unless a test turns them back on.
        idle();
        MainImageArea.sAdPromosEnabled = false;
    }

    @After
    public void online() {
        // Returns to the default backend so one test's offline() setting does not reach the next
        // test.
        System.clearProperty("drarivio.backend");
    }

    /**
     * Points the backend at a file name and sets the API key again. Re-setting the key is the step
     * these tests use to make a new backend property take effect, as the return to online in the
     * first test also shows.
     */
    private static void offline() {
        System.setProperty("drarivio.backend", "no-such-backend.json");
        Drarivio.setApiKey("briefcase-demo-key", RuntimeEnvironment.getApplication());
    }

    private static KioskActivity open(Intent intent) {
        return KioskHelper.open(KioskActivity.class, intent);
    }

    /**
     * The adapter is checked on every pass, so a grid with no adapter gives an empty list, as on
     * the first offline launch. Each tile view is built fresh with a null convertView, and its
     * title is read from text1.
     */
    private static List<String> tiles(Activity screen, int grid) {
        List<String> names = new ArrayList<>();
        GridView view = screen.findViewById(grid);
        for (int i = 0; view.getAdapter() != null && i < view.getAdapter().getCount(); i++) {
            names.add(((TextView) view.getAdapter().getView(i, null, view).findViewById(android.R.id.text1)).getText().toString());
        }
        return names;
    }

    /**
     * Finds the tile by title through tiles(). It idles so that any work the click posts runs,
     * then returns the next started Intent, or null when the click started nothing.
     */
    private static Intent tap(Activity screen, int grid, String tile) {
        GridView view = screen.findViewById(grid);
        view.getAdapter().getView(tiles(screen, grid).indexOf(tile), null, view).performClick();
        idle();
        return next();
    }

    @Test
    public void rootTilesShowUnderTheLogoAndTheLastListShowsFirstNextTime() {
        // The first launch with no reachable backend shows no tiles and one dialog.
        offline();
        KioskActivity kiosk = open(null);
        assertEquals(asList(), tiles(kiosk, R.id.kiosk_grid));
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        System.clearProperty("drarivio.backend");
        Drarivio.setApiKey("briefcase-demo-key", app);
        kiosk = open(null);
        // Once online, all root tiles show and are all laid out as grid children at once.
        assertEquals(ROOT, tiles(kiosk, R.id.kiosk_grid));
        // every row is laid out below the image area, the page scrolling as one
        assertEquals(ROOT.size(), ((ViewGroup) kiosk.findViewById(R.id.kiosk_grid)).getChildCount());
        // With promos off, the image area holds a plain ImageView, not the carousel.
        ViewGroup imageArea = kiosk.findViewById(R.id.image_area);
        assertTrue(imageArea.getChildAt(0) instanceof ImageView);
        assertFalse(imageArea.getChildAt(0) instanceof PromoCarousel);

        // Offline again, the tiles from the last online launch still show. The shown-dialog count
        // stays at 1, so this launch raised no new dialog.
        offline();
        assertEquals(ROOT, tiles(open(null), R.id.kiosk_grid));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aTileRunsItsActionAndAParentTileOpensItsChildren() {
        KioskActivity root = open(null);
        // The parent tile's Intent reopens the kiosk for media id 17. That child list has its own
        // tiles, the parent's title in the action bar, and no image area.
        Intent more = tap(root, R.id.kiosk_grid, "More");
        assertEquals(17, more.getLongExtra(KioskActivity.EXTRA_MEDIA_ID, 0));
        KioskActivity children = open(more);
        assertEquals(asList("Profile", "Help", "About", "Web Catalog"), tiles(children, R.id.kiosk_grid));
        assertEquals("More", children.getSupportActionBar().getTitle());
        assertEquals(View.GONE, children.findViewById(R.id.image_area).getVisibility());

        Intent about = tap(children, R.id.kiosk_grid, "About");
        assertOpens(DrarivioFragmentActivity.class, about);
        assertEquals(AboutFragment.class.getName(), about.getStringExtra("EXTRA_FRAGMENT_CLASS_NAME"));
        assertEquals("About", about.getStringExtra("EXTRA_ACTIVITY_TITLE"));

        // a detached grid takes no inbox counts, and takes them again once attached
        GridView grid = root.findViewById(R.id.kiosk_grid);
        // A one-element array lets the anonymous observer change the count, since a captured local
        // must be effectively final. The count stays 0 while the grid is detached, then goes to 1
        // after it is reattached and the inbox count is updated again.
        int[] changes = {0};
        grid.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        ViewGroup page = (ViewGroup) grid.getParent();
        page.removeView(grid);
        InboxObserver.setNeedsUpdatedCount(app);
        idle();
        assertEquals(0, changes[0]);
        page.addView(grid);
        InboxObserver.setNeedsUpdatedCount(app);
        idle();
        assertEquals(1, changes[0]);
    }

    @Test
    public void withLocationTargetingTheNearestLocationsTilesShow() {
        // The client code and fine-location permission come first. The simulated fix then places
        // the device at the airport coordinates, where the expected tiles are the root list minus
        // "Downtown specials".
        useClientCode("ROC");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location airport = new Location(LocationManager.GPS_PROVIDER);
        airport.setLatitude(37.6213);
        airport.setLongitude(-122.379);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(airport);

        List<String> atTheAirport = new ArrayList<>(ROOT);
        atTheAirport.remove("Downtown specials");
        assertEquals(atTheAirport, tiles(open(null), R.id.kiosk_grid));
    }

    @Test
    public void promosCycleCountTheirViewsAndOpenTheirLinks() throws Exception {
        // With promos on, the image area's first child is the carousel, with two promo pages from
        // the backend.
        MainImageArea.sAdPromosEnabled = true;
        KioskActivity kiosk = open(null);
        PromoCarousel promos = (PromoCarousel) ((ViewGroup) kiosk.findViewById(R.id.image_area)).getChildAt(0);
        assertEquals(2, promos.getAdapter().getCount());
        assertEquals(0, promos.getCurrentItem());

        // The page is still 0 after 5 s and has turned to 1 by 7 s, so the turn interval lies
        // between the two. Showing page 1 records VIEW_PROMO 302.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, promos.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, promos.getCurrentItem());
        assertTrue(MetricsService.SENT.contains("VIEW_PROMO 302"));
        // the frame that ends the page's scroll; the next turn is timed from it
        promos.computeScroll();
        // Seven seconds after that scroll ends, the carousel wraps from the last page back to 0
        // and records VIEW_PROMO 301.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(0, promos.getCurrentItem());
        assertTrue(MetricsService.SENT.contains("VIEW_PROMO 301"));

        // Page 0 opens its click-to URL in a WebViewActivity and records AD_CLICK 301. Page 1
        // dials its number as a tel: URI.
        promos.getChildAt(0).performClick();
        idle();
        Intent link = next();
        assertOpens(WebViewActivity.class, link);
        assertEquals("https://www.briefcase.example/spring", link.getDataString());
        assertTrue(MetricsService.SENT.contains("AD_CLICK 301"));
        promos.getChildAt(1).performClick();
        idle();
        assertEquals("tel:555-0100", next().getDataString());

        // a refresh, to a number written with spaces and parentheses, leaves no old page in the pager
        Path backend = Files.createTempFile("backend", ".json");
        // Copies stubs/backend.json to a temp file with the phone number rewritten, then points
        // the backend at that file.
        Files.writeString(backend, Files.readString(Paths.get("stubs/backend.json")).replace("555-0100", " (555) 010-0100"));
        System.setProperty("drarivio.backend", backend.toString());
        Drarivio.setApiKey("briefcase-demo-key", app);
        promos.updatePromosAds();
        idle();
        assertEquals(2, promos.getChildCount());
        // and that number dials
        promos.getChildAt(1).performClick();
        idle();
        // The spaces in the number become %20 in the URI, and the parentheses stay as they are.
        assertEquals("tel:%20(555)%20010-0100", next().getDataString());
        // an image put in front leaves the promo in view where it was
        promos.addImage(null);
        // Before the insert, the promo in view is at position 0; the image put in front moves it
        // to 1, and the current item follows it.
        assertEquals(1, promos.getCurrentItem());
    }

    @Test
    public void withoutPromosOneDefaultPageShows() {
        // Promos are on but the backend is unreachable, so the carousel shows one default page.
        // Tapping that page starts nothing.
        MainImageArea.sAdPromosEnabled = true;
        offline();
        PromoCarousel promos = (PromoCarousel) ((ViewGroup) open(null).findViewById(R.id.image_area)).getChildAt(0);
        assertEquals(1, promos.getAdapter().getCount());
        promos.getChildAt(0).performClick();
        idle();
        assertNull(next());
    }

    @Test
    public void theTiledMenuShowsTheKioskMediaAndATapOnlyReadsItsAction() {
        // Opened with no Intent, the tiled menu lists the same root media as the kiosk. Tapping a
        // tile there starts no screen.
        TiledMenu menu = KioskHelper.open(TiledMenu.class, null);
        assertEquals(ROOT, tiles(menu, android.R.id.list));
        assertNull(tap(menu, android.R.id.list, "Branches"));
        assertNull(tap(menu, android.R.id.list, "Inbox"));
    }
}
