package com.drarivio.android.ui.activities;

import static com.drarivio.briefcase.KioskHelper.assertOpens;
import static com.drarivio.briefcase.KioskHelper.next;
import static com.drarivio.briefcase.KioskHelper.scan;
import static com.drarivio.briefcase.KioskHelper.signIn;
import static com.drarivio.briefcase.KioskHelper.useClientCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.drarivio.android.ui.R;
import com.drarivio.briefcase.KioskHelper;
import com.drarivio.sdk.entities.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** The flashlight, scan to URL and scan to check-in, each opened from its kiosk action. */
@RunWith(RobolectricTestRunner.class)
public class ScanActivitiesTest {

    private Activity screen;

    @Before
    public void openAScreen() {
        screen = Robolectric.buildActivity(DrarivioFragmentActivity.class).setup().get();
    }

    /** Runs the action and opens the screen it starts. */
    private <T extends Activity> T open(Class<T> activity, String name, String openAction) {
        return KioskHelper.open(activity, KioskHelper.run(screen, name, openAction));
    }

    @Test
    public void theToggleTurnsTheTorchOnAndOff() {
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics withFlash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(withFlash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(cameras).addCamera("1", withFlash);

        FlashlightActivity flashlight = open(FlashlightActivity.class, "Flashlight", "serviceName,getFlashlight");
        flashlight.findViewById(R.id.flashlight_toggle).performClick();
        assertTrue(shadowOf(cameras).getTorchMode("1"));
        flashlight.findViewById(R.id.flashlight_toggle).performClick();
        assertFalse(shadowOf(cameras).getTorchMode("1"));
    }

    @Test
    public void theScanFillsTheUrlAndOpensIt() {
        ScanToUrlActivity scanner = open(ScanToUrlActivity.class, "Look up", "action,scanToUrl;url_title,Part;scan_to_url,https://parts.example/?c=${scannedText}&t=${scannedType}");
        scan(scanner, "P-42");
        Intent page = next();
        assertOpens(WebViewActivity.class, page);
        assertEquals("https://parts.example/?c=P-42&t=QR_CODE", page.getDataString());
        assertEquals("Part", page.getStringExtra("EXTRA_ACTIVITY_TITLE"));
        assertFalse(page.hasExtra("EXTRA_SCANCODE_HEADER"));
        assertTrue(scanner.isFinishing());

        signIn();
        useClientCode("ROC");
        scanner = open(ScanToUrlActivity.class, "", "action,rocScanToPage;scan_to_page,lookup");
        scan(scanner, "P-43");
        page = next();
        assertEquals("https://roc.briefcase.example/app", page.getDataString());
        assertEquals("P-43", page.getStringExtra("EXTRA_SCANCODE_HEADER"));
        assertEquals("roc-user:roc-pass", page.getStringExtra("EXTRA_HTTPS_BASIC_AUTH"));
        assertTrue(page.getStringExtra("EXTRA_CUSTOM_HEADERS").contains("\"page\":\"lookup\""));

        scanner = open(ScanToUrlActivity.class, "", "action,scanToUrl;scan_to_url,https://parts.example/");
        scan(scanner, null);
        assertTrue(scanner.isFinishing());
        assertNull(next());
    }

    @Test
    public void aScannedLocationIdChecksInAndAnUnknownOneIsSaidSo() {
        ScanToCheckInActivity scanner = open(ScanToCheckInActivity.class, "", "action,scanToCheckIn");
        scan(scanner, "2");
        Intent details = next();
        assertOpens(LocationDetails.class, details);
        assertEquals(2, ((Location) details.getParcelableExtra("com.drarivio.android.ui.activities.LocationDetails.EXTRA_LOCATION")).id);
        assertTrue(details.getBooleanExtra("com.drarivio.private.intent.EXTRA_IS_CHECKIN", false));
        assertTrue(scanner.isFinishing());

        for (String code : new String[] {"99", "shelf"}) {
            scanner = open(ScanToCheckInActivity.class, "", "action,scanToCheckIn");
            scan(scanner, code);
            assertEquals("Unknown location: " + code, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            KioskHelper.idle();
            assertTrue(scanner.isFinishing());
        }
    }
}
