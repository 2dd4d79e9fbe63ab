package com.drarivio.briefcase.activities.sso;

// Shell: the sign-on page is not loaded yet.
public class ASDealerNetActivity extends SpiSsoActivity {
}
