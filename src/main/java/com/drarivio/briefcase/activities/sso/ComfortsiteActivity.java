package com.drarivio.briefcase.activities.sso;

/**
 * The Comfortsite sign-on page: SpiSsoActivity with a login URL only.
 */
public class ComfortsiteActivity extends SpiSsoActivity {
}
