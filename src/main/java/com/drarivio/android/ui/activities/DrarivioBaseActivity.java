package com.drarivio.android.ui.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.views.AdView;
import com.drarivio.sdk.services.MetricsService;
import com.drarivio.sdk.services.Drarivio;

/**
 * This base class provides common functionality for all Drarivio activities.
 */
public class DrarivioBaseActivity extends AppCompatActivity
{

  /**
   * Intent extra when starting activity that hides the ads. Requires a boolean value - if true, the ad is hidden.
   */
  public static final String EXTRA_HIDE_ADS = "EXTRA_HIDE_ADS";

  /**
   * Activity extra that defines the metric name.
   */
  public static final String EXTRA_ACTIVITY_METRIC_NAME = "EXTRA_ACTIVITY_METRIC_NAME";

  /**
   * Activity extra that defines the activity title.
   */
  public static final String EXTRA_ACTIVITY_TITLE = "EXTRA_ACTIVITY_TITLE";

  /**
   * Activity extra that defines the context for ad calls.
   */
  public static final String EXTRA_ACTIVITY_AD_CONTEXT = "EXTRA_ACTIVITY_AD_CONTEXT";

  /**
   * Page name, ad context and title each fall back to another when null; null means "not set", and
   * a null page name disables the enter/exit metrics.
   */
  private String mPageName = null;
  private String mAdContext = null;
  private String mPageTitle = null;

  private ProgressDialog mProgressDialog = null;

  @SuppressLint("SourceLockedOrientationActivity")
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // Subclasses may call setPageName before super.onCreate, so mPageName can already hold a value
    // here; the intent extra below replaces it.
    super.onCreate(savedInstanceState);

    // subclass calls setPageName if needed, but if an Intent param is passed in it will override it
    if (getIntent().hasExtra(EXTRA_ACTIVITY_METRIC_NAME))
    {
      // Goes through setPageName, so the ad context also takes this name when no ad context was
      // set earlier.
      setPageName(getIntent().getStringExtra(EXTRA_ACTIVITY_METRIC_NAME));
    }

    if (getIntent().hasExtra(EXTRA_ACTIVITY_TITLE))
    {
      mPageTitle = getIntent().getStringExtra(EXTRA_ACTIVITY_TITLE);
      // The title doubles as the page name only when neither the subclass nor the metric extra
      // supplied one.
      if (mPageName == null)
      {
        mPageName = mPageTitle;
      }
    }
    // May still leave the title null when no name or title exists at all.
    if (mPageTitle == null)
    {
      mPageTitle = mPageName;
    }

    if (getIntent().hasExtra(EXTRA_ACTIVITY_AD_CONTEXT))
    {
      mAdContext = getIntent().getStringExtra(EXTRA_ACTIVITY_AD_CONTEXT);
    }

    // if ad context wasn't set, set it to the page name
    if (mAdContext == null)
    {
      mAdContext = mPageName;
    }

    // send metric
    if (mPageName != null && sendAdsAndMetrics())
    {
      // Sent under the same condition as EXIT_PAGE in onDestroy, so enter and exit events stay
      // paired.
      MetricsService.send(MetricsService.Type.ENTER_PAGE, mPageName, this, null);
    }

    // configure the screen orientation
    if (getResources().getBoolean(R.bool.drarivio_all_pages_portrait))
    {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // keep the screen on if configured
    if (getResources().getBoolean(R.bool.drarivio_screen_always_on))
    {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // NOTE: subclasses must call setContentView
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    // set up the ad view
    Boolean hideAds = getIntent().getBooleanExtra(EXTRA_HIDE_ADS, false);

    // The hide-ads extra defaults to false; fragment activities never show ads regardless of the
    // extra.
    if (!hideAds && sendAdsAndMetrics())
    {
      AdView adView;

      if (getResources().getBoolean(R.bool.drarivio_ad_on_top))
      {
        adView = (AdView) findViewById(R.id.top_adview);
      }
      else
      {
        adView = (AdView) findViewById(R.id.bottom_adview);
      }

      // Layouts without the chosen ad view id simply show no ad.
      if (adView != null)
      {
        adView.setVisibility(View.VISIBLE);

        if (mAdContext != null)
        {
          adView.setAdContext(mAdContext);
        }
      }

    }

    // Runs on every resume, so a changed "primaryColor" setting takes effect when returning to the
    // screen.
    updateActionBarColor();

    if (getSupportActionBar() != null)
    {
      // Fragment activities skip this; DrarivioFragmentActivity sets its title from the title extra
      // itself.
      if (mPageTitle != null && sendAdsAndMetrics())
      {
        getSupportActionBar().setTitle(mPageTitle);
      }
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setHomeButtonEnabled(true);
    }
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    // Dismissed here so no dialog outlives the activity window.
    if (mProgressDialog != null)
    {
      mProgressDialog.dismiss();
      mProgressDialog = null;
    }

    if (mPageName != null && sendAdsAndMetrics())
    {
      MetricsService.send(MetricsService.Type.EXIT_PAGE, mPageName, this, null);
    }
  }

  /**
   * Respond to the action bar's Up/Home button
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case android.R.id.home:
        // Up is routed through onBackPressed so subclass overrides, such as fragment back
        // handling, also apply to Up.
        onBackPressed();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  protected void setPageName(String pageName)
  {
    mPageName = pageName;
    // Only fills an unset ad context, so a value from setAdContext or the intent extra is kept
    // whatever the call order.
    if (mAdContext == null)
    {
      mAdContext = pageName;
    }
  }

  protected void setAdContext(String context)
  {
    mAdContext = context;
  }

  protected String getPageName()
  {
    return mPageName;
  }

  protected void setPageTitle(String pageTitle)
  {
    mPageTitle = pageTitle;
  }

  /**
   * Sets the action bar color based on the Drarivio settings
   */
  protected void updateActionBarColor()
  {
    if (getSupportActionBar() != null)
    {
      // The resource color is the default; the settings string replaces it only when
      // Color.parseColor accepts it, and unparseable values keep the default.
      int primaryColor = getResources().getColor(R.color.primary);
      String primaryColorStr = Drarivio.getSettings().getString("primaryColor", null);
      if (primaryColorStr != null)
      {
        try
        {
          primaryColor = Color.parseColor(primaryColorStr);
        }
        catch (IllegalArgumentException e)
        {
        }
      }
      getSupportActionBar().setBackgroundDrawable(new ColorDrawable(primaryColor));
    }
  }

  /**
   * Fragment activities don't send ads and metrics.
   */
  private boolean sendAdsAndMetrics()
  {
    // Covers every subclass of DrarivioFragmentActivity too.
    if (this instanceof DrarivioFragmentActivity)
    {
      return false;
    }

    return true;
  }

  protected void setProgressDialog(ProgressDialog progressDialog)
  {
    // Any previous dialog is dismissed first; passing null just dismisses the current one.
    if (mProgressDialog != null)
    {
      mProgressDialog.dismiss();
    }

    mProgressDialog = progressDialog;
  }

  protected ProgressDialog getProgressDialog()
  {
    return mProgressDialog;
  }
}
