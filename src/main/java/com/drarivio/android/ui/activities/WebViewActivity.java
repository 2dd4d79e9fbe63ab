/*
 * Hosts one WebViewFragment and forwards URL loads and header settings to it. The fragment's
 * arguments are the intent's data string under "EXTRA_WEB_URL" plus all intent extras.
 */
package com.drarivio.android.ui.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.drarivio.android.ui.fragments.WebViewFragment;

public class WebViewActivity extends DrarivioFragmentActivity {

    private WebViewFragment mBaseFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is built only when there is no saved state; a recreated activity takes
        // back the restored one.
        if(savedInstanceState == null) {
            Bundle bundle = new Bundle();
            // The data URI is added first, so an extra with the same "EXTRA_WEB_URL" key from
            // putAll replaces it.
            if(getIntent().getDataString() != null)
                bundle.putString("EXTRA_WEB_URL", getIntent().getDataString());
            if(getIntent() != null && getIntent().getExtras() != null)
                bundle.putAll(getIntent().getExtras());
            setFragment(mBaseFragment = (WebViewFragment)Fragment.instantiate(this, WebViewFragment.class.getName(), bundle));
        } else {
            // After recreation, the restored fragment is looked up under its class name as the
            // tag.
            mBaseFragment = (WebViewFragment)getSupportFragmentManager().findFragmentByTag(WebViewFragment.class.getName());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button closes the activity instead of moving up the navigation stack.
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each forwarding method relies on mBaseFragment having been set in onCreate.
     */
    public void loadUrl(String url) {
        mBaseFragment.loadUrl(url);
    }

    public void loadUrl(String url, byte[] postData) {
        mBaseFragment.loadUrl(url, postData);
    }

    public void setScancodeHeader(String scancode) {
        mBaseFragment.setScancodeHeader(scancode);
    }

    public void setHeadersJson(String customHeaders) {
        mBaseFragment.setHeadersJson(customHeaders);
    }
}
