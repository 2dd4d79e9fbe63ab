/*
 * An Android screen for building an order by scanning items, filling in a customer profile and
 * sending the order to a service. Profile rows come from standard and intent-supplied fields, and
 * their values come from saved preferences or the signed-in user. Item rows come from barcode
 * scans, typed entries or photos. Product data can come from a consignment file, a product file or
 * an earlier bundle, and it arrives through onSuccess, which then replays the order rows stored in
 * preferences. onPause writes the profile and the current rows to preferences. Submitting goes
 * through a review mode, then onConfirm records the order in history and sends it.
 */
package com.drarivio.android.ui.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.utils.ScanToListProduct;
import com.drarivio.sdk.entities.Group;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.ScanToListService;
import com.drarivio.sdk.services.UsersService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The activity is its own callback for product loads, so consignment and product-file loads both
 * end in onSuccess or onFailure on this class.
 */
public class ScanToListActivity extends DrarivioBaseActivity implements Callback<ArrayList<ScanToListProduct>> {
    /**
     * Prefix for saved profile values; the field label is appended, so "First Name" is stored
     * under PREFS_KEY_PROFILE_First Name.
     */
    private static final String PREFS_KEY_PROFILE = "PREFS_KEY_PROFILE_";
    /**
     * Holds the last fetched group list as JSON, so the group chooser can still be filled when
     * fetching fails.
     */
    private static final String PREFS_KEY_GROUP_LIST = "PREFS_KEY_GROUP_LIST";
    /**
     * Preference key for the order in progress, a JsonState of item rows plus the notes text.
     */
    private static final String KEY_JSON = "KEY_JSON";
    public static final String EXTRA_EMAIL = "EXTRA_EMAIL";
    public static final String EXTRA_CUSTOM_FIELDS = "EXTRA_CUSTOM_FIELDS";
    /**
     * Names the profile field that gets a group chooser filled from the user's groups instead of a
     * text box.
     */
    public static final String EXTRA_GROUP_FIELD = "EXTRA_GROUP_FIELD";

    /**
     * Request code for the scan screen that adds an item. Codes from REQUEST_DAILY_PICTURE upward
     * are used for per-row photos.
     */
    private static final int REQUEST_PRODUCT = 5555;
    /**
     * Base code for adding a photo to a row: the row index is added to it, so row 2 uses 5558, and
     * onActivityResult subtracts 5556 to find the row again.
     */
    private static final int REQUEST_DAILY_PICTURE = 5556;
    private static final int MENU_HISTORY = 1;
    public static final String EXTRA_CONSIGNMENT_FILE_URL = "EXTRA_CONSIGNMENT_FILE_URL";
    public static final String EXTRA_PRODUCT_FILE_URL = "EXTRA_PRODUCT_FILE_URL";
    /**
     * Prefix for per-field choice lists; for a field "Store" the intent extra
     * EXTRA_CUSTOM_VALUES_Store holds comma-separated options that turn that row into a spinner.
     */
    public static final String EXTRA_CUSTOM_VALUES = "EXTRA_CUSTOM_VALUES_";

    /**
     * These fields must be filled before submitting, and they are sent as user info; every other
     * profile field is sent as a custom field.
     */
    private static final List<String> STANDARD_FIELDS = new ArrayList<String>(
            Arrays.asList(new String[]{"First Name", "Last Name", "Email Address", "Phone Number"}));
    /**
     * One row per profile field. A row's EditText hint doubles as the field name that getField
     * reads back.
     */
    LinearLayout mProfileList;
    /**
     * One row per order item. The rows are the only record of the order while the screen is open,
     * and onPause, onConfirm and the size checks all read them.
     */
    LinearLayout mItemList;
    View mScanToAddView;
    /**
     * Products from the consignment or product file, or null when none were loaded; used to match
     * scans and to read max quantities.
     */
    ArrayList<ScanToListProduct> mProductData;
    /**
     * True when the intent carries a consignment file URL. It selects the row layouts, the "OH: "
     * quantity prefix and stricter scan matching.
     */
    boolean mIsConsignment;
    /**
     * The chosen customer ID for a consignment order, shown as a locked first profile row and
     * saved in the instance bundle.
     */
    String mCustomerId;

    /**
     * Builds a plain text profile row. The hint is set to the label because getField takes the
     * field name from the hint, so the two must stay equal.
     */
    private static View newField(String label, String value, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.scan_to_list_profile_item, null);
        ((TextView) v.findViewById(android.R.id.title)).setText(label);
        EditText edit = (EditText) v.findViewById(android.R.id.text1);
        edit.setHint(label);
        edit.setText(value);
        return v;
    }

    /**
     * Inflates the chooser layout, which holds both a spinner and a text box for one field.
     * getField prefers the spinner's selection, so the text box only counts when the spinner has
     * nothing selected.
     */
    private static View newChooserField(String label, String value, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.scan_to_list_profile_group_item, null);
        ((TextView) v.findViewById(android.R.id.title)).setText(label);
        EditText edit = (EditText) v.findViewById(android.R.id.text1);
        edit.setHint(label);
        edit.setText(value);
        return v;
    }

    /**
     * Fills the chooser with a fixed option list and preselects the option matching the saved
     * value.
     */
    private static View newChooserField(String label, String value, List<String> groupNames, LayoutInflater inflater) {
        View v = newChooserField(label, value, inflater);
        Spinner spinner = (Spinner) v.findViewById(android.R.id.input);
        spinner.setAdapter(new ArrayAdapter<String>(spinner.getContext(), android.R.layout.simple_spinner_dropdown_item, groupNames));
        spinner.setSelection(groupNames.indexOf(value));
        return v;
    }

    /**
     * Builds the group chooser row and starts filling its spinner in the background; the text box
     * is passed as the fallback shown when no group list can be had.
     */
    private static View newGroupChooserField(final String label, final String value, final SharedPreferences prefs, LayoutInflater inflater) {
        View v = newChooserField(label, value, inflater);
        loadSpinner((Spinner) v.findViewById(android.R.id.input), value, (EditText) v.findViewById(android.R.id.text1), prefs);
        return v;
    }

    /**
     * Shows a blocking progress dialog while the user's groups are fetched. Only groups the user
     * belongs to are listed. The fetched list is cached so a later failure can reuse it.
     */
    private static void loadSpinner(final Spinner spinner, final String value, final View fallbackField, final SharedPreferences prefs) {
        final ProgressDialog progressDialog = ProgressDialog.show(spinner.getContext(),
                "Please wait...", "Loading fields...", true);
        UsersService.getUsersGroups(new Callback<List<Group>>() {
            @Override
            public void onSuccess(List<Group> groups) {
                // A dismissed dialog means this load has already been handled, so the late result
                // is dropped.
                if (!progressDialog.isShowing())
                    return;

                progressDialog.dismiss();
                // The full list, including groups the user is not in, is cached; saveProfileFields
                // keeps this key when it clears the other preferences.
                prefs.edit().putString(PREFS_KEY_GROUP_LIST, Drarivio.getGson().toJson(groups)).apply();

                // Selected counts only the listed groups. For groups A (member), B (not a member)
                // and C (member) with value "C", the names are [A, C] and the selection is 1. With
                // no match, the first entry stays selected.
                int selected = 0;
                int index = 0;
                List<String> groupNames = new ArrayList<String>();
                for (Group group : groups) {
                    if (group.doesBelong()) {
                        groupNames.add(group.getName());
                        if (group.getName().equals(value))
                            selected = index;
                        index++;
                    }
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(spinner.getContext(),
                        android.R.layout.simple_spinner_dropdown_item,
                        groupNames);
                spinner.setAdapter(adapter);
                spinner.setSelection(selected);
            }

            @Override
            public void onFailure(Throwable t) {
                if (!progressDialog.isShowing())
                    return;

                // On failure the cached list is replayed through onSuccess, which also dismisses
                // the dialog and rewrites the same cache.
                if (prefs.contains(PREFS_KEY_GROUP_LIST)) {
                    Type listType = new TypeToken<List<Group>>() {}.getType();
                    String json = prefs.getString(PREFS_KEY_GROUP_LIST, "");
                    onSuccess(Drarivio.getGson().<List<Group>>fromJson(json, listType));
                } else {
                    // With no cache the spinner is hidden and the text box shown, so the user
                    // types the group and getField falls back to that text.
                    progressDialog.dismiss();
                    spinner.setVisibility(View.GONE);
                    fallbackField.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Case-insensitive lookup by name or SKU that returns the first product matching either. It
     * returns null when no products are loaded or the key is null.
     */
    private ScanToListProduct findProductData(String productNameOrSku) {
        if (mProductData != null && productNameOrSku != null) {
            for (ScanToListProduct product : mProductData)
                if (productNameOrSku.equalsIgnoreCase(product.name) || productNameOrSku.equalsIgnoreCase(product.sku))
                    return product;
        }
        return null;
    }

    /**
     * Builds the profile and item UI, then starts one of three loads: a consignment file, a
     * product file, or only the stored order rows. After recreation it reuses the bundled product
     * list instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The default page name is used only when none is set yet, and it is set before
        // super.onCreate runs.
        if (getPageName() == null)
            setPageName(getString(R.string.scan_to_list_page_name));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_to_list);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // The legal text view is shown only when the layout gives it non-empty text.
        if (!((TextView) findViewById(R.id.legalese_text)).getText().toString().isEmpty()) {
            findViewById(R.id.legalese_text).setVisibility(View.VISIBLE);
        }
        LayoutInflater inflater = getLayoutInflater();

        mProfileList = (LinearLayout) findViewById(R.id.profile);
        // Standard fields come first. Intent fields are split on commas without trimming, so
        // "Store,Region" adds two rows after the four standard ones, and " Region" would keep its
        // leading space.
        List<String> customFields = new ArrayList<String>(STANDARD_FIELDS);
        String customFieldsString = getIntent().getStringExtra(EXTRA_CUSTOM_FIELDS);
        if (customFieldsString != null && !customFieldsString.trim().isEmpty())
            customFields.addAll(Arrays.asList(customFieldsString.split(",")));
        String groupField = getIntent().getStringExtra(EXTRA_GROUP_FIELD);

        // A case-insensitive copy of the user params, so a param named "firstname" matches the key
        // "FirstName" built in findProfileValue.
        Map<String, String> userParams = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        userParams.putAll(Drarivio.getUser().getParams());

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        for (String field : customFields) {
            String value = findProfileValue(field, userParams, prefs);

            // The group field wins over any custom value list given for the same name.
            if (field.equals(groupField)) {
                mProfileList.addView(newGroupChooserField(field, value, prefs, inflater));
            } else if (getIntent().hasExtra(EXTRA_CUSTOM_VALUES + field)) {
                List<String> customValues = Arrays.asList(getIntent().getStringExtra(EXTRA_CUSTOM_VALUES + field).split(","));
                mProfileList.addView(newChooserField(field, value, customValues, inflater));
            } else {
                mProfileList.addView(newField(field, value, inflater));
            }
        }

        mItemList = (LinearLayout) findViewById(R.id.items);

        mScanToAddView = findViewById(R.id.add_item);
        // The scan button opens the scanner with only the products not yet in the list, so a
        // product already added is not offered again.
        mScanToAddView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                IntentIntegrator intentIntegrator = new IntentIntegrator(ScanToListActivity.this);
                intentIntegrator.addExtra("EXTRA_ACTIVITY_METRIC_NAME", "Add Item");
                intentIntegrator.setCaptureActivity(CustomBarcodeScannerActivity.class);
                intentIntegrator.addExtra("EXTRA_AUTO_SCAN_DISABLED", getIntent().getBooleanExtra("EXTRA_AUTO_SCAN_DISABLED", false));
                intentIntegrator.addExtra("EXTRA_SCAN_HEIGHT_PERCENT", getIntent().getIntExtra("EXTRA_SCAN_HEIGHT_PERCENT", 100));

                // Only ordinary lists allow typed and photo entries; consignment orders must scan
                // a known product.
                if (!mIsConsignment) {
                    intentIntegrator.addExtra("EXTRA_ALLOW_TEXT_ENTRY", true);
                    intentIntegrator.addExtra("EXTRA_ALLOW_PHOTO_ENTRY", true);
                }

                if (mProductData != null) {
                    File productFile = null;
                    try {
                        // Without rows the shared list is passed as is. A copy is made only when
                        // rows must be removed, so mProductData itself never shrinks.
                        ArrayList<ScanToListProduct> remainingProducts = mProductData;

                        // remove products already added to the list
                        if (mItemList.getChildCount() > 0) {
                            remainingProducts = new ArrayList<ScanToListProduct>(mProductData);
                            for (int i = 0; i < mItemList.getChildCount(); ++i) {
                                String existingProductName = ((TextView) mItemList.getChildAt(i).findViewById(R.id.product)).getText().toString();
                                // Each existing row removes at most one product with exactly the
                                // same name; matching here is case-sensitive, unlike
                                // findProductData.
                                for (int j = 0; j < remainingProducts.size(); ++j) {
                                    ScanToListProduct product = remainingProducts.get(j);
                                    if (product.name.equals(existingProductName)) {
                                        remainingProducts.remove(j);
                                        break;
                                    }
                                }
                            }
                        }

                        // serialize product array
                        productFile = new File(getCacheDir(), "prod.ser");
                        // The file lives in the cache directory, is written again on each tap,
                        // and only its path is passed to the scanner.
                        productFile.deleteOnExit();

                        FileOutputStream fileOut = new FileOutputStream(productFile);
                        ObjectOutputStream out = new ObjectOutputStream(fileOut);
                        out.writeObject(remainingProducts);
                        out.close();
                        fileOut.close();
                    } catch (Exception e) {
                        Log.e(ScanToListActivity.class.getSimpleName(), "Problem serializing product list", e);
                        // A failed write rethrows, which ends the activity rather than opening the
                        // scanner without its product list.
                        throw new RuntimeException(e); //let the activity die
                    }
                    intentIntegrator.addExtra("EXTRA_PRODUCTS_FILE", productFile.getAbsolutePath());
                }
                intentIntegrator.setRequestCode(REQUEST_PRODUCT);
                intentIntegrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);

            }
        });

        // Restores only the notes here; the item rows are restored later by loadStoredProducts,
        // once product data is known. State is null when nothing usable was stored, and the notes
        // then stay empty.
        String jsonState = prefs.getString(KEY_JSON, "");
        JsonState state = Drarivio.getGson().fromJson(jsonState, JsonState.class);

        if (state != null) {
            ((EditText) findViewById(R.id.notes)).setText(state.comment);
        }

        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });

        ((TextView)findViewById(R.id.submit)).setText(getSubmitText());

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelButton();
            }
        });

        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });

        // A fresh start picks the load path. checkConsignment returns true whenever the
        // consignment extra is present, even when it ends in an exit dialog, so the product file
        // and stored rows are then left to the consignment flow.
        if (savedInstanceState == null) {
            mIsConsignment = false;
            if (checkConsignment())
                mIsConsignment = true;
            else if (!checkProductFile())
                loadStoredProducts();
        } else {
            // After recreation the bundled values are restored and onSuccess is called directly;
            // it rebuilds the consignment rows and replays the stored order rows that onPause
            // wrote.
            mIsConsignment = savedInstanceState.getBoolean("mIsConsignment");
            mCustomerId = savedInstanceState.getString("mCustomerId");
            onSuccess((ArrayList<ScanToListProduct>) savedInstanceState.getSerializable("mProductData"));
        }
    }

    /**
     * Looks up a starting value for a profile field.
     */
    private String findProfileValue(String field, Map<String, String> userParams, SharedPreferences prefs) {
        // order of precedence for the profile value is:
        //   1) the locally saved value
        //   2) the value from the logged in Drarivio user (by mapping the field name to the Drarivio param names)
        //   3) null

        String value = prefs.getString(PREFS_KEY_PROFILE + field, null);
        // A saved value wins even when it is empty, since only null falls through.
        if (value != null)
            return value;

        // The user param is found by the field name without spaces, then by its first word: "Phone
        // Number" tries "PhoneNumber", then "Phone".
        String key = field.replace(" ", "");
        value = userParams.get(key);
        if (value == null && field.contains(" "))
            value = userParams.get(field.substring(0, field.indexOf(" ")).trim());
        return value;
    }

    /**
     * Resolves the customer ID and starts loading the consignment file. Returns false only when
     * there is no consignment URL extra.
     */
    private boolean checkConsignment() {
        if (!getIntent().hasExtra(EXTRA_CONSIGNMENT_FILE_URL))
            return false;

        // The ID is read from the attr1 attribute first and from customerId when attr1 is missing
        // or blank.
        String customerIdString = (String) Drarivio.getUser().getAttributes().get("attr1");
        if (customerIdString == null || customerIdString.trim().isEmpty()) {
            customerIdString = (String) Drarivio.getUser().getAttributes().get("customerId");
        }

        // Without an ID a non-cancelable dialog closes the screen; true is still returned so no
        // other load starts.
        if (customerIdString == null || customerIdString.trim().isEmpty()) {
            exit("Scan to List", "You do not have an assigned Customer ID, please contact Acme Supply.");
            return true;
        }
        // Percent-encoded commas in either case become real commas before the list is split.
        customerIdString = customerIdString.replaceAll("\\%2C", ",").replaceAll("\\%2c", ",");
        if (customerIdString.contains(",")) {
            // The whole string is trimmed, but each entry is not: "A, B" gives "A" and " B".
            final String[] customerIds = customerIdString.trim().split(",");
            // A StringBuilder serves as a mutable holder that the dialog listeners can change, and
            // it starts on the first ID to match the default checked item.
            final StringBuilder customerId = new StringBuilder(customerIds[0]);
            new AlertDialog.Builder(this)
                    .setTitle("Please select your Customer ID.")
                    .setSingleChoiceItems(customerIds, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            customerId.setLength(0);
                            customerId.append(customerIds[which]);
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Compares the pick with the saved Customer ID and the number of
                            // stored rows; a different ID with stored items asks before the old
                            // order is dropped.
                            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                            String originalCustomerId = prefs.getString(PREFS_KEY_PROFILE + "Customer ID", "");

                            String jsonState = prefs.getString(KEY_JSON, "");
                            JsonState state = Drarivio.getGson().fromJson(jsonState, JsonState.class);
                            // A missing state or item list counts as zero items, so a first run
                            // always loads directly.
                            int originalItemCount = state != null && state.items != null ? state.items.size() : 0;

                            if (originalItemCount > 0 && !originalCustomerId.equals(customerId.toString())) {
                                showClearOrderConfirmation(customerId.toString(), originalCustomerId);
                            } else {
                                ScanToListActivity.this.mCustomerId = customerId.toString();
                                ScanToListProduct.loadConsignmentFile(ScanToListActivity.this.mCustomerId, getIntent().getStringExtra(EXTRA_CONSIGNMENT_FILE_URL), ScanToListActivity.this);
                            }
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            // A single ID needs no dialog and loads right away; the result arrives in onSuccess.
            ScanToListActivity.this.mCustomerId = customerIdString;
            ScanToListProduct.loadConsignmentFile(ScanToListActivity.this.mCustomerId, getIntent().getStringExtra(EXTRA_CONSIGNMENT_FILE_URL), ScanToListActivity.this);
        }

        return true;
    }

    /**
     * Starts an asynchronous product file load when its URL extra is present; the result arrives
     * in onSuccess. Returns false otherwise, so the caller replays stored rows itself.
     */
    boolean checkProductFile() {
        if (!getIntent().hasExtra(EXTRA_PRODUCT_FILE_URL))
            return false;

        ScanToListProduct.loadProductFile(getIntent().getStringExtra(EXTRA_PRODUCT_FILE_URL), this);
        return true;
    }

    /**
     * Called when products load or the screen is recreated. Consignment mode adds the locked
     * Customer ID row at position 0 and the Order Type chooser at position 1 before stored rows
     * are replayed.
     */
    @Override
    public void onSuccess(ArrayList<ScanToListProduct> products) {
        if (mIsConsignment) {
            LayoutInflater inflater = getLayoutInflater();
            View v = newField("Customer ID", mCustomerId, inflater);
            v.findViewById(android.R.id.text1).setEnabled(false);
            mProfileList.addView(v, 0);

            // The raw user params map is passed here rather than the case-insensitive copy made in
            // onCreate.
            String orderType = findProfileValue("Order Type", Drarivio.getUser().getParams(), getPreferences(MODE_PRIVATE));
            if (orderType == null)
                orderType = "Monthly Count";
            final View orderTypeView = newChooserField("Order Type", orderType, Arrays.asList("Monthly Count", "Usage Order"), inflater);
            mProfileList.addView(orderTypeView, 1);
            // A one-element array serves as a mutable flag inside the listener. It starts true so
            // that the first selection callback is ignored, and it is set again before the revert
            // on cancel.
            final boolean[] setSelectionProgramatically = new boolean[]{true};
            ((Spinner) orderTypeView.findViewById(android.R.id.input)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, final int pos, long id) {
                    if (setSelectionProgramatically[0]) {
                        setSelectionProgramatically[0] = false;
                        return;
                    }
                    // With no rows there is nothing to lose, so the type changes without asking.
                    if (mItemList.getChildCount() < 1) return;
                    new AlertDialog.Builder(ScanToListActivity.this)
                            .setTitle(filterText("Order In Progress"))
                            .setMessage(filterText("Changing the Order Type will clear out the current order."))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    clearItemsAndDeletePhotos();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel moves back to the other of the two options: position
                                    // 1 goes to 0 and anything else goes to 1, with the flag set
                                    // so this change does not prompt again.
                                    setSelectionProgramatically[0] = true;
                                    ((Spinner) orderTypeView.findViewById(android.R.id.input)).setSelection(pos == 1 ? 0 : 1);
                                }
                            })
                            .setCancelable(false)
                            .show();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        // Products are stored before the replay so each restored row can look up its max and
        // remaining values.
        mProductData = products;
        loadStoredProducts();
    }

    /**
     * Any load failure shows its message and closes the screen when acknowledged.
     */
    @Override
    public void onFailure(Throwable t) {
        exit("Error", t.toString());
    }

    /**
     * Clears the notes and every row through each row's remove button, so the photo files go too.
     * The loop walks backward because each click removes a child and shifts the later indices.
     */
    private void clearItemsAndDeletePhotos() {
        ((EditText) findViewById(R.id.notes)).setText(null);
        for (int i = mItemList.getChildCount() - 1; i >= 0; --i)
            mItemList.getChildAt(i).findViewById(R.id.remove).callOnClick();
    }

    /**
     * Asks before a new customer ID replaces one that has stored items. Cancel runs
     * checkConsignment again, which shows the ID chooser once more.
     */
    private void showClearOrderConfirmation(final String customerId, final String originalCustomerId) {
        new AlertDialog.Builder(this)
                .setTitle(filterText("Order Exists"))
                .setMessage(filterText("An order with a different Customer ID (" + originalCustomerId + ") already exists, would you like to clear the current order?"))
                .setPositiveButton(filterText("Clear Order"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saving the profile clears the preferences but the group list, including
                        // the stored order JSON. The consignment load that follows therefore finds
                        // no stored items to restore.
                        saveProfileFields();
                        // The new ID is set and the file is loaded just as in the direct path.
                        ScanToListActivity.this.mCustomerId = customerId;
                        ScanToListProduct.loadConsignmentFile(ScanToListActivity.this.mCustomerId, getIntent().getStringExtra(EXTRA_CONSIGNMENT_FILE_URL), ScanToListActivity.this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkConsignment();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Replays the order rows saved by onPause. Rows go through addItem, so stored rows with the
     * same name merge by incrementing instead of duplicating.
     */
    private void loadStoredProducts() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        String jsonState = prefs.getString(KEY_JSON, "");
        JsonState state = Drarivio.getGson().fromJson(jsonState, JsonState.class);
        if (state == null) return;
        for (JsonState.Item item : state.items)
            addItem(item.name, item.note, item.photos, item.quantity);
    }

    /**
     * A history entry with its pending count is shown only when getNumPending returns zero or more
     * for this order type.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int numPending = ScanToListHistoryActivity.getNumPending(getOrderType(), this);
        if (numPending >= 0)
            menu.add(Menu.NONE, MENU_HISTORY, Menu.NONE, "History (" + numPending + ")").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_HISTORY) {
            Intent i = new Intent(ScanToListActivity.this, ScanToListHistoryActivity.class);
            i.putExtra("EXTRA_ORDER_TYPE", getOrderType());
            startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the scanner result for new items and the per-row photo results. Canceled or failed
     * results go to super unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent intent) {
        if (resultCode != RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }

        if (requestCode == REQUEST_PRODUCT) {

            // handle scan result
            IntentResult scanResult = IntentIntegrator.parseActivityResult(resultCode, intent);
            // A photo taken in the scanner becomes its own unnamed row with quantity 1; unnamed
            // rows never merge, so each photo gets a separate row.
            if (intent.hasExtra("RETURN_EXTRA_PHOTO_FILE_NAME")) {
                String photoFileName = intent.getStringExtra("RETURN_EXTRA_PHOTO_FILE_NAME");
                addItem(null, null, Collections.singletonList(photoFileName), 1);
                return;
            }
            String productId = scanResult.getContents();
            String productName = productId;

            // bail if this is a consignment and the product is not part of the order
            if (mIsConsignment) {
                // In consignment mode a scan must match a product by name or SKU, or the user is
                // told and nothing is added.
                ScanToListProduct product = findProductData(productId);
                if (product == null) {
                    new AlertDialog.Builder(this)
                            .setTitle("Invalid")
                            .setMessage(filterText("The item is not part of a consignment order."))
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }

                // A SKU match is replaced by the product name, so rows show and merge by name;
                // with several matches the last one wins.
                for (ScanToListProduct prod : mProductData) {
                    if (productName.equalsIgnoreCase(prod.sku))
                        productName = prod.name;
                }
            }

            // Ordinary lists keep the raw scan text as the name when it matches no product.
            addItem(productName, null, null, 1);
        } else if (requestCode >= REQUEST_DAILY_PICTURE) {
            // handle photo result
            if (intent.hasExtra("RETURN_EXTRA_PHOTO_FILE_NAME")) {
                String photoFileName = intent.getStringExtra("RETURN_EXTRA_PHOTO_FILE_NAME");
                // The row index is recovered from the request code, and the photo is checked
                // against the total size of all photos already shown.
                View v = mItemList.getChildAt(requestCode - REQUEST_DAILY_PICTURE).findViewById(R.id.photos);
                addPhoto((ViewGroup) v, photoFileName, calcTotalPhotosSizeMb(), this);
            }
        } else
            super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Rebuilds the menu each time the screen returns, so the pending count reflects orders sent or
     * cleared elsewhere.
     */
    @Override
    protected void onResume() {
        super.onResume();
        invalidateOptionsMenu();
    }

    /**
     * Adds a thumbnail for a photo stored in app-private files. The view tag keeps the file name,
     * which size totals, saving, removal and submitting all read back.
     */
    public static void addPhoto(ViewGroup parent, final String photoFileName, float totalImageSize, final Context context) {
        // A photo that would exceed the limit is deleted by validatePictureSize and never shown.
        if (!validatePictureSize(photoFileName, totalImageSize, context))
            return;

        final ImageView img = new ImageView(context);

        try (FileInputStream fis = context.openFileInput(photoFileName)) {
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            img.setImageBitmap(bitmap);
            img.setTag(photoFileName);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // Tapping a thumbnail asks before deleting both the file and its view.
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context)
                        .setTitle("Delete Image?")
                        .setMessage("Are you sure you want to delete this image?")
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                context.deleteFile(photoFileName);
                                parent.removeView(img);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });
        // Thumbnails are fixed at 175 by 175 pixels with 10-pixel side margins.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(175, 175);
        params.setMargins(10, 0, 10, 0);
        parent.addView(img, params);
    }

    /**
     * Rejects a picture whose size exceeds the limit left after the other photos. With the default
     * limit of 17 MB and 12 MB in use, a 6 MB photo fails because 6 > 5; the file is then deleted
     * and a dialog explains why.
     */
    private static boolean validatePictureSize(String imageFileName, float totalImageSize, Context context) {
        float mb = getFileSizeMb(imageFileName, context);
        if (mb > (Drarivio.getSettings().getFloat("imagesSizeLimit", 17) - totalImageSize)) {
            context.deleteFile(imageFileName);
            new AlertDialog.Builder(context)
                    .setTitle("Exceeded Image Size Limit")
                    .setMessage("Unable to add this image because it would exceed the total image size.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return false;
        }
        return true;
    }

    /**
     * Any error, such as a missing file, counts as 0 MB so totals still add up.
     */
    private static float getFileSizeMb(String file, Context context) {
        long size;
        try (FileInputStream in = context.openFileInput(file)) {
            size = in.getChannel().size();
        } catch (Exception e) {
            return 0;
        }
        // Bytes become megabytes by dividing by 1024 squared: 2,097,152 bytes gives 2.0.
        return ((float) size) / (1024f * 1024f);
    }

    /**
     * Sums every photo tag in every row, both the single photo view and the photo strip, whichever
     * the row layout has.
     */
    private float calcTotalPhotosSizeMb() {
        float mb = 0;
        for (int i = 0; i < mItemList.getChildCount(); ++i) {
            View item = mItemList.getChildAt(i);
            View photo = item.findViewById(R.id.photo);
            if (photo != null) {
                mb += getFileSizeMb((String) photo.getTag(), this);
            }
            ViewGroup photos = (ViewGroup) item.findViewById(R.id.photos);
            if (photos != null) {
                for (int c = 0; c < photos.getChildCount(); ++c) {
                    mb += getFileSizeMb((String) photos.getChildAt(c).getTag(), this);
                }
            }
        }
        return mb;
    }

    /**
     * Consignment monthly counts show an "OH: " prefix; usage orders and ordinary lists show the
     * bare number.
     */
    private void setQuantity(TextView quantity, int value) {
        String text = String.valueOf(value);
        if (mIsConsignment && !isDaily())
            text = "OH: " + text;
        quantity.setText(text);
    }

    /**
     * Shows the product quantity minus the entered amount: 10 and 3 give "Re: 7". Rows without a
     * remaining view or a known product are skipped.
     */
    private void setRemaining(TextView remaining, int newQuantity, ScanToListProduct product) {
        if (remaining == null || product == null)
            return;
        remaining.setText("Re: " + String.valueOf(product.quantity - newQuantity));
    }

    /**
     * Reverses setQuantity by stripping "OH: " before parsing, so "OH: 4" gives 4. Text that does
     * not parse counts as 1.
     */
    private int getQuantity(TextView quantity) {
        int value = 1;
        try {
            String text = quantity.getText().toString();
            if (text.startsWith("OH: "))
                text = text.substring(4);
            value = Integer.parseInt(text);
        } catch (Exception e) {
            // ignore
        }
        return value;
    }

    /**
     * True when the Order Type row is found and its second option, "Usage Order", is selected.
     * False when that row is not present, as in ordinary lists.
     */
    private boolean isDaily() {
        for (int i = 0; i < mProfileList.getChildCount(); ++i) {
            View profileItem = mProfileList.getChildAt(i);
            View titleView = profileItem.findViewById(android.R.id.title);
            if (titleView != null && "Order Type".contentEquals(((TextView) titleView).getText())) {
                Spinner spinner = (Spinner) profileItem.findViewById(android.R.id.input);
                return spinner.getSelectedItemPosition() == 1;
            }
        }
        return false;
    }

    /**
     * Picks the row layout from the mode: ordinary, consignment usage order, or consignment
     * monthly count. It is read when each row is built, so a type change affects only rows added
     * afterwards.
     */
    private int getItemListResource() {
        if (!mIsConsignment)
            return R.layout.scan_to_list_item;
        if (isDaily())
            return R.layout.scan_to_list_item_daily;
        return R.layout.scan_to_list_item_consignment;
    }

    /**
     * Row removal passes view tags straight in, and a tag is null when no photo was set; those
     * calls return false without reaching the platform method.
     */
    @Override
    public boolean deleteFile(String name) {
        if (name == null)
            return false;
        return super.deleteFile(name);
    }

    /**
     * Adds a row, or bumps the quantity of an existing row with exactly the same name. The bump
     * goes through the increment button, so it respects the product maximum.
     */
    private void addItem(String productName, String note, List<String> photos, int quantity) {
        // see if the item is already in our list, if so add to that quantity
        for (int i = 0; productName != null && i < mItemList.getChildCount(); ++i) {
            View item = mItemList.getChildAt(i);
            String itemProductName = ((TextView) item.findViewById(R.id.product)).getText().toString();
            if (productName.equals(itemProductName)) {
                item.findViewById(R.id.increment).callOnClick();
                return;
            }
        }

        // The row layout decides which optional views exist, such as the single photo, the photo
        // strip, and the max or remaining labels.
        final View itemView = getLayoutInflater().inflate(getItemListResource(), null);
        ((TextView) itemView.findViewById(R.id.product)).setText(productName);
        ((EditText) itemView.findViewById(R.id.note)).setText(note);

        if (photos != null && photos.size() > 0 && photos.get(0) != null) {
            final ImageView img = (ImageView) itemView.findViewById(R.id.photo);
            if (img != null) {
                img.setVisibility(View.VISIBLE);

                try {
                    // If the first photo is over the limit, the method returns before the row is
                    // added, so the whole row is dropped.
                    if (!validatePictureSize(photos.get(0), calcTotalPhotosSizeMb(), this)) return;

                    try (FileInputStream fis = openFileInput(photos.get(0))) {
                        Bitmap bitmap = BitmapFactory.decodeStream(fis);
                        img.setImageBitmap(bitmap);
                    }
                    img.setTag(photos.get(0));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            ViewGroup photosGroup = (ViewGroup) itemView.findViewById(R.id.photos);
            if (photosGroup != null) {
                // Strip photos are checked with a total of 0, so each one is measured only against
                // the full limit and not against the photos already shown.
                for (String photo : photos)
                    addPhoto(photosGroup, photo, 0, this);
            }
        }

        // Removal deletes the files of every photo in the row before the row disappears.
        itemView.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View photo = itemView.findViewById(R.id.photo);
                if (photo != null) {
                    deleteFile((String) photo.getTag());
                }
                ViewGroup photos = (ViewGroup) itemView.findViewById(R.id.photos);
                if (photos != null) {
                    for (int i = 0; i < photos.getChildCount(); ++i)
                        deleteFile((String) photos.getChildAt(i).getTag());
                }
                mItemList.removeView(itemView);
            }
        });

        final ScanToListProduct productData = findProductData(productName);
        final TextView quantityView = (TextView) itemView.findViewById(R.id.quantity);
        final TextView remaining = (TextView) itemView.findViewById(R.id.remainingQuantity);
        TextView max = (TextView) itemView.findViewById(R.id.maxQuantity);
        // The max label appears only when the product is known.
        if (max != null && productData != null)
            max.setText("Max: " + productData.quantity);

        setRemaining(remaining, quantity, productData);
        setQuantity(quantityView, quantity);

        itemView.findViewById(R.id.decrement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decrement stops at zero.
                int value = Math.max(getQuantity(quantityView) - 1, 0);
                setQuantity(quantityView, value);
                setRemaining(remaining, value, productData);
            }
        });

        itemView.findViewById(R.id.increment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = getQuantity(quantityView) + 1;
                // Increment is capped at the product quantity when that is positive: at 5 of 5,
                // the value 6 falls back to 5. A quantity of 0 or less means no cap.
                if (productData != null && productData.quantity > 0 && value > productData.quantity)
                    value--;
                setQuantity(quantityView, value);
                setRemaining(remaining, value, productData);
            }
        });

        View addPhoto = itemView.findViewById(R.id.addPhoto);
        if (addPhoto != null) {
            addPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentIntegrator intentIntegrator = new IntentIntegrator(ScanToListActivity.this);
                    intentIntegrator.setCaptureActivity(CustomBarcodeScannerActivity.class);
                    intentIntegrator.addExtra("EXTRA_ALLOW_PHOTO_ENTRY", true);
                    intentIntegrator.addExtra("EXTRA_ALLOW_SCAN_ENTRY", false);
                    // The request code is computed on each click, so a row's index stays correct
                    // after rows above it were removed.
                    intentIntegrator.setRequestCode(REQUEST_DAILY_PICTURE + mItemList.indexOfChild(itemView));
                    intentIntegrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
                }
            });
        }

        mItemList.addView(itemView);
    }

    /**
     * Saves the profile and the current rows each time the screen leaves the foreground;
     * loadStoredProducts and checkConsignment read this state back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // This clears the preferences but the group list, so the order state below must be
        // written after it, on a fresh editor. Both edits are applied in this order, which leaves
        // KEY_JSON holding the current rows.
        saveProfileFields();
        SharedPreferences.Editor edit = getPreferences(MODE_PRIVATE).edit();

        ArrayList<JsonState.Item> items = new ArrayList<JsonState.Item>();
        for (int i = 0; i < mItemList.getChildCount(); ++i) {
            View item = mItemList.getChildAt(i);
            String name = ((TextView) item.findViewById(R.id.product)).getText().toString();
            String note = ((EditText) item.findViewById(R.id.note)).getText().toString();
            ArrayList<String> photos = new ArrayList<String>();
            View photo = item.findViewById(R.id.photo);
            if (photo != null) {
                // The single photo tag is stored even when it is null, so restored rows keep the
                // same photo order.
                photos.add((String) photo.getTag());
            }
            ViewGroup photosGroup = (ViewGroup) item.findViewById(R.id.photos);
            if (photosGroup != null) {
                for (int c = 0; c < photosGroup.getChildCount(); ++c)
                    photos.add((String) photosGroup.getChildAt(c).getTag());
            }
            int quantity = getQuantity((TextView) item.findViewById(R.id.quantity));
            items.add(new JsonState.Item(name, note, photos, quantity));
        }

        String notes = ((EditText) findViewById(R.id.notes)).getText().toString();
        JsonState state = new JsonState(items, notes);
        edit.putString(KEY_JSON, Drarivio.getGson().toJson(state));
        edit.apply();
    }

    /**
     * Keeps the mode, customer ID and product list across recreation; onCreate reads them back in
     * place of reloading files.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mIsConsignment", mIsConsignment);
        outState.putString("mCustomerId", mCustomerId);
        outState.putSerializable("mProductData", mProductData);
    }

    /**
     * Skipping super keeps the framework from pushing saved text into the rebuilt rows; values
     * come from preferences instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        // view state is not restored; onCreate rebuilds the profile and item lists
    }

    /**
     * Checks the profile and the list, then switches to a read-only review where only cancel or
     * confirm can be used.
     */
    private void onSubmit() {
        for (int i = 0; i < mProfileList.getChildCount(); ++i) {
            ProfileFieldNameValue nameValue = getField(i);
            if (STANDARD_FIELDS.contains(nameValue.name)) {
                // Values are trimmed in getField, so a field of spaces counts as empty.
                if (nameValue.value.isEmpty()) {
                    new AlertDialog.Builder(this)
                            .setTitle("Complete Profile")
                            .setMessage("Please provide a value for profile field " + nameValue.name)
                            .show();
                    return;
                }
            }
        }
        if (mItemList.getChildCount() < 1) {
            new AlertDialog.Builder(this)
                    .setTitle("Scan Items")
                    .setMessage("Scan at least one item before submitting.")
                    .show();
            return;
        }
        findViewById(R.id.submit).setVisibility(View.GONE);
        findViewById(R.id.cancel).setVisibility(View.VISIBLE);
        findViewById(R.id.confirm).setVisibility(View.VISIBLE);
        for (int i = 0; i < mProfileList.getChildCount(); ++i) {
            View child = mProfileList.getChildAt(i);
            child.findViewById(android.R.id.text1).setEnabled(false);
            View spinner = child.findViewById(android.R.id.input);
            if (spinner != null)
                spinner.setEnabled(false);
        }
        for (int i = 0; i < mItemList.getChildCount(); ++i) {
            View child = mItemList.getChildAt(i);
            child.findViewById(R.id.remove).setVisibility(View.GONE);
            child.findViewById(R.id.decrement).setVisibility(View.GONE);
            child.findViewById(R.id.increment).setVisibility(View.GONE);
            child.findViewById(R.id.note).setEnabled(false);
            child.findViewById(R.id.quantity).setEnabled(false);
            View addPhoto = child.findViewById(R.id.addPhoto);
            if (addPhoto != null)
                addPhoto.setVisibility(View.GONE);
        }
        findViewById(R.id.add_item).setVisibility(View.GONE);
        findViewById(R.id.notes).setEnabled(false);
    }

    /**
     * Leaves review mode and unlocks the screen again. The Customer ID row stays locked because it
     * comes from the account.
     */
    private void onCancelButton() {
        findViewById(R.id.submit).setVisibility(View.VISIBLE);
        findViewById(R.id.cancel).setVisibility(View.GONE);
        findViewById(R.id.confirm).setVisibility(View.GONE);
        for (int i = 0; i < mProfileList.getChildCount(); ++i) {
            ProfileFieldNameValue nameValue = getField(i);
            View child = mProfileList.getChildAt(i);
            if (!"Customer ID".equals(nameValue.name)) {
                child.findViewById(android.R.id.text1).setEnabled(true);
                View spinner = child.findViewById(android.R.id.input);
                if (spinner != null)
                    spinner.setEnabled(true);
            }
        }
        for (int i = 0; i < mItemList.getChildCount(); ++i) {
            View child = mItemList.getChildAt(i);
            child.findViewById(R.id.remove).setVisibility(View.VISIBLE);
            child.findViewById(R.id.decrement).setVisibility(View.VISIBLE);
            child.findViewById(R.id.increment).setVisibility(View.VISIBLE);
            child.findViewById(R.id.note).setEnabled(true);
            child.findViewById(R.id.quantity).setEnabled(true);
            View addPhoto = child.findViewById(R.id.addPhoto);
            if (addPhoto != null)
                addPhoto.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.add_item).setVisibility(View.VISIBLE);
        findViewById(R.id.notes).setEnabled(true);
    }

    /**
     * Builds the order from the screen, records it in history, clears the list and sends it. Rows
     * and notes are cleared before the send result arrives, so a failure leaves the order only in
     * history as pending.
     */
    private void onConfirm() {
        final ProgressDialog progress = ProgressDialog.show(this, "Please wait...", filterText("Sending order..."), true);
        // Saving the profile also clears the stored order state, so the rows sent here are not
        // replayed later.
        saveProfileFields();

        final Map<String, String> userInfo = new HashMap<String, String>();
        final Map<String, String> customFields = new HashMap<String, String>();

        for (int i = 0; i < mProfileList.getChildCount(); ++i) {
            ProfileFieldNameValue nameValue = getField(i);
            if (STANDARD_FIELDS.contains(nameValue.name)) {
                userInfo.put(nameValue.name, nameValue.value);
            } else {
                customFields.put(nameValue.name, nameValue.value);
            }
        }

        final List<ScanToListService.Order.Product> products = new ArrayList<ScanToListService.Order.Product>();
        for (int i = 0; i < mItemList.getChildCount(); ++i) {
            View item = mItemList.getChildAt(i);
            TextView tv = (TextView) item.findViewById(R.id.product);
            TextView qv = (TextView) item.findViewById(R.id.quantity);
            ImageView iv = (ImageView) item.findViewById(R.id.photo);
            // Layouts without a single photo view send no photo name.
            String photoName = iv != null ? (String) iv.getTag() : null;
            EditText nv = (EditText) item.findViewById(R.id.note);
            String productName = tv.getText().toString().trim();
            ScanToListProduct product = findProductData(productName);
            // A maximum quantity is sent only for consignment monthly counts of a known product.
            // Usage orders and normal lists send none.
            Integer maxQuantity = mIsConsignment && product != null ? product.quantity : null;
            maxQuantity = isDaily() ? null : maxQuantity;
            // A known product sends its SKU; an unknown one sends the scanned text as the SKU with
            // no name. An ordinary list scan of "012345" with no match sends name null and SKU
            // "012345".
            String sku;
            if (product != null) {
                sku = product.sku;
            } else {
                sku = productName;
                productName = null;
            }
            // consignment items send their name in the sku slot and no product name
            String orderName;
            String orderSku;
            if (mIsConsignment && productName != null) {
                orderName = null;
                orderSku = productName;
            } else {
                orderName = productName;
                orderSku = sku;
            }
            ViewGroup photosGroup = (ViewGroup) item.findViewById(R.id.photos);
            List<String> photos = null;
            // The photo list stays null when the row has no strip or the strip is empty.
            if (photosGroup != null && photosGroup.getChildCount() > 0) {
                photos = new ArrayList<String>();
                for (int j = 0; j < photosGroup.getChildCount(); ++j)
                    photos.add((String) photosGroup.getChildAt(j).getTag());
            }
            products.add(new ScanToListService.Order.Product(orderName, getQuantity(qv), nv.getText().toString(), photoName, orderSku, maxQuantity, photos));
        }
        final EditText notesTextView = (EditText) findViewById(R.id.notes);
        String notes = notesTextView.getText().toString();

        final ScanToListService.Order order = new ScanToListService.Order(getIntent().getStringExtra(EXTRA_EMAIL), userInfo, customFields, products, notes, hasJsonProductName(), getExtraSendOrderFields());
        // The order goes to history before it is sent, and the returned ID is used to mark it
        // complete once the send succeeds.
        final int orderId = ScanToListHistoryActivity.saveOrder(order, getOrderType(), this);
        mItemList.removeAllViews();
        notesTextView.setText(null);
        clearCustomFields();
        // A success marks the history entry complete even when the dialog has already closed. A
        // failure refreshes the menu so the pending count includes this order.
        ScanToListService.SendOrder(order, null, this, new Callback<String>() {
            @Override
            public void onSuccess(String result) {
                ScanToListHistoryActivity.markOrderComplete(orderId, getOrderType(), ScanToListActivity.this);
                if (!progress.isShowing())
                    return;
                progress.dismiss();
                new AlertDialog.Builder(ScanToListActivity.this)
                        .setTitle("Success")
                        .setMessage(filterText("Successfully submitted order"))
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onCancelButton();
                            }
                        })
                        .show();
            }

            @Override
            public void onFailure(Throwable t) {
                if (!progress.isShowing())
                    return;
                invalidateOptionsMenu();
                progress.dismiss();
                // An unknown host is reported as being offline; other errors show their message
                // through filterText.
                String err = t instanceof UnknownHostException
                        ? "The internet connection appears to be offline."
                        : filterText("Problem submitting order: " + t.getLocalizedMessage() + ".");
                new AlertDialog.Builder(ScanToListActivity.this)
                        .setTitle("Error")
                        .setMessage(err)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onCancelButton();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Empties the text of every custom field except Customer ID, and only when the resource flag
     * allows it. Spinner rows keep their selection because only the text box is cleared.
     */
    private void clearCustomFields() {
        if(!getResources().getBoolean(R.bool.drarivio_consignment_clear_custom_fields_after_order))
            return;
        for (int i = 0; i < mProfileList.getChildCount(); ++i) {
            ProfileFieldNameValue nameValue = getField(i);
            if (!STANDARD_FIELDS.contains(nameValue.name) && !"Customer ID".equals(nameValue.name))
                clearField(i);
        }
    }

    /**
     * Rewrites preferences as only the profile values plus the cached group list.
     */
    private void saveProfileFields() {
        SharedPreferences.Editor edit = getPreferences(MODE_PRIVATE).edit();
        // The group list is read before clearing so it can be written back; putString with null
        // removes the key.
        String groupList = getPreferences(MODE_PRIVATE).getString(PREFS_KEY_GROUP_LIST, null);

        // Because everything is cleared first, every profile field left in the list is written
        // back. Anything no longer on screen is lost; the cached group list from loadSpinner is
        // kept for loads that fail.
        edit.clear(); //removes every stored value, including the saved order state
        for (int i = 0; i < mProfileList.getChildCount(); ++i) {
            ProfileFieldNameValue nameValue = getField(i);
            edit.putString(PREFS_KEY_PROFILE + nameValue.name, nameValue.value);
        }
        edit.putString(PREFS_KEY_GROUP_LIST, groupList);

        edit.apply();
    }

    /**
     * Returns the field name taken from the hint and the value from the spinner's selection, or
     * else the trimmed text.
     */
    private ProfileFieldNameValue getField(int index) {
        View child = mProfileList.getChildAt(index);
        EditText textField = (EditText) child.findViewById(android.R.id.text1);
        String value = textField.getText().toString().trim();
        Spinner spinner = (Spinner) child.findViewById(android.R.id.input);
        if (spinner != null && spinner.getSelectedItem() != null)
            value = (String) spinner.getSelectedItem();
        return new ProfileFieldNameValue(textField.getHint().toString(), value);
    }

    /**
     * Empties only the text box; a spinner row keeps its selection.
     */
    private void clearField(int index) {
        View child = mProfileList.getChildAt(index);
        EditText textField = (EditText) child.findViewById(android.R.id.text1);
        textField.setText("");
    }

    /**
     * Hook for extra order fields; none are sent by default.
     */
    protected Map<String, String> getExtraSendOrderFields() {
        return null;
    }

    /**
     * Hook naming the order type that history uses to group saved orders; empty by default.
     */
    protected String getOrderType() {
        return "";
    }

    protected String getSubmitText() {
        return "Submit";
    }

    /**
     * Tells the order that rows carry names from a product file, which holds only when products
     * were loaded outside consignment mode.
     */
    private boolean hasJsonProductName() {
        return mProductData != null && !mIsConsignment;
    }

    /**
     * Shows a non-cancelable message that closes the activity when acknowledged.
     */
    private void exit(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ScanToListActivity.this.finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Hook to reword user-facing order messages; the text is returned unchanged by default.
     */
    protected String filterText(String msg){
        return msg;
    }

    /**
     * The name and value pair read from one profile row.
     */
    private static class ProfileFieldNameValue {
        final String name;
        final String value;

        public ProfileFieldNameValue(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * The order-in-progress shape written as JSON under KEY_JSON; comment holds the notes text.
     */
    private static class JsonState {
        /**
         * One saved row. Photos list the single photo first and then the strip photos, matching
         * the order used in onPause.
         */
        public static class Item {
            public final String name;
            public final String note;
            public final List<String> photos;
            public final int quantity;

            public Item(String name, String note, List<String> photos, int quantity) {
                this.name = name;
                this.note = note;
                this.photos = photos;
                this.quantity = quantity;
            }
        }

        public final List<Item> items;
        public final String comment;

        public JsonState(List<Item> items, String comment) {
            this.items = items;
            this.comment = comment;
        }
    }
}
