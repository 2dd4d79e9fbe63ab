/*
 * Exercises the scan-to-list order and quote screens, with ScanDevice standing in for the
 * signed-in user, the scanner results and a local HTTP server for product and consignment files.
 * Each test opens a screen with the extras the kiosk action uses and adds items by answering the
 * scanner that add_item starts. It reads the profile and item lists back as plain text through the
 * texts helpers. Sent orders are checked in ScanToListService.ORDERS. Kept state is checked by
 * destroying the activity, reloading the backend and opening the screen again. The loaded and
 * customer helpers wait on the private mProductData field because file downloads finish on other
 * threads.
 */
package com.drarivio.briefcase;

import static com.drarivio.briefcase.ScanDevice.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.CustomBarcodeScannerActivity;
import com.drarivio.android.ui.activities.ScanToListActivity;
import com.drarivio.android.ui.activities.ScanToListHistoryActivity;
import com.drarivio.android.ui.activities.ScanToQuoteListActivity;
import com.drarivio.android.ui.utils.ScanToListProduct;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.ScanToListService;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScanToListTest {

    /** The screen as the scanToList kiosk action opens it. */
    private static Intent kiosk(String customFields) {
        // customFields names the extra profile fields, comma-separated, or is null for none; the
        // email extra becomes every sent order's email.
        return new Intent().putExtra("EXTRA_AUTO_SCAN_DISABLED", false)
                .putExtra("EXTRA_SCAN_HEIGHT_PERCENT", 100).putExtra("EXTRA_CUSTOM_FIELDS", customFields)
                .putExtra("EXTRA_EMAIL", "orders@briefcase.example");
    }

    private static Activity open(Class<? extends Activity> cls, Intent intent) {
        Activity screen = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return screen;
    }

    /** Taps "add item" and answers the scanner with the given result. */
    private static ShadowActivity.IntentForResult scan(Activity screen, Intent result) {
        // Clicking add_item starts the scanner for a result; a null result leaves it unanswered so
        // the caller can run the scanner itself.
        screen.findViewById(R.id.add_item).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        if (result != null) {
            shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, result);
            idle();
        }
        return scan;
    }

    /** The texts a list shows, row by row (buttons left out). */
    private static String texts(Activity screen, int list) {
        ViewGroup rows = screen.findViewById(list);
        StringBuilder out = new StringBuilder();
        // Each row is trimmed and followed by "; ", and the final trim drops the last space, so
        // two rows read as "Copper tee 2; X-99 1;".
        for (int i = 0; i < rows.getChildCount(); i++) out.append(texts(rows.getChildAt(i)).trim()).append("; ");
        return out.toString().trim();
    }

    private static String texts(View view) {
        // Spinners give their selected item, buttons and hidden views give nothing, text views
        // give their text plus a space, and groups join their children's text.
        if (view instanceof Spinner) return ((Spinner) view).getSelectedItem() + " ";
        if (view instanceof Button || !view.isShown()) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        String out = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out += texts(((ViewGroup) view).getChildAt(i));
        return out;
    }

    private static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null once the latest alert dialog has been dismissed, so a closed dialog's
        // message is never read.
        return dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    private static void loaded(Activity screen) throws Exception {
        // The list is ready once mProductData is set; await fails the test if that takes longer
        // than its 250 rounds.
        await(() -> get(screen, ScanToListActivity.class, "mProductData") != null);
    }

    /** Picks the second customer ID in the chooser and waits for its base file. */
    private static Activity customer(Activity screen) throws Exception {
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is the second ID in the chooser, and OK starts loading that customer's base file.
        shadowOf(chooser).clickOnItem(1);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        loaded(screen);
        return screen;
    }

    @Test
    public void scannedItemsMakeAnOrderThatIsReviewedAndSent() throws Exception {
        speaker();
        signIn();
        HttpServer server = server(Collections.singletonMap("/products.csv",
                "name,category,sku\nCopper elbow,Fittings,CE-1\nCopper tee,Fittings,CT-1\n"), new ArrayList<>());
        // Region is the group field, and Job Site takes its choices from the EXTRA_CUSTOM_VALUES_
        // extra named after it, so Yard, the first choice, is shown.
        Activity screen = open(ScanToListActivity.class, kiosk("Region,Job Site").putExtra("EXTRA_GROUP_FIELD", "Region")
                .putExtra("EXTRA_CUSTOM_VALUES_Job Site", "Yard,Shop").putExtra("EXTRA_PRODUCT_FILE_URL", url(server, "/products.csv")));
        loaded(screen);
        // The name, email and phone come from the signed-in user's profile, followed by the two
        // custom fields.
        assertEquals("First Name Alice; Last Name Archer; Email Address alice@example.com; Phone Number 555-0101; "
                + "Region North Region; Job Site Yard;", texts(screen, R.id.profile));

        // the products file feeds the scanner's Products tab
        Intent scannerIntent = scan(screen, null).intent;
        // The scanner is built from the intent add_item started, so it has the products file;
        // after two row clicks in its Products list, only Copper tee, quantity 1, reaches the
        // order.
        Activity scanner = Robolectric.buildActivity(CustomBarcodeScannerActivity.class, scannerIntent).setup().get();
        ListView products = scanner.findViewById(R.id.select_list);
        shadowOf(products).performItemClick(0);
        shadowOf(products).performItemClick(1);
        // Hands the scanner's own result code and intent back to the list screen.
        shadowOf(screen).receiveResult(scannerIntent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        idle();
        assertEquals("Copper tee 1;", texts(screen, R.id.items));

        // Scanning a name already listed raises its quantity to 2; the unknown code X-99 still
        // becomes a new row with quantity 1.
        scan(screen, scanned("Copper tee"));
        scan(screen, scanned("X-99"));
        assertEquals("Copper tee 2; X-99 1;", texts(screen, R.id.items));
        View second = ((ViewGroup) screen.findViewById(R.id.items)).getChildAt(1);
        second.findViewById(R.id.increment).performClick();
        assertEquals("Copper tee 2; X-99 2;", texts(screen, R.id.items));
        second.findViewById(R.id.decrement).performClick();
        second.findViewById(R.id.decrement).performClick();
        // Two decrements take X-99 from 2 to 0, and the row stays until remove is tapped.
        assertEquals("Copper tee 2; X-99 0;", texts(screen, R.id.items));
        second.findViewById(R.id.remove).performClick();
        assertEquals("Copper tee 2;", texts(screen, R.id.items));

        // Child 3 of the profile is the Phone Number field.
        EditText phone = ((ViewGroup) screen.findViewById(R.id.profile)).getChildAt(3).findViewById(android.R.id.text1);
        phone.setText("");
        screen.findViewById(R.id.submit).performClick();
        // An emptied profile field blocks submitting with a message naming that field.
        assertEquals("Please provide a value for profile field Phone Number", dialog());
        phone.setText("555-0199");
        ((EditText) screen.findViewById(R.id.notes)).setText("Deliver by noon");
        screen.findViewById(R.id.submit).performClick();
        // Submit swaps in a confirm step; cancel brings the submit button back, so nothing is sent
        // until confirm.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.confirm).getVisibility());
        screen.findViewById(R.id.cancel).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.submit).getVisibility());
        screen.findViewById(R.id.submit).performClick();
        screen.findViewById(R.id.confirm).performClick();
        idle();

        // A successful send empties the item list and adds the order to ORDERS.
        assertEquals("Successfully submitted order", dialog());
        assertEquals("", texts(screen, R.id.items));
        ScanToListService.Order order = ScanToListService.ORDERS.get(0);
        assertEquals("orders@briefcase.example", order.email);
        assertEquals("555-0199", order.userInfo.get("Phone Number"));
        assertEquals("North Region", order.customFields.get("Region"));
        assertEquals("Deliver by noon", order.notes);
        // The order carries the sku from the products file, though the item was added by name.
        assertEquals("Copper tee CT-1 2", order.products.get(0).name + " " + order.products.get(0).sku + " " + order.products.get(0).quantity);
        // Nothing is left pending for the plain order type after the send.
        assertEquals(0, ScanToListHistoryActivity.getNumPending("", screen));
        server.stop(0);
    }

    @Test
    public void theListAndNotesStayWhenTheScreenIsLeftAndPhotosKeepToTheSizeLimit() throws Exception {
        // With imagesSizeLimit set to 1, the first 600 KB photo is accepted and the second, which
        // would bring the total to 1200 KB, is refused.
        backend("imagesSizeLimit", "1");
        signIn();
        Intent intent = kiosk("Region").putExtra("EXTRA_GROUP_FIELD", "Region");
        ActivityController<ScanToListActivity> controller = Robolectric.buildActivity(ScanToListActivity.class, intent).setup();
        Activity screen = controller.get();
        // Submitting an empty list is refused before anything else is checked.
        screen.findViewById(R.id.submit).performClick();
        assertEquals("Scan at least one item before submitting.", dialog());

        scan(screen, scanned("A-1"));
        ((EditText) screen.findViewById(R.id.notes)).setText("Back door");
        ((EditText) ((ViewGroup) screen.findViewById(R.id.profile)).getChildAt(0).findViewById(android.R.id.text1)).setText("Al");
        for (String photo : new String[]{"p1.jpg", "p2.jpg"}) {
            try (FileOutputStream out = screen.openFileOutput(photo, 0)) {
                out.write(new byte[600 * 1024]);
            }
            // A scanner result carrying only a photo file name adds a row without a name, shown as
            // " 1;".
            scan(screen, new Intent().putExtra(CustomBarcodeScannerActivity.RETURN_EXTRA_PHOTO_FILE_NAME, photo));
        }
        assertEquals("A-1 1; 1;", texts(screen, R.id.items));
        assertEquals("Unable to add this image because it would exceed the total image size.", dialog());

        // Destroying the screen leaves only what it stored itself for the reopened screen to show.
        controller.pause().stop().destroy();
        Drarivio.setUser("alice", "briefcase1", Drarivio.SocialType.NONE, true); // kept offline
        // With the backend unreachable, the reopened screen can only use stored data.
        reload("no-such-backend.json");
        screen = open(ScanToListActivity.class, intent);
        assertEquals("A-1 1; 1;", texts(screen, R.id.items));
        assertEquals("Back door", ((EditText) screen.findViewById(R.id.notes)).getText().toString());
        // The edited first name was kept, while the untouched last name still comes from the
        // profile.
        assertTrue(texts(screen, R.id.profile).startsWith("First Name Al; Last Name Archer;"));
        // offline, the groups kept from the first load fill the chooser
        assertTrue(texts(screen, R.id.profile).endsWith("Region North Region;"));
    }

    @Test
    public void aConsignmentTakesOnlyTheChosenCustomersBaseItems() throws Exception {
        signIn();
        // attr1 holds the user's customer IDs with the comma percent-encoded, giving C-1001 and
        // C-1003 in the chooser; customer() picks C-1003.
        Drarivio.getUser().attributes.put("attr1", "C-1001%2CC-1003");
        Map<String, String> pages = new HashMap<>(Collections.singletonMap("/base.csv",
                "customer,name,quantity,sku\nC-1001,Copper elbow,10,CE-1\nC-1003,Brass valve,4,BV-1\nC-1003,Gate valve,2,GV-1\n"));
        HttpServer server = server(pages, new ArrayList<>());
        // With a consignment file and no custom fields, the profile begins with the customer ID
        // and order type fields.
        Intent intent = kiosk(null).putExtra("EXTRA_CONSIGNMENT_FILE_URL", url(server, "/base.csv"));
        ActivityController<ScanToListActivity> controller = Robolectric.buildActivity(ScanToListActivity.class, intent).setup();
        Activity screen = customer(controller.get());
        assertTrue(texts(screen, R.id.profile).startsWith("Customer ID C-1003; Order Type Monthly Count; First Name Alice;"));

        scan(screen, scanned("CE-1"));
        // CE-1 belongs only to C-1001, which was not chosen, so it is refused.
        assertEquals("The item is not part of a consignment order.", dialog());
        // Sku matching ignores case; the row shows the on-hand count and the base file's quantity
        // as Max.
        scan(screen, scanned("bv-1"));
        assertEquals("Brass valve OH: 1 Max: 4;", texts(screen, R.id.items));
        // Five more scans would reach 6, but the count stops at the maximum of 4.
        for (int i = 0; i < 5; i++) scan(screen, scanned("BV-1"));
        assertEquals("Brass valve OH: 4 Max: 4;", texts(screen, R.id.items));

        // the base file changes: a stored row it no longer lists stays and is sent; an empty quantity reads as none
        scan(screen, scanned("GV-1"));
        controller.pause().stop().destroy();
        // The new base file drops Gate valve and leaves Ball valve's quantity empty.
        pages.put("/base.csv", "customer,name,quantity,sku\nC-1003,Brass valve,4,BV-1\nC-1003,Ball valve,,BA-1\n");
        screen = customer(Robolectric.buildActivity(ScanToListActivity.class, intent).setup().get());
        // Gate valve, scanned before the change, is kept without a Max.
        assertEquals("Brass valve OH: 4 Max: 4; Gate valve OH: 1;", texts(screen, R.id.items));
        // Entry 1 of the reloaded base data is Ball valve, whose empty quantity is stored as -1.
        assertEquals(-1, ((ArrayList<ScanToListProduct>) get(screen, ScanToListActivity.class, "mProductData")).get(1).quantity);
        screen.findViewById(R.id.submit).performClick();
        screen.findViewById(R.id.confirm).performClick();
        idle();
        assertEquals("Successfully submitted order", dialog());
        // This scan leaves an item in the list, so the order-type change below has something to
        // clear.
        scan(screen, scanned("BV-1"));

        Spinner orderType = ((ViewGroup) screen.findViewById(R.id.profile)).getChildAt(1).findViewById(android.R.id.input);
        // Idling a second before and after the selection runs delayed main-looper work, so the
        // warning dialog is up when it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        orderType.setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Changing the Order Type will clear out the current order.", dialog());
        // Confirming the warning switches the order type and empties the list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", texts(screen, R.id.items));
        scan(screen, scanned("Brass valve"));
        // Scanning by product name also matches, and under the new order type the row shows a Re
        // figure.
        assertEquals("Brass valve 1 Re: 3;", texts(screen, R.id.items));
        server.stop(0);
    }

    @Test
    public void theQuoteListSendsQuotesWithItsOwnWordingAndHistory() throws Exception {
        signIn();
        Activity screen = open(ScanToQuoteListActivity.class, kiosk(null));
        // The quote screen uses its own wording for the submit button and the success message.
        assertEquals("Request Quote", ((TextView) screen.findViewById(R.id.submit)).getText().toString());
        scan(screen, scanned("Q-1"));
        screen.findViewById(R.id.submit).performClick();
        screen.findViewById(R.id.confirm).performClick();
        idle();
        assertEquals("Successfully submitted quote", dialog());
        assertEquals(1, ScanToListService.ORDERS.size());
        // Pending counts are kept per order type: quotes have 0 here, while the plain type ""
        // gives -1 in this test.
        assertEquals(0, ScanToListHistoryActivity.getNumPending("quote", screen));
        assertEquals(-1, ScanToListHistoryActivity.getNumPending("", screen));
    }

    @Test
    public void aFailedSendStaysPendingAndIsSentAgainFromHistory() throws Exception {
        signIn();
        Activity screen = open(ScanToListActivity.class, kiosk(null));
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // With nothing pending, the toolbar has no menu items.
        assertEquals(0, toolbar.getMenu().size());
        scan(screen, scanned("H-1"));
        screen.findViewById(R.id.submit).performClick();
        // The backend becomes unreachable after submit but before confirm, so the send itself
        // fails.
        reload("no-such-backend.json");
        screen.findViewById(R.id.confirm).performClick();
        idle();
        assertEquals("The internet connection appears to be offline.", dialog());
        // The failed order stays pending, and its count appears in the History menu title.
        assertEquals("History (1)", toolbar.getMenu().getItem(0).getTitle().toString());

        shadowOf(screen).clickMenuItem(toolbar.getMenu().getItem(0).getItemId());
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // History opens filtered to the plain order type "".
        assertEquals("", intent.getStringExtra("EXTRA_ORDER_TYPE"));
        Activity history = Robolectric.buildActivity(ScanToListHistoryActivity.class, intent).setup().get();
        // The history list is the first child of the content view; its first entry is the failed
        // order.
        ListView list = (ListView) ((ViewGroup) history.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(list.getAdapter().getItem(0).toString().endsWith("1 item(s) - Pending"));

        // With the backend restored, tapping the pending entry sends it again.
        reload("stubs/backend.json");
        shadowOf(list).performItemClick(0);
        idle();
        assertTrue(list.getAdapter().getItem(0).toString().endsWith("Sent"));
        assertEquals("H-1", ScanToListService.ORDERS.get(0).products.get(0).sku);
        // After the resend nothing is pending, and the order reached ORDERS with its H-1 sku.
        assertEquals(0, ScanToListHistoryActivity.getNumPending("", history));
    }
}
