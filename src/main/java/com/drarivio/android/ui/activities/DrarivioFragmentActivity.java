/*
 * Hosts a single fragment chosen at runtime. onCreate inflates the layout from getLayout and
 * installs the toolbar as the action bar. When the fragment class name extra is present, it
 * instantiates that class with the intent's extras as arguments and places it in the
 * android.R.id.custom container, tagged with the class name. The base class's sendAdsAndMetrics
 * returns false for this class and every subclass, so no metrics, ad view or base title are
 * applied. Back presses are first offered to a DrarivioBaseFragment in the container.
 */
package com.drarivio.android.ui.activities;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.fragments.DrarivioBaseFragment;

/**
 * Activity that displays a single fragment. Instantiate with the appropriate intent extras.
 */
public class DrarivioFragmentActivity extends DrarivioBaseActivity
{
  /**
   * Extra that defines the class name of the {@link Fragment} to instantiate
   */
  public static final String EXTRA_FRAGMENT_CLASS_NAME = "EXTRA_FRAGMENT_CLASS_NAME";

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Subclasses can supply another layout through getLayout, but it must still contain
    // R.id.toolbar and a container with id android.R.id.custom.
    setContentView(getLayout());

    // replace any app compat action bar with the toolbar
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    if (getSupportActionBar() != null)
    {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);

      if (getIntent().hasExtra(EXTRA_ACTIVITY_TITLE))
      {
        getSupportActionBar().setTitle(getIntent().getStringExtra(EXTRA_ACTIVITY_TITLE));
      }
    }

    if (getIntent().hasExtra(EXTRA_FRAGMENT_CLASS_NAME))
    {
      String fragmentClassName = getIntent().getStringExtra(EXTRA_FRAGMENT_CLASS_NAME);

      // The class name doubles as the tag, so a fragment already registered under it is found here
      // and a second copy is not added.
      if (getSupportFragmentManager().findFragmentByTag(fragmentClassName) != null)
      {
        // nothing to do -- fragment has already been instantiated
        return;
      }

      Fragment fragment = null;
      try
      {
        // Any failure, such as an unknown class name, becomes a RuntimeException that aborts
        // onCreate.
        fragment = Fragment.instantiate(this, fragmentClassName, getIntent().getExtras());
      }
      catch (Exception e)
      {
        throw new RuntimeException("Error instantiating fragment named: " + fragmentClassName, e);
      }
      setFragment(fragment, fragmentClassName);
    }
  }

  protected int getLayout()
  {
    return R.layout.activity_fragment;
  }

  public void setFragment(Fragment fragment)
  {
    setFragment(fragment, fragment.getClass().getName());
  }

  public void setFragment(Fragment fragment, String tag)
  {
    FragmentManager fragMgr = getSupportFragmentManager();
    FragmentTransaction fragTx = fragMgr.beginTransaction();
    // replace removes whatever fragment is currently in the container before adding the new one
    // under the given tag.
    fragTx.replace(android.R.id.custom, fragment, tag);
    fragTx.commit();
  }

  @Override
  public void onBackPressed()
  {
    Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.custom);
    // Only a DrarivioBaseFragment whose overrideBackButton returns true consumes the press; any
    // other fragment, or none, falls through to normal back handling.
    if (fragment instanceof DrarivioBaseFragment)
    {
      DrarivioBaseFragment baseFragment = (DrarivioBaseFragment) fragment;

      if (baseFragment.overrideBackButton())
      {
        baseFragment.onBackButton();
        return;
      }
    }
    super.onBackPressed();
  }
}
