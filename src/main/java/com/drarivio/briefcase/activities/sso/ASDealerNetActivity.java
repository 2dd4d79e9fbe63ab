package com.drarivio.briefcase.activities.sso;

/**
 * The AS DealerNet sign-on page: SpiSsoActivity with a login URL only.
 */
public class ASDealerNetActivity extends SpiSsoActivity {
}
