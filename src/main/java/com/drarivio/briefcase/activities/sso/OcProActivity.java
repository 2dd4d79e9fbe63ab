package com.drarivio.briefcase.activities.sso;

/**
 * The OC Pro sign-on page: SpiSsoActivity with a login URL only.
 */
public class OcProActivity extends SpiSsoActivity {
}
