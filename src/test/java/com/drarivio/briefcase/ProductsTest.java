/*
 * Drives the product list and product details screens under Robolectric. The first test opens a
 * list whose type extra is Brochure, taps products and checks the details screen: its fields, a
 * favourite toggle that survives rebuilding the screen, and the view and email rows. The second
 * test serves documents from a local HTTP server and checks how Open In handles them. A followed
 * redirect ends in a saved file offered through a FileProvider chooser, while a redirect loop and
 * an unknown content type end in error messages. The openIn helper points a product at a server
 * path, builds a fresh details screen, taps Open In and polls until its progress bar hides.
 */
package com.drarivio.briefcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.ProductDetails;
import com.drarivio.android.ui.fragments.ProductsFragment;
import com.drarivio.sdk.entities.Product;
import com.drarivio.sdk.services.ProductsService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

    /**
     * Delegates to DealDetailsTest.text, so both test classes read a view's text by id the same
     * way.
     */
    private static String text(Activity activity, int id) {
        return DealDetailsTest.text(activity, id);
    }

    @Test
    public void productsOfTheTypesOpenInDetailsWithFavouriteViewAndEmail() {
        // The list is opened with only Brochure in its product-types extra, so the install video
        // entry is expected to be absent from the whole view tree.
        Activity products = Sdk.list(ProductsFragment.class, ProductsFragment.EXTRA_PRODUCT_TYPES, "Brochure");
        assertNull(Sdk.find(products.getWindow().getDecorView(), "Install video"));
        Sdk.tap(products, "Water heater brochure");
        // Tapping a row only records the started intent; the details screen is built from it by
        // hand, and the same intent is reused below to rebuild that product's screen.
        Intent open = shadowOf(products).getNextStartedActivity();

        Activity brochure = Robolectric.buildActivity(ProductDetails.class, open).setup().get();
        assertEquals("Water heater brochure", text(brochure, R.id.title));
        // Only the year is compared, so the rest of the date's formatting can vary.
        assertTrue(text(brochure, R.id.date_created).contains("2030"));
        assertEquals("Specs and sizing.", text(brochure, R.id.product_details));
        assertEquals("Add to Favorites", text(brochure, R.id.favorite_title));
        // Clicking the favourite row flips the row's title between the add and remove wording.
        brochure.findViewById(R.id.row_favorite).performClick();
        assertEquals("Remove from Favorites", text(brochure, R.id.favorite_title));

        // after a restart it is still a favourite
        Activity again = Robolectric.buildActivity(ProductDetails.class, open).setup().get();
        // A second screen built from the same intent reads the favourite state back, so the state
        // must be kept outside the first activity instance.
        assertEquals("Remove from Favorites", text(again, R.id.favorite_title));
        again.findViewById(R.id.row_favorite).performClick();
        // Unfavouriting from the second screen is checked on a third, freshly built screen, so the
        // removal is stored too.
        assertEquals("Add to Favorites", text(Robolectric.buildActivity(ProductDetails.class, open).setup().get(), R.id.favorite_title));

        assertEquals("View this Document", text(again, R.id.view_document_title));
        again.findViewById(R.id.row_view_document).performClick();
        // View this Document starts the Google Docs viewer, with the document's URL
        // percent-encoded as its url parameter.
        assertEquals("https://docs.google.com/viewer?embedded=true&url=https%3A%2F%2Fwww.briefcase.example%2Fdocs%2Fwater-heaters.pdf",
                shadowOf(again).getNextStartedActivity().getDataString());
        again.findViewById(R.id.row_send_email).performClick();
        // Send email puts the product name and the document URL into the share text.
        assertEquals("Download Water heater brochure at https://www.briefcase.example/docs/water-heaters.pdf",
                shadowOf(again).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        Sdk.tap(products, "Price list");
        Activity priceList = Robolectric.buildActivity(ProductDetails.class, shadowOf(products).getNextStartedActivity()).setup().get();
        for (int row : new int[] {R.id.row_open_in, R.id.row_view_document, R.id.row_send_email}) {
            // For the price list, the Open In, view and email rows must all be GONE.
            assertEquals(View.GONE, priceList.findViewById(row).getVisibility());
        }
    }

    /** Clicks Open In for the product with its media at that path of the server; waits for the download. */
    private static Activity openIn(Product product, String url) throws InterruptedException {
        // The media object is changed in place, so every call points the same brochure at a new
        // server path.
        product.media.url = url;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetails.class).putExtra(ProductDetails.EXTRA_PRODUCT, product);
        Activity activity = Robolectric.buildActivity(ProductDetails.class, intent).setup().get();
        activity.findViewById(R.id.row_open_in).performClick();
        View progress = activity.findViewById(R.id.open_in_progress_bar);
        // Polls at most 400 times with 50 ms sleeps (about 20 seconds) while the progress bar is
        // visible; the sleep lets the download thread progress, and idling runs the callbacks it
        // posted to the main looper.
        for (int i = 0; i < 400 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            Sdk.idle();
        }
        // One more idle runs whatever the last poll left queued, such as the chooser start or an
        // error dialog.
        Sdk.idle();
        return activity;
    }

    @Test
    public void openInDownloadsTheDocumentAndOpensItThroughTheFileProvider() throws Exception {
        Sdk.forgetFileProviderRoots();
        // Port 0 lets the system choose a free port, which is read back into base below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = "%PDF-1.4 sizes".getBytes("UTF-8");
            // The /moved path redirects once to /doc and /loop redirects to itself; every other
            // path serves the same small PDF body.
            if (path.equals("/moved") || path.equals("/loop")) {
                exchange.getResponseHeaders().add("Location", path.equals("/moved") ? "/doc" : "/loop");
                // A length of -1 sends the 302 with no response body.
                exchange.sendResponseHeaders(302, -1);
            } else {
                // no Content-Disposition: this server would send it as "Content-disposition", which the downloader does not look up; the name comes from the type
                exchange.getResponseHeaders().add("Content-Type", path.equals("/bad") ? "application/x-no-such-type" : "application/pdf");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        // a PDF reader is installed
        ComponentName reader = new ComponentName("com.example.reader", "com.example.reader.Open");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registers an activity that handles ACTION_VIEW for application/pdf, so the view intent
        // for the saved document has a handler to resolve to.
        packages.addActivityIfNotPresent(reader);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        packages.addIntentFilterForActivity(reader, filter);

        try {
            // Sdk.get turns the callback-based search into a returned list; the first brochure is
            // reused for every download case.
            List<Product> brochures = Sdk.get(cb -> ProductsService.findProducts("heater", "Brochure", cb));
            Activity moved = openIn(brochures.get(0), base + "/moved");
            Intent chooser = shadowOf(moved).getNextStartedActivity();
            // The started intent is a chooser, and the view intent it wraps is its EXTRA_INTENT.
            Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            // The saved name is File_ plus digits, with a .pdf extension taken from the content
            // type, exposed under the fileprovider authority's documents path.
            assertTrue(view.getDataString().matches("content://com.drarivio.briefcase.fileprovider/documents/File_\\d+\\.pdf"));
            assertEquals("application/pdf", view.getType());
            // The URI's last segment maps back to the file under filesDir/documents, whose bytes
            // must equal the served body.
            File saved = new File(moved.getFilesDir(), "documents/" + view.getData().getLastPathSegment());
            assertEquals("%PDF-1.4 sizes", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));

            Activity loop = openIn(brochures.get(0), base + "/loop");
            assertNull(shadowOf(loop).getNextStartedActivity());
            // A self-redirect starts nothing and shows the illegal redirect message.
            assertNotNull(Sdk.find(loop.getWindow().getDecorView(), "illegal URL redirect"));

            Activity bad = openIn(brochures.get(0), base + "/bad");
            assertNull(shadowOf(bad).getNextStartedActivity());
            assertNotNull(Sdk.find(bad.getWindow().getDecorView(), "Invalid File"));
            // Only the file saved from /moved remains in documents, so neither the loop nor the
            // bad type left a file behind.
            assertEquals(1, new File(bad.getFilesDir(), "documents").list().length);

            // a disposition without a quoted file name: the name comes from the type
            ServerSocket plain = new ServerSocket(0);
            // A one-shot raw socket thread answers a single connection with a bare HTTP/1.0 reply,
            // which lets the test send a Content-Disposition header with no file name;
            // try-with-resources closes the listening socket afterwards.
            new Thread(() -> {
                try (plain; Socket socket = plain.accept()) {
                    // Reads once to take in the request before answering; the request itself is
                    // never parsed.
                    socket.getInputStream().read(new byte[4096]);
                    socket.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Disposition: attachment\r\nContent-Type: application/pdf\r\n\r\n%PDF".getBytes("UTF-8"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            Intent attachment = shadowOf(openIn(brochures.get(0), "http://127.0.0.1:" + plain.getLocalPort() + "/doc")).getNextStartedActivity();
            assertTrue(((Intent) attachment.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString().matches(".*/documents/File_\\d+\\.pdf"));
        } finally {
            // Stopping in finally frees the server's port even when an assertion fails.
            server.stop(0);
        }
    }
}
