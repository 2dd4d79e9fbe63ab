/*
 * Finds the first camera that reports a flash and lets a toggle switch its torch. The camera id is
 * looked up once in onCreate and captured by the toggle's listener; with no such camera the id is
 * null and the toggle is disabled, so the user cannot switch it.
 */
package com.drarivio.android.ui.activities;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;

import com.drarivio.android.ui.R;

/**
 * A toggle that turns the torch of the first camera with a flash on and off.
 */
public class FlashlightActivity extends DrarivioBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flashlight);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        final CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        final String cameraId = findFlash(cameraManager);
        ToggleButton toggle = (ToggleButton) findViewById(R.id.flashlight_toggle);
        // Without a flash there is nothing to turn on.
        toggle.setEnabled(cameraId != null);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean on) {
                try {
                    cameraManager.setTorchMode(cameraId, on);
                } catch (CameraAccessException e) {
                    // Unchecking calls this listener again with on false; if that call fails too,
                    // the button is already unchecked and nothing more happens.
                    button.setChecked(false);
                }
            }
        });
    }

    /**
     * Returns the id of the first camera whose FLASH_INFO_AVAILABLE is true, or null when none has
     * one or the camera list cannot be read; Boolean.TRUE.equals treats a missing value as no
     * flash.
     */
    private static String findFlash(CameraManager cameraManager) {
        try {
            for (String cameraId : cameraManager.getCameraIdList()) {
                if (Boolean.TRUE.equals(cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                    return cameraId;
                }
            }
        } catch (CameraAccessException e) {
        }
        return null;
    }
}
