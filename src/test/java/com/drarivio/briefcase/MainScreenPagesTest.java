/*
 * Robolectric tests of the pages reached from the main screen's drawer or hosted by the fragment
 * activity: paged deals, locations of one type, About, the profile form and a web page with back
 * navigation. Most tests sign in and open the main screen through MainScreenTest's helpers. They
 * then click views and read the activity starts the shadow application records, plus the SDK's
 * recorded metrics and user. A test may point the backend at a JSON file through a system
 * property, and the @After hook clears it.
 */
package com.drarivio.briefcase;

import static com.drarivio.briefcase.MainScreenTest.idle;
import static com.drarivio.briefcase.MainScreenTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.DealDetails;
import com.drarivio.android.ui.activities.DrarivioFragmentActivity;
import com.drarivio.android.ui.activities.LocationDetails;
import com.drarivio.android.ui.activities.MainActivity;
import com.drarivio.android.ui.fragments.LocationsFragment;
import com.drarivio.android.ui.fragments.WebViewFragment;
import com.drarivio.sdk.entities.Deal;
import com.drarivio.sdk.entities.Group;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.MetricsService;
import com.drarivio.sdk.services.UsersService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenPagesTest {

    private final DrarivioApplication app = (DrarivioApplication) RuntimeEnvironment.getApplication();

    /**
     * Runs after every test, failed ones included, so a backend file set by one test never carries
     * over to the next test in the same JVM.
     */
    @After
    public void sampleBackend() {
        System.clearProperty("drarivio.backend");
    }

    /**
     * Advances the main looper clock by 5 × 200 ms = 1 s in steps. Delayed posts and the follow-up
     * posts they make get to run, which a plain idle() does not allow, since it only runs tasks
     * already due.
     */
    private static void settle() {
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Pops a recorded activity start from the shadow application; null when none is left.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * navItem returns null for an unknown label, so a misspelt item fails here with a
     * NullPointerException.
     */
    private static MainActivity openFromDrawer(String item) {
        MainActivity main = MainScreenTest.main(signIn());
        MainScreenTest.navItem(main, item).performClick();
        settle();
        return main;
    }

    /**
     * Depth-first walk that checks a view before its children, so matches come in layout order and
     * the root itself counts if it matches. Results go into the caller's list, which is returned
     * so calls can be nested.
     */
    private static List<View> all(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    @Test
    public void dealsLoadMoreWhileScrollingAndATapOpensTheDeal() {
        // Set before the API key and settings load, so the settings come from the paged file; the
        // @After hook removes it.
        System.setProperty("drarivio.backend", "src/test/resources/paged-deals.json");
        Drarivio.setApiKey("briefcase-demo-key", app);
        app.loadSettings();
        MainActivity main = openFromDrawer("Deals");
        ListView list = (ListView) main.getSupportFragmentManager().findFragmentById(android.R.id.custom).getView();
        // a page of 10, then the last 2 as the end came into view
        assertEquals(12, list.getCount() - list.getFooterViewsCount());
        // Row index 1 is the second row; the deal it carries must have id 602.
        list.getChildAt(1).performClick();
        Intent details = nextStarted();
        assertEquals(DealDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(602, ((Deal) details.getParcelableExtra(DealDetails.EXTRA_DEAL)).getId());
    }

    @Test
    public void locationsOfTheKioskTypeOpenTheirDetailsScreen() {
        signIn();
        // as the kiosk's "Branches" tile opens it
        Intent intent = new Intent(app, DrarivioFragmentActivity.class)
                .putExtra(DrarivioFragmentActivity.EXTRA_FRAGMENT_CLASS_NAME, LocationsFragment.class.getName())
                .putExtra("EXTRA_LOCATION_TYPE", "Store").putExtra("EXTRA_ACTIVITY_TITLE", "Branches");
        DrarivioFragmentActivity page = Robolectric.buildActivity(DrarivioFragmentActivity.class, intent).setup().get();
        settle();
        // Used as a ListView, so the fragment in android.R.id.custom has a ListView as its root
        // view.
        ListView list = (ListView) page.getSupportFragmentManager().findFragmentById(android.R.id.custom).getView();
        // Only the two locations of type Store are listed; row 1 is Airport counter.
        assertEquals(2, list.getCount());
        assertEquals("Airport counter", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
        list.getChildAt(1).performClick();
        Intent details = nextStarted();
        // The target is whatever class the application reports for location details, not a fixed
        // class.
        assertEquals(app.getLocationDetailsClass().getName(), details.getComponent().getClassName());

        // Robolectric only records the start, so the details screen is built from the captured
        // intent.
        LocationDetails screen = Robolectric.buildActivity(LocationDetails.class, details).setup().get();
        idle();
        assertEquals("1 Terminal Way", ((TextView) screen.findViewById(android.R.id.text1)).getText().toString());
        // metrics for the screen, none for the fragment activity
        assertTrue(MetricsService.SENT.contains("ENTER_PAGE Location Details"));
        assertFalse(MetricsService.SENT.contains("ENTER_PAGE Branches"));
    }

    @Test
    public void aboutShowsTheVersionAndItsButtonMailsSupport() {
        MainActivity main = openFromDrawer("About");
        assertEquals("Version 1.0.0", ((TextView) main.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Build 1", ((TextView) main.findViewById(android.R.id.text2)).getText().toString());
        main.findViewById(R.id.support_button).performClick();
        // The support button starts a wrapper intent; the mail intent itself sits in its
        // EXTRA_INTENT.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@briefcase.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The body lines are joined by "\n" and end with the signed-in username.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App Name: Briefcase\nBuild Version: 1.0.0\nBuild ID: 1\nUsername: alice"));
    }

    @Test
    public void profileSavesTheEditedFieldsAndGroupsButRefusesABadValue() {
        MainActivity main = openFromDrawer("Profile");
        ViewGroup form = main.findViewById(R.id.profile_fields);
        // Six fields in layout order: username, first name, last name, email, phone, postal code;
        // index 0, the username, is disabled.
        List<View> texts = all(form, EditText.class, new ArrayList<View>());
        // username, first name, last name, email, phone, postal code
        assertEquals(6, texts.size());
        assertFalse(texts.get(0).isEnabled());
        EditText firstName = (EditText) texts.get(1);
        EditText email = (EditText) texts.get(3);
        assertEquals("Alice", firstName.getText().toString());

        // An invalid address sets an error on the field and leaves the stored user's email
        // unchanged.
        email.setText("alice-at-example");
        main.findViewById(R.id.profile_save).performClick();
        idle();
        assertEquals("Please enter a valid email address.", email.getError().toString());
        assertEquals("alice@example.com", Drarivio.getUser().email);

        firstName.setText("Alicia");
        email.setText("alicia@example.com");
        // Each click flips its box. The expected end set holds South Region but not North Region,
        // so North starts checked and South unchecked.
        for (View box : all(form, CheckBox.class, new ArrayList<View>())) {
            String name = ((CheckBox) box).getText().toString();
            if (name.equals("North Region") || name.equals("South Region")) box.performClick();
        }
        main.findViewById(R.id.profile_save).performClick();
        idle();
        // A second idle pass runs work the first pass posted, before the toast and the user are
        // checked.
        idle();
        assertEquals("Your profile has been saved.", ShadowToast.getTextOfLatestToast());
        assertEquals("Alicia", Drarivio.getUser().getFirstName());
        assertEquals("alicia@example.com", Drarivio.getUser().email);
        final StringBuilder groups = new StringBuilder();
        // Groups are read back through the service and only those the user belongs to are joined,
        // each followed by a comma.
        UsersService.getUsersGroups(new Callback<List<Group>>() {
            public void onSuccess(List<Group> result) {
                for (Group group : result) if (group.doesBelong()) groups.append(group.getName()).append(',');
            }

            public void onFailure(Throwable error) {
            }
        });
        idle();
        assertEquals("South Region,Contractors,", groups.toString());
    }

    @Test
    public void fragmentActivityShowsTheNamedFragmentWithItsTitleAndLetsItTakeBack() {
        signIn();
        Intent intent = new Intent(app, DrarivioFragmentActivity.class)
                .putExtra(DrarivioFragmentActivity.EXTRA_FRAGMENT_CLASS_NAME, WebViewFragment.class.getName())
                .putExtra("EXTRA_ACTIVITY_TITLE", "Catalog")
                .putExtra(WebViewFragment.EXTRA_WEB_URL, "https://www.briefcase.example/catalog");
        DrarivioFragmentActivity page = Robolectric.buildActivity(DrarivioFragmentActivity.class, intent).setup().get();
        idle();
        // The action bar title comes from EXTRA_ACTIVITY_TITLE.
        assertEquals("Catalog", page.getSupportActionBar().getTitle().toString());
        WebView web = page.findViewById(R.id.webview);
        assertEquals("https://www.briefcase.example/catalog", shadowOf(web).getLastLoadedUrl());
        // Two history entries let the WebView go back once. The first back press calls goBack and
        // keeps the activity; with one entry left, the second press finishes it.
        shadowOf(web).pushEntryToHistory("https://www.briefcase.example/catalog");
        shadowOf(web).pushEntryToHistory("https://www.briefcase.example/catalog/pipes");

        page.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }
}
