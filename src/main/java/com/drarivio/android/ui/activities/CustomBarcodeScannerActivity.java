/*
 * Runs a barcode capture screen that builds its entry modes (camera scan, photo, typed text,
 * product list) as tabs from intent extras, and remembers the last chosen mode and the auto-scan
 * toggle in the activity's own preferences. Camera decoding feeds MyBarcodeCallback, which either
 * returns a result at once or keeps the latest one for a manual tap while ScanIndicator draws a
 * short-lived line over it. Scanned, typed and picked values all leave through
 * CustomCaptureManager.returnResultPublic, which sets RESULT_OK and finishes. Photo mode instead
 * writes a JPEG to private storage and returns its file name. Camera scans also post a screenshot
 * to a configured endpoint.
 */
package com.drarivio.android.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.SourceData;
import com.journeyapps.barcodescanner.ViewfinderView;
import com.journeyapps.barcodescanner.camera.PreviewCallback;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.utils.ScanToListProduct;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.CustomHttpRequest;
import com.drarivio.sdk.services.Drarivio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Barcode scanner screen offering scan, photo, text and product selection entry modes.
 */
public class CustomBarcodeScannerActivity extends DrarivioBaseActivity implements DecoratedBarcodeView.TorchListener  {
    /**
     * Preference keys in getPreferences storage: the last entry mode (one of the ENTRY_MODE_*
     * codes) and the checked state of the auto-scan toggle.
     */
    private static final String KEY_ENTRY_MODE = "KEY_ENTRY_MODE";
    private static final String KEY_AUTO_SCAN = "KEY_AUTO_SCAN";


    private DecoratedBarcodeView barcodeScannerView;
    /**
     * Lifecycle, permission and state-saving calls are all forwarded to this manager, which owns
     * the camera session of barcodeScannerView.
     */
    private CustomCaptureManager capture;

    /**
     * Changed only by the onTorchOn/onTorchOff callbacks, so onFlashlightClick toggles according
     * to the state the scanner view last reported.
     */
    private boolean torchOn = false;
    /**
     * When true, every decoded barcode is returned immediately; it can only be true while
     * allowAutoScanning is also true.
     */
    private boolean isAutoScanning = true;
    private boolean allowAutoScanning = true;
    /**
     * True while the Photo tab is active; decode callbacks are then ignored and the snap button
     * takes a picture instead of sending the last result.
     */
    private boolean pictureMode = false;

    private ScanIndicator scanIndicator;
    TabLayout.Tab scanTab;
    TabLayout.Tab captureTab;
    TabLayout.Tab selectTab;
    TabLayout.Tab textTab;
    private BeepManager beepManager;
    private EditText editText;

    /**
     * When true, a back press returns to the category list instead of closing the screen; it is
     * true only while a single category's products are shown.
     */
    private boolean mConsumeBack = false;
    /**
     * The watcher currently attached to the product filter field, kept so showProducts can detach
     * it before adding a new one; otherwise watchers would pile up, each refilling an older
     * adapter.
     */
    private TextWatcher mProductFilter;

    /**
     * Both stay null unless EXTRA_PRODUCTS_FILE is given; categories hold each distinct non-blank
     * category once, in first-seen order.
     */
    private ArrayList<ScanToListProduct> mProducts;
    private ArrayList<String> mProductCategories;

    /**
     * One instance serves both continuous decoding and the snap button, so the stored last result
     * is shared between them.
     */
    private final MyBarcodeCallback callback = new MyBarcodeCallback();


    /**
     * EXTRA_SCAN_HEIGHT_PERCENT is an int giving the framing height as a percent of its width
     * (default 100, square). Entry extras default to scan allowed and photo and text not allowed.
     * The products extra is a file path to a serialized ArrayList of ScanToListProduct.
     */
    public static final String EXTRA_SCAN_HEIGHT_PERCENT = "EXTRA_SCAN_HEIGHT_PERCENT";
    public static final String EXTRA_AUTO_SCAN_DISABLED = "EXTRA_AUTO_SCAN_DISABLED";
    public static final String EXTRA_ALLOW_PHOTO_ENTRY = "EXTRA_ALLOW_PHOTO_ENTRY";
    public static final String EXTRA_ALLOW_TEXT_ENTRY = "EXTRA_ALLOW_TEXT_ENTRY";
    public static final String EXTRA_ALLOW_SCAN_ENTRY = "EXTRA_ALLOW_SCAN_ENTRY";
    public static final String EXTRA_PRODUCTS_FILE = "EXTRA_PRODUCTS_FILE";
    /**
     * if a photo was requested, the scanner will return an intent with the name of an internal file containing the image
     */
    public static final String RETURN_EXTRA_PHOTO_FILE_NAME = "RETURN_EXTRA_PHOTO_FILE_NAME";

    /**
     * Codes stored under KEY_ENTRY_MODE to reopen on the last used tab.
     */
    private static final int ENTRY_MODE_SCAN = 1;
    private static final int ENTRY_MODE_PHOTO = 2;
    private static final int ENTRY_MODE_TEXT = 3;
    private static final int ENTRY_MODE_SELECT = 4;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        setPageName("Scan");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_barcode_scanner);

        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
        barcodeScannerView.setTorchListener(this);

        capture = new CustomCaptureManager(this, barcodeScannerView);
        Intent intent = getIntent();
        // Added to the launching intent before initializeFromIntent reads it, so the setting
        // applies to this capture session.
        intent.putExtra("BARCODE_IMAGE_ENABLED", true);
        capture.initializeFromIntent(intent, savedInstanceState);

        // Decoding keeps calling the callback for every frame it decodes until the view is paused,
        // which sendResult does before returning.
        barcodeScannerView.decodeContinuous(callback);

        scanIndicator = findViewById(R.id.zxing_scan_indicator);

        // The view width is known only after layout, so the framing size is recomputed on each
        // layout pass.
        barcodeScannerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Intent intent = getIntent();
                // Read into a float so the division below keeps its fraction. With a 1000 px wide
                // view and 30 percent, w = 950 and h = 285; with the default 100, the frame is 950
                // by 950.
                float scanHeightPercent = intent.getIntExtra(EXTRA_SCAN_HEIGHT_PERCENT, 100);
                float scale = scanHeightPercent / 100;

                int w = (int)(barcodeScannerView.getWidth() * .95f);
                int h = (int)(w * scale);
                barcodeScannerView.getBarcodeView().setFramingRectSize(new Size(w, h));

            }
        });


        TabLayout tabLayout = findViewById(R.id.tabLayout);
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        allowAutoScanning = !getIntent().getBooleanExtra(EXTRA_AUTO_SCAN_DISABLED, false);
        isAutoScanning = allowAutoScanning;

        // setup available modes based on intent data
        TabLayout.Tab defaultTab = null;
        if (getIntent().getBooleanExtra(EXTRA_ALLOW_SCAN_ENTRY, true)) {
            scanTab = tabLayout.newTab().setText("Scan");
            tabLayout.addTab(scanTab);
            defaultTab = scanTab;
        }
        if (getIntent().getBooleanExtra(EXTRA_ALLOW_PHOTO_ENTRY, false)) {
            captureTab = tabLayout.newTab().setText("Photo");
            tabLayout.addTab(captureTab);
            // if it was previously selected, select again
            if (prefs.getInt(KEY_ENTRY_MODE, ENTRY_MODE_SCAN) == ENTRY_MODE_PHOTO || defaultTab == null) {
                defaultTab = captureTab;
            }
        }
        if (getIntent().getBooleanExtra(EXTRA_ALLOW_TEXT_ENTRY, false)) {
            textTab = tabLayout.newTab().setText("Text");
            tabLayout.addTab(textTab);
            // if it was previously selected, select again
            if (prefs.getInt(KEY_ENTRY_MODE, ENTRY_MODE_SCAN) == ENTRY_MODE_TEXT || defaultTab == null) {
                defaultTab = textTab;
            }
        }

        if (getIntent().hasExtra(EXTRA_PRODUCTS_FILE)) {
            // set default mode to select, if no saved preference
            if (prefs.getInt(KEY_ENTRY_MODE, 9000) == 9000) {
                prefs.edit().putInt(KEY_ENTRY_MODE, ENTRY_MODE_SELECT).apply();
            }

            selectTab = tabLayout.newTab().setText("Products");
            findViewById(R.id.back_button).setOnClickListener(view -> showCategories());
            String filePath = getIntent().getStringExtra(EXTRA_PRODUCTS_FILE);
            // The whole list is read before categories are built; any failure, including a
            // rejected class from openProductsStream, is rethrown and ends activity creation
            // instead of showing an empty list.
            try {
                File file = new File(filePath);
                FileInputStream f = new FileInputStream(file);
                ObjectInputStream in = openProductsStream(f);
                mProducts = (ArrayList<ScanToListProduct>)in.readObject();
                in.close();
                f.close();
            } catch (Exception e) {
                Log.e("CustomBarcodeScanner", "Problem reading products file", e);
                throw new RuntimeException(e);
            }

            // Matching is exact and case-sensitive on the stored value. Categories "Fruit",
            // "fruit" and " " yield two entries, and the blank one is skipped.
            mProductCategories = new ArrayList<>();
            for (ScanToListProduct prod : mProducts) {
                if (prod.category != null && !prod.category.trim().isEmpty()) {
                    if (!mProductCategories.contains(prod.category)) {
                        mProductCategories.add(prod.category);
                    }
                }
            }

            // With no usable categories, every product is listed flat and no back button appears.
            if (mProductCategories.isEmpty()) {
                showProducts(null);
            } else {
                showCategories();
            }

            // add tab as pos 0
            tabLayout.addTab(selectTab, 0);

            if (prefs.getInt(KEY_ENTRY_MODE, ENTRY_MODE_SCAN) == ENTRY_MODE_SELECT || defaultTab == null) {
                defaultTab = selectTab;
            }
        }


        // automatically scan barcode/qr-code
        ToggleButton auto_scan_button = findViewById(R.id.auto_scan_button);
        // take a picture
        ImageView snap_button = findViewById(R.id.camera_button);

        LinearLayout textView = findViewById(R.id.text_view);
        LinearLayout selectView = findViewById(R.id.select_view);

        // handle the tab layout switching between the entry modes
        TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // do nothing
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // do nothing
            }
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Reset on every switch so a back press on other tabs closes the screen; the
                // Products branch restores it if a category was open.
                mConsumeBack = false;
                if (tab==scanTab) {
                    textView.setVisibility(View.GONE);
                    selectView.setVisibility(View.GONE);
                    // the callback handles detecting auto-scan mode versus manual (picture mode)
                    auto_scan_button.setVisibility(allowAutoScanning ? View.VISIBLE : View.GONE);
                    snap_button.setVisibility(isAutoScanning ? View.GONE : View.VISIBLE);
                    pictureMode = false;
                    scanIndicator.setPictureMode(pictureMode);
                    enableLaser(true);
                    findViewById(R.id.zxing_status_view).setVisibility(View.VISIBLE);
                    capture.onResume();
                    // setDefaultMode only stores the mode when the tab bar is visible.
                    setDefaultMode(ENTRY_MODE_SCAN, prefs, tabLayout);
                } else if (tab==captureTab) {
                    textView.setVisibility(View.GONE);
                    selectView.setVisibility(View.GONE);
                    auto_scan_button.setVisibility(View.GONE);
                    snap_button.setVisibility(View.VISIBLE);
                    pictureMode = true;
                    scanIndicator.setPictureMode(pictureMode);
                    enableLaser(false);
                    findViewById(R.id.zxing_status_view).setVisibility(View.GONE);
                    capture.onResume();
                    setDefaultMode(ENTRY_MODE_PHOTO, prefs, tabLayout);
                } else if (tab==textTab) {
                    textView.setVisibility(View.VISIBLE);
                    selectView.setVisibility(View.GONE);
                    capture.onPause();
                    setDefaultMode(ENTRY_MODE_TEXT, prefs, tabLayout);
                } else if (tab==selectTab) {
                    // A visible back button means a category's products were showing when the user
                    // left this tab, so back handling resumes.
                    if (findViewById(R.id.back_button).getVisibility() == View.VISIBLE) {
                        mConsumeBack = true;
                    }
                    textView.setVisibility(View.GONE);
                    selectView.setVisibility(View.VISIBLE);
                    capture.onPause();
                    setDefaultMode(ENTRY_MODE_SELECT, prefs, tabLayout);
                }
            }
        };
        tabLayout.addOnTabSelectedListener(tabListener);
        // With a single tab, that tab is selected as it is added, before this listener exists, so
        // select() alone would not reach onTabSelected. The branch is therefore called directly.
        // With no tabs at all, defaultTab is null and no branch matches.
        if (tabLayout.getTabCount() <= 1) {
            // hide tabs
            tabLayout.setVisibility(View.GONE);
            tabListener.onTabSelected(defaultTab);
        }
        if (defaultTab != null) defaultTab.select();


        // handle direct text entry
        editText = findViewById(R.id.text);
        Button submitButton = findViewById(R.id.submit);
        // Typed text is trimmed and ignored when empty; otherwise it is wrapped as a QR_CODE
        // result with no points or image and returned without beep, screenshot or animation.
        submitButton.setOnClickListener((View v) -> {
            String text = editText.getText().toString().trim();
            if (text.isEmpty()) {
                return;
            }
            BarcodeResult result = new BarcodeResult(
                    new Result(text, text.getBytes(),new ResultPoint[0], BarcodeFormat.QR_CODE), null
            );
            capture.returnResultPublic(result, false);
        });
        // The keyboard Done action reuses the submit path; other actions fall through to default
        // handling.
        editText.setOnEditorActionListener((TextView tv, int actionId, KeyEvent event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitButton.performClick();
                return true;
            }
            return false;
        });

        // The checked state is saved even when auto-scan is disallowed by the intent, but
        // isAutoScanning stays false in that case.
        auto_scan_button.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            snap_button.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            isAutoScanning = isChecked && allowAutoScanning;
            // persisted in this activity's preferences only
            prefs.edit().putBoolean(KEY_AUTO_SCAN, isChecked).apply();
        });


        // Saved toggle state defaults to on. setChecked fires the listener above when the state
        // changes, which rewrites the preference and the snap button visibility.
        boolean autoScanDefault = prefs.getBoolean(KEY_AUTO_SCAN, true) && allowAutoScanning;
        isAutoScanning = autoScanDefault;
        auto_scan_button.setChecked(autoScanDefault);

        // disable auto-scan control if mode disabled
        if (auto_scan_button.getVisibility() == View.VISIBLE  && ! allowAutoScanning) {
            auto_scan_button.setVisibility(View.GONE);
        }
        // check to make sure this is the scan tab
        if (scanTab != null && scanTab.isSelected()) {
            snap_button.setVisibility(isAutoScanning ? View.GONE : View.VISIBLE);
        } else {
            snap_button.setVisibility(View.VISIBLE);
        }
        // In Photo mode a tap saves a picture; in scan mode it returns the stored result if it is
        // at most one second old.
        snap_button.setOnClickListener((View v) -> {
            if (pictureMode) {
                takePicture();
            } else {
                callback.sendLastResult();
            }
        });

        beepManager = new BeepManager(this);
    }


    /**
     * posts a screenshot with the scanned image and the scanned text to the configured scannedImageUrl
     */
    private void sendScreenShot(BarcodeResult result) {
        // A malformed endpoint ends the method silently.
        String endpoint = Drarivio.getSettings().getString("scannedImageUrl", null);
        URL scannedImageUrl;
        try {
            scannedImageUrl = new URL(endpoint);
        } catch (MalformedURLException ex) {
            return;
        }


        // Nothing is posted for a missing endpoint or an empty result.
        if (endpoint==null || result ==null || result.getResult()==null || result.getText()==null) return;

        // The drawing cache snapshot is scaled to half in each dimension; a 1080 by 2340 screen
        // gives a 540 by 1170 image. The cache is disabled again right after copying.
        View rootView = getWindow().getDecorView().getRootView();
        rootView.setDrawingCacheEnabled(true);

        Matrix matrix = new Matrix();
        matrix.postScale(0.5f, 0.5f);

        Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache(),0,0,rootView.getDrawingCache().getWidth(), rootView.getDrawingCache().getHeight(), matrix, true);
        Bitmap scanBitmap = result.getBitmap();
        rootView.setDrawingCacheEnabled(false);

        Paint paint = new Paint();
        // DST_OVER draws the scanned frame behind the screenshot's pixels, so it shows only where
        // the screenshot is transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

        Canvas canvas = new Canvas(bitmap);
        // Centres the scan image vertically. With a 1170 px screenshot and a 400 px scan image,
        // top = 385; a taller scan image gives a negative top.
        int top = (bitmap.getHeight() - scanBitmap.getHeight()) / 2;
        canvas.drawBitmap(scanBitmap, 0, top, paint);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, baos);
        byte[] imageBytes = baos.toByteArray();


        // The JSON body carries the user name, the decoded text, the Base64 PNG and the auto-scan
        // state as strings.
        Map<String, String> json = new HashMap<>();
        json.put("username", Drarivio.getUsername());
        json.put("scannedText", result.getText());
        json.put("scannedImageData", Base64.encodeToString(imageBytes, Base64.DEFAULT));
        json.put("autoScanEnabled", isAutoScanning ? "true" : "false");

        // Both callbacks are empty, so the outcome of the post is never checked and never delays
        // returning the result.
        CustomHttpRequest.post(
                scannedImageUrl,
                Drarivio.getGson().toJson(json),
                new Callback<String>() {
                    @Override
                    public void onSuccess(String value) {
                    }

                    @Override
                    public void onFailure(Throwable error) {
                    }
                }
        );
    }

    /**
     * opens a stream that only resolves the classes making up a product list
     */
    private static ObjectInputStream openProductsStream(InputStream input) throws IOException {
        // Resolves only ArrayList itself, class names starting with the ScanToListProduct name
        // (including its nested classes), and java.lang types. Any other class in the stream, such
        // as a java.util.HashMap field, makes reading fail with InvalidClassException.
        return new ObjectInputStream(input) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (name.equals(ArrayList.class.getName())
                        || name.startsWith(ScanToListProduct.class.getName())
                        || name.startsWith("java.lang.")) {
                    return super.resolveClass(desc);
                }
                throw new InvalidClassException(name, "Unexpected class in products file");
            }
        };
    }

    /**
     * When tabs are hidden because only one mode is offered, the saved choice from earlier
     * multi-mode launches is left untouched.
     */
    private static void setDefaultMode(int scanMode, SharedPreferences prefs, TabLayout tabLayout) {
        // only change if the tabs are visible
        if (tabLayout.getVisibility() == View.VISIBLE) {
            prefs.edit().putInt(KEY_ENTRY_MODE, scanMode).apply();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera only runs while the activity is resumed; these forwards let the capture
        // manager open and release it.
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // Inside a category, back returns to the category list instead of leaving the screen.
        if(mConsumeBack){
            showCategories();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The capture manager needs the permission result to start the camera once camera access
        // is granted.
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onFlashlightClick(View view) {
        if (torchOn) {
            barcodeScannerView.setTorchOff();
        } else {
            barcodeScannerView.setTorchOn();
        }
    }

    @Override
    public void onTorchOn() {
        torchOn = true;
    }

    @Override
    public void onTorchOff() {
        torchOn = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the key first; keys it does not handle go to default handling.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    private void takePicture() {
        // Asks for a single preview frame and crops it to the framing rectangle set by the layout
        // listener.
        barcodeScannerView.getBarcodeView().getCameraInstance().requestPreview(new PreviewCallback() {
            @Override
            public void onPreview(SourceData sourceData) {
                Rect cropRect = barcodeScannerView
                        .getBarcodeView()
                        .getFramingRect();
                sourceData.setCropRect(cropRect);
                Bitmap barcodeBitmap = sourceData.getBitmap();

                try {
                    // Names use the current time in milliseconds; 100 is the highest JPEG quality.
                    // The file goes to app-private storage and only its name is returned to the
                    // caller.
                    String fileName = String.format("BarcodePicture_%d.jpg", System.currentTimeMillis());
                    FileOutputStream fileOutputStream = openFileOutput(fileName, MODE_PRIVATE);

                    barcodeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                    fileOutputStream.close();

                    Intent intent = new Intent();
                    intent.putExtra(RETURN_EXTRA_PHOTO_FILE_NAME, fileName);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } catch (Exception e) {
                    Log.e("CustomBarcodeScanner", e.getMessage(), e);
                }
            }

            @Override
            public void onPreviewError(Exception e) {
                Log.e("CustomBarcodeScanner", e.getMessage(), e);
            }
        });
    }


    /**
     * Shows the category list and hides the back button and the filter field; tapping a category
     * lists only its products.
     */
    private void showCategories() {
        mConsumeBack = false;
        findViewById(R.id.back_button).setVisibility(View.GONE);
        ListView lst = findViewById(R.id.select_list);

        ArrayAdapter<String> adapt =  new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1,
                mProductCategories
        );

        lst.setAdapter(adapt);
        lst.setOnItemClickListener(
                (AdapterView<?> parent, View view, int pos, long id) -> {
                    String selected = parent.getItemAtPosition(pos).toString();
                    showProducts(selected);
                }
        );
        findViewById(R.id.product_filter_area).setVisibility(View.GONE);
    }

    /**
     * A null category lists all products with no back button. Any other value shows only products
     * whose category equals it exactly, and back returns to the categories.
     */
    private void showProducts(String filterCategory) {
        mConsumeBack = filterCategory != null;
        findViewById(R.id.back_button).setVisibility(filterCategory == null ? View.GONE : View.VISIBLE);
        ArrayList<String> productNames = new ArrayList<>();
        for (ScanToListProduct prod : mProducts) {
            if (filterCategory==null || filterCategory.equals(prod.category)) {
                productNames.add(prod.name);
            }
        }

        ListView lst = findViewById(R.id.select_list);

        // Built empty and then filled, so the adapter keeps its own list; clearing it while
        // filtering leaves productNames intact for later refills.
        final ArrayAdapter<String> adapt =  new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1);
        adapt.addAll(productNames);

        lst.setAdapter(adapt);
        // The picked product's name is returned as a QR_CODE result without animation, like typed
        // text.
        lst.setOnItemClickListener(
                (AdapterView<?> parent, View view, int pos, long id) -> {
                    String selected = parent.getItemAtPosition(pos).toString();
                    BarcodeResult result = new BarcodeResult(new Result(selected, selected.getBytes(),
                            new ResultPoint[0], BarcodeFormat.QR_CODE), null);
                    capture.returnResultPublic(result, false);
                }
        );

        findViewById(R.id.product_filter_area).setVisibility(View.VISIBLE);
        EditText search = findViewById(R.id.product_filter);
        // Clearing the text first still notifies the old watcher, which refills its own adapter;
        // it is then removed before the new watcher is attached.
        search.setText("");
        search.removeTextChangedListener(mProductFilter);
        search.addTextChangedListener(mProductFilter = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapt.clear();
                // Filtering is a trimmed, case-insensitive substring match over names in this
                // list; "App" matches "Green apple", and an empty filter shows all names again.
                String filter = s.toString().trim().toLowerCase();
                if (filter.isEmpty()) {
                    adapt.addAll(productNames);
                } else {
                    for (String item : productNames) {
                        if (item.toLowerCase().contains(filter)) {
                            adapt.add(item);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // ignore
            }
        });
    }

    /**
     * shows or hides the viewfinder laser by replacing its alpha steps via reflection
     */
    private void enableLaser(boolean enable) {
        // laserAlpha is an eight-step fade up and down; all zeros draws the laser fully
        // transparent. If the field cannot be found or set, the error is logged and the laser
        // stays as it was.
        int[] laserAlpha = {0, 64, 128, 192, 255, 192, 128, 64};
        int[] hiddenAlpha = {0, 0, 0, 0, 0, 0, 0, 0};
        ViewfinderView viewFinder = barcodeScannerView.getViewFinder();
        try {
            Field scannerAlpha = viewFinder.getClass().getDeclaredField("SCANNER_ALPHA");
            scannerAlpha.setAccessible(true);
            if (enable) {
                scannerAlpha.set(viewFinder, laserAlpha);
            } else {
                scannerAlpha.set(viewFinder, hiddenAlpha);
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.e("CustomBarcodeScanner", "Failure changing laser", e);
        }
    }


    /**
     * Holds the result kept for a manual tap along with the time it was stored.
     */
    private class MyBarcodeCallback implements BarcodeCallback {
        long lastResultTime = 0;
        BarcodeResult lastResult = null;
        /**
         * The setting is a percent (default 10) turned into a fraction (0.1) by the initializer
         * below, which runs after this field is assigned.
         */
        float percentAcceptable = Drarivio.getSettings().getFloat("scanPercentage", 10);
        { percentAcceptable /= 100; }

        /**
         * Sends only a fresh result. Stored at time t, a tap at t+800 ms sends it; a tap at t+1200
         * ms does nothing.
         */
        void sendLastResult() {
            if (lastResult == null) return;
            long diff = System.currentTimeMillis() - lastResultTime;
            if (diff <= 1000) {
                sendResult(lastResult);
            }
        }

        void sendResult(BarcodeResult result) {
            // Pausing first stops further decode callbacks from returning a second result while
            // the screen closes.
            barcodeScannerView.pause();
            beepManager.playBeepSoundAndVibrate();
            sendScreenShot(result);
            // animate true goes through the capture manager's normal returnResult path.
            capture.returnResultPublic(result, true);
        }

        @Override
        public void barcodeResult(BarcodeResult result) {
            if (pictureMode) {
                return;
            }
            // In auto mode every decoded result is returned at once, with no centre check.
            if (isAutoScanning) {
                sendResult(result);
                return;
            }

            scanIndicator.invalidate();

            // Results without exactly two points, such as 2D codes, are stored for a manual tap
            // with no centre check and no line drawn.
            if (result.getResultPoints().length != 2) {
                // no line to draw; keep the result for manual capture
                lastResult = result;
                lastResultTime = System.currentTimeMillis();
                return;
            }

            if ( barcodeScannerView.getBarcodeView().getPreviewFramingRect() == null) {
                // preview not available yet
                return;
            }

            float firstPointY = result.getResultPoints()[0].getY();
            float height = barcodeScannerView
                    .getBarcodeView()
                    .getPreviewFramingRect()
                    .height();
            // Distance of the first point from the preview frame's vertical centre, as a fraction
            // of its height. With height 400: y = 230 gives 0.075, accepted at 0.1; y = 260 gives
            // 0.15, rejected and not stored.
            float percentFromCenter = Math.abs(firstPointY - height / 2)/height;

            if (percentFromCenter > percentAcceptable) {
                return;
            }

            // These scales map preview-frame coordinates onto the on-screen framing rectangle; 950
            // px on screen over 475 px of preview gives xScale 2.
            float xScale = (float)barcodeScannerView
                    .getBarcodeView()
                    .getFramingRect()
                    .width() /
                    (float) barcodeScannerView
                            .getBarcodeView()
                            .getPreviewFramingRect()
                            .width();
            float yScale = (float)barcodeScannerView
                    .getBarcodeView()
                    .getFramingRect()
                    .height() /
                    (float) barcodeScannerView
                            .getBarcodeView()
                            .getPreviewFramingRect()
                            .height();
            scanIndicator.setScanResults(
                    result.getResultPoints()[0],
                    result.getResultPoints()[1]
            );
            scanIndicator.setOffset(barcodeScannerView
                    .getBarcodeView()
                    .getFramingRect());

            scanIndicator.setScale(xScale, yScale);
            lastResult = result;
            lastResultTime = System.currentTimeMillis();
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    }

    /**
     * Exposes the protected result methods so typed text and product picks can finish the activity
     * too.
     */
    private static class CustomCaptureManager extends CaptureManager {
        private final Activity activity;

        CustomCaptureManager(Activity activity, DecoratedBarcodeView barcodeView) {
            super(activity, barcodeView);
            this.activity = activity;
        }

        void returnResultPublic(BarcodeResult result, boolean animate) {
            if (animate) {
                returnResult(result);
            } else {
                // The null second argument passes no image path; the intent is built from the
                // result alone, then the activity closes.
                Intent intent = resultIntent(result, null);
                activity.setResult(Activity.RESULT_OK, intent);
                closeAndFinish();
            }
        }
    }

    /**
     * draws a line between the result points of the last detected barcode
     */
    public static class ScanIndicator extends View {
        /**
         * Line style for the scan line: blue, anti-aliased, 7 px stroke.
         */
        private final Paint paint;
        private int offsetX;
        private int offsetY;
        private float xScale;
        private float yScale;

        private ResultPoint pointStart=null;
        private ResultPoint pointEnd=null;
        private long timeSet = 0;
        private boolean pictureMode = false;

        private Handler mRepeatHandler;
        private Runnable mRepeatRunnable;

        public ScanIndicator(Context context, AttributeSet attrs) {
            super(context, attrs);

            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(getResources().getColor(R.color.blue));
            paint.setStrokeWidth(7);

        }

        /**
         * Redraw period in milliseconds, so an expired line disappears even when no new result
         * arrives.
         */
        private static final int UPDATE_INTERVAL = 100;
        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // The repeater posts itself again after each run while attached; onDetachedFromWindow
            // removes it so it stops once the view leaves the window.
            mRepeatHandler = new Handler();
            mRepeatRunnable = () -> {
                invalidate();
                mRepeatHandler.postDelayed(mRepeatRunnable, UPDATE_INTERVAL);
            };
            //---Start the Repeater---
            mRepeatHandler.postDelayed(mRepeatRunnable, UPDATE_INTERVAL);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            mRepeatHandler.removeCallbacks(mRepeatRunnable);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (pictureMode) {
                return;
            }
            if (pointStart != null) {
                // remove after .5 seconds
                if (System.currentTimeMillis() - timeSet > 500) {
                    pointStart = null;
                } else {
                    canvas.drawLine(
                            pointStart.getX() * xScale + offsetX,
                            pointStart.getY() * yScale + offsetY,
                            pointEnd.getX() * xScale + offsetX,
                            pointEnd.getY() * yScale + offsetY,
                            paint
                    );
                }
            }
        }

        /**
         * Records the two points and the time they were set, which starts the 500 ms display
         * window.
         */
        public void setScanResults(ResultPoint pointStart, ResultPoint pointEnd) {
            this.pointStart = pointStart;
            this.pointEnd = pointEnd;
            this.timeSet = System.currentTimeMillis();
        }

        /**
         * Offsets come from the framing rectangle's top-left corner in view coordinates.
         */
        public void setOffset(Rect framingRect) {
            this.offsetX = framingRect.left;
            this.offsetY = framingRect.top;
        }

        public void setScale(float xScale, float yScale) {
            this.xScale = xScale;
            this.yScale = yScale;
        }

        /**
         * While true, onDraw draws nothing, so no scan line appears in Photo mode.
         */
        public void setPictureMode(boolean pictureMode) {
            this.pictureMode = pictureMode;
        }
    }
}
