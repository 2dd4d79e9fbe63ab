package com.drarivio.briefcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.WebViewActivity;
import com.drarivio.android.ui.fragments.WebViewFragment;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.UsersService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPageTest.PostingWebView.class)
public class WebPageTest {

    /** The host's WebView, also keeping what the page posts. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        String postedUrl;
        byte[] posted;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            posted = data;
        }
    }

    public static class ListeningActivity extends WebViewActivity implements WebViewFragment.PageLoadedListener {
        String loaded;

        @Override
        public void onPageLoaded(WebView view, String url) {
            loaded = url;
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity open(Class<? extends Activity> cls, Intent intent) {
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    private static PostingWebView shadow(WebView webView) {
        return Shadow.extract(webView);
    }

    @Test
    public void opensThePageWithTheUsersValues() {
        Drarivio.setUser("alice", "briefcase1", Drarivio.SocialType.NONE, false);
        UsersService.getUser("alice", null);
        idle();
        Intent intent = new Intent().putExtra(WebViewFragment.EXTRA_WEB_URL, "https://shop.example/p?c=${attr1}&t=${token}&x=${nope}")
                .putExtra(WebViewFragment.EXTRA_CUSTOM_COOKIE, "sid=42")
                .putExtra(WebViewFragment.EXTRA_BACKGROUND_COLOR_HEX, "#112233");
        ListeningActivity activity = (ListeningActivity) open(ListeningActivity.class, intent);
        WebView webView = webView(activity);

        String url = "https://shop.example/p?c=C-1001&t=" + Drarivio.getToken().getToken() + "&x=";
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" Briefcase/1.0"));
        assertEquals("sid=42", CookieManager.getInstance().getCookie("https://shop.example/"));
        assertEquals(Color.parseColor("#112233"), shadowOf(webView).getBackgroundColor());

        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertEquals(url, activity.loaded);
        assertEquals(webView.getTitle(), ((AppCompatActivity) activity).getSupportActionBar().getTitle());
    }

    @Test
    public void postsOrShowsAPdfInTheViewer() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/a.pdf"))
                .putExtra(WebViewFragment.EXTRA_CUSTOM_USER_AGENT, "Kiosk/2");
        WebView webView = webView(open(WebViewActivity.class, intent));
        assertEquals("https://docs.google.com/viewer?url=https://docs.example/a.pdf", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Kiosk/2", webView.getSettings().getUserAgentString());

        intent = new Intent().putExtra(WebViewFragment.EXTRA_WEB_URL, "https://shop.example/order")
                .putExtra(WebViewFragment.EXTRA_POST_DATA, "sku=7");
        webView = webView(open(WebViewActivity.class, intent));
        assertEquals("https://shop.example/order", shadow(webView).postedUrl);
        assertEquals("sku=7", new String(shadow(webView).posted));
    }
}
