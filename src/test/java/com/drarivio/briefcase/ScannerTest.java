/*
 * Drives the barcode scanner screen under Robolectric. Every test opens it from one shared intent,
 * adding extras first. The helpers open the activity, render its tab bar as text with the selected
 * tab starred, and read the string extra that the finished screen returned. The tests cover typed
 * text entry, auto-scan decoding with a posted screenshot, the snap button with auto-scan off, a
 * serialized products list, and photo capture with the torch. The statically imported helpers
 * supply the fake decodes, the local HTTP server and the camera frame.
 */
package com.drarivio.briefcase;

import static com.drarivio.briefcase.ScanDevice.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.CustomBarcodeScannerActivity;
import com.drarivio.android.ui.utils.ScanToListProduct;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.PreviewCallback;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    /**
     * JUnit makes a new test instance for each test method, so every test starts from a bare
     * intent. Extras put on it stay for the rest of that test, and new Intent(intent) is used
     * where a variant must leave it unchanged.
     */
    private final Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomBarcodeScannerActivity.class);

    @Before
    public void setUp() {
        speaker();
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its views and tab
     * bar are ready to read when this returns.
     */
    private Activity open(Intent intent) {
        return Robolectric.buildActivity(CustomBarcodeScannerActivity.class, intent).setup().get();
    }

    /**
     * Three tabs with the first selected give "*Scan Photo Text" once the trailing space is
     * trimmed.
     */
    private static String tabs(Activity scanner) {
        TabLayout tabs = scanner.findViewById(R.id.tabLayout);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names.append(tabs.getTabAt(i).isSelected() ? "*" : "").append(tabs.getTabAt(i).getText()).append(' ');
        }
        // A hidden tab bar yields "", the same as having no tabs at all.
        return tabs.getVisibility() == View.VISIBLE ? names.toString().trim() : "";
    }

    /**
     * Asserts that the screen finished with RESULT_OK before reading the extra, so a test that
     * expects an answer fails here if the screen stayed open.
     */
    private static String result(Activity scanner, String extra) {
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        return shadowOf(scanner).getResultIntent().getStringExtra(extra);
    }

    @Test
    public void textEntryReturnsTheTypedTextAndItsTabIsRemembered() {
        // Allowing photo and text entry adds Photo and Text tabs beside Scan; Scan is selected
        // first.
        intent.putExtra(CustomBarcodeScannerActivity.EXTRA_ALLOW_PHOTO_ENTRY, true)
                .putExtra(CustomBarcodeScannerActivity.EXTRA_ALLOW_TEXT_ENTRY, true);
        Activity scanner = open(intent);
        assertEquals("*Scan Photo Text", tabs(scanner));

        ((TabLayout) scanner.findViewById(R.id.tabLayout)).getTabAt(2).select();
        // Selecting index 2, the Text tab, shows the text-entry view.
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.text_view).getVisibility());
        EditText text = scanner.findViewById(R.id.text);
        // Input of only spaces is refused, so the screen stays open.
        text.setText("  ");
        scanner.findViewById(R.id.submit).performClick();
        assertFalse(scanner.isFinishing());
        // Surrounding spaces are trimmed: " ABC-1 " comes back as "ABC-1".
        text.setText(" ABC-1 ");
        scanner.findViewById(R.id.submit).performClick();
        assertEquals("ABC-1", result(scanner, Intents.Scan.RESULT));

        // A fresh screen from the same intent opens on Text, so the last used tab is kept between
        // launches.
        assertEquals("Scan Photo *Text", tabs(open(intent)));
        // scanning alone needs no tabs
        assertEquals("", tabs(open(new Intent(intent).putExtra(CustomBarcodeScannerActivity.EXTRA_ALLOW_PHOTO_ENTRY, false)
                .putExtra(CustomBarcodeScannerActivity.EXTRA_ALLOW_TEXT_ENTRY, false))));
    }

    @Test
    public void autoScanReturnsADecodedCodeAtOnceWithABeepAndPostsTheScreenshot() throws Exception {
        // Synchronized because the server handler appends from its own thread while the test
        // thread polls the size.
        List<String> posts = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = server(Collections.emptyMap(), posts);
        // Sends the screenshot upload to the local server's /scans path, so the test can read what
        // was posted.
        backend("scannedImageUrl", url(server, "/scans"));
        Activity scanner = open(intent);

        // No extra disables auto-scan here, so a single decode finishes the screen at once.
        decode(scanner, "0123456789", new ResultPoint(5, 15), new ResultPoint(35, 15));
        assertEquals("0123456789", result(scanner, Intents.Scan.RESULT));
        assertEquals("QR_CODE", shadowOf(scanner).getResultIntent().getStringExtra(Intents.Scan.RESULT_FORMAT));
        assertEquals(1, beeps);

        // The upload runs after the screen has already finished, so the test waits for it instead
        // of reading the list right away.
        await(() -> posts.size() == 1);
        JsonObject post = JsonParser.parseString(posts.get(0)).getAsJsonObject();
        assertEquals("0123456789", post.get("scannedText").getAsString());
        // The flag is sent as the string "true", not a JSON boolean.
        assertEquals("true", post.get("autoScanEnabled").getAsString());
        // The screenshot is sent as a non-empty string field in the same JSON body.
        assertFalse(post.get("scannedImageData").getAsString().isEmpty());
        server.stop(0);
    }

    @Test
    public void withAutoScanOffTheSnapButtonSendsTheLastCentredCode() throws Exception {
        // With auto-scan disabled the auto-scan button is hidden and the camera (snap) button is
        // shown instead.
        Activity scanner = open(intent.putExtra(CustomBarcodeScannerActivity.EXTRA_AUTO_SCAN_DISABLED, true));
        assertEquals(View.GONE, scanner.findViewById(R.id.auto_scan_button).getVisibility());
        View snap = scanner.findViewById(R.id.camera_button);
        assertEquals(View.VISIBLE, snap.getVisibility());
        BarcodeView view = ((DecoratedBarcodeView) scanner.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
        set(view, CameraPreview.class, "framingRect", new Rect(0, 0, 200, 100));
        set(view, CameraPreview.class, "previewFramingRect", new Rect(0, 0, 100, 50));

        // 15 of 50 away from the middle: not centred
        decode(scanner, "OFF", new ResultPoint(10, 40), new ResultPoint(90, 40));
        // A snap after only an off-centre decode sends nothing, so the screen stays open.
        snap.performClick();
        assertFalse(scanner.isFinishing());

        // At y 26 both points are one unit from the preview's middle of 25, so this decode counts
        // as centred.
        decode(scanner, "MID", new ResultPoint(10, 26), new ResultPoint(90, 26));
        snap.performClick();
        // The snap returns the last centred code, MID, and not the earlier OFF.
        assertEquals("MID", result(scanner, Intents.Scan.RESULT));
    }

    /**
     * Writes the list with Java serialization to a temporary file that is deleted when the JVM
     * exits; the screen is given only the file's path.
     */
    private File productsFile(Serializable list) throws Exception {
        File file = File.createTempFile("products", ".ser");
        file.deleteOnExit();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(list);
        }
        return file;
    }

    @Test
    public void productsListsCategoriesThenTheirFilteredProducts() throws Exception {
        // Three products in two categories: Fittings holds two and Valves holds one.
        File file = productsFile(new ArrayList<>(Arrays.asList(new ScanToListProduct("Copper elbow", "Fittings", "CE-1"),
                new ScanToListProduct("Copper tee", "Fittings", "CT-1"), new ScanToListProduct("Brass valve", "Valves", "BV-1"))));
        // A products file adds a Products tab, selected first, ahead of Scan.
        Activity scanner = open(intent.putExtra(CustomBarcodeScannerActivity.EXTRA_PRODUCTS_FILE, file.getPath()));
        assertEquals("*Products Scan", tabs(scanner));
        ListView list = scanner.findViewById(R.id.select_list);
        // The top level lists the two distinct categories, not the three products.
        assertEquals(2, list.getAdapter().getCount());

        // Tapping row 0, Fittings, lists its two products and shows the back button.
        shadowOf(list).performItemClick(0);
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.back_button).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        ((EditText) scanner.findViewById(R.id.product_filter)).setText("TEE");
        // The filter matches regardless of case: "TEE" keeps only "Copper tee".
        assertEquals(1, list.getAdapter().getCount());

        // Back from a category returns to the category list instead of finishing the screen.
        scanner.onBackPressed();
        assertFalse(scanner.isFinishing());
        assertEquals("Fittings", list.getAdapter().getItem(0));
        // Row 1 is Valves, and its only product sits at row 0.
        shadowOf(list).performItemClick(1);
        shadowOf(list).performItemClick(0);
        // The result is the product's name, not its code "BV-1".
        assertEquals("Brass valve", result(scanner, Intents.Scan.RESULT));

        // A file holding a Date instead of products makes opening the screen throw.
        File other = productsFile(new ArrayList<>(Collections.singletonList(new java.util.Date())));
        assertThrows(RuntimeException.class, () -> open(new Intent(intent).putExtra(CustomBarcodeScannerActivity.EXTRA_PRODUCTS_FILE, other.getPath())));
    }

    @Test
    public void photoSavesTheFramedPictureAndTheTorchToggles() throws Exception {
        // Photo entry alone needs no tab bar, so tabs() reads "".
        Activity scanner = open(intent.putExtra(CustomBarcodeScannerActivity.EXTRA_ALLOW_PHOTO_ENTRY, true)
                .putExtra(CustomBarcodeScannerActivity.EXTRA_ALLOW_SCAN_ENTRY, false));
        assertEquals("", tabs(scanner));
        // Records every argument passed to setTorch, in order.
        List<Boolean> torch = new ArrayList<>();
        BarcodeView view = ((DecoratedBarcodeView) scanner.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
        set(view, CameraPreview.class, "framingRect", new Rect(0, 0, W / 2, H / 2));
        set(view, CameraPreview.class, "cameraInstance", new CameraInstance(scanner) {
            @Override
            public void requestPreview(PreviewCallback callback) {
                // Answers each preview request at once with the test frame, so the capture
                // completes without a real camera.
                callback.onPreview(frame());
            }

            @Override
            public void setTorch(boolean on) {
                torch.add(on);
            }
        });

        scanner.findViewById(R.id.torch_button).performClick();
        scanner.findViewById(R.id.torch_button).performClick();
        // Two taps turn the torch on and then off.
        assertEquals(Arrays.asList(true, false), torch);

        scanner.findViewById(R.id.camera_button).performClick();
        // The result carries a file name relative to the app's files folder; the saved picture
        // must be non-empty.
        String name = result(scanner, CustomBarcodeScannerActivity.RETURN_EXTRA_PHOTO_FILE_NAME);
        assertTrue(new File(scanner.getFilesDir(), name).length() > 0);
    }
}
