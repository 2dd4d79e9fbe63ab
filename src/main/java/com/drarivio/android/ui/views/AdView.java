/*
 * Shows a rotating banner ad in a frame, using the built-in Drarivio image provider and any other
 * providers registered by name. Weights per provider name and the cycle length come from settings
 * once, when the class loads. Each cycle removes the current child, picks a provider by weighted
 * random choice, and adds the view that provider returns so it fills the frame. Cycling starts on
 * attach when the view is visible, or on any setAdContext call while banners are enabled.
 * Detaching cancels the next pending cycle.
 */
package com.drarivio.android.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.drarivio.android.ui.R;
import com.drarivio.sdk.entities.Ad;
import com.drarivio.sdk.entities.DrarivioMap;
import com.drarivio.sdk.services.AdsService;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.Settings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeSet;

public class AdView extends FrameLayout {
    static final Random sRand = new Random();
    /**
     * Registered providers, keyed by the names used in the percentage setting; registering a name
     * again replaces the earlier provider.
     */
    static final HashMap<String,Provider> sProviders = new HashMap<>();


    static DrarivioMap sAdPercentages;
    static long sCycleTimeSeconds;

    static final TreeSet<String> sProviderNames;

    static {
        Settings settings = null;

        // Settings may not be initialised yet when this class loads. In that case the defaults
        // apply: all weight to Drarivio and a 60 second cycle.
        try {
            settings = Drarivio.getSettings();
        } catch( Exception e ) {
            // If settings aren't initialized
        }

        if( settings != null ) {
            sAdPercentages = new DrarivioMap( settings.getString( "adPercentages", "Drarivio,100" ) );
            sCycleTimeSeconds = settings.getLong( "adCycleTimeInSeconds", 60 );
        } else {
            sAdPercentages = new DrarivioMap( "Drarivio,100" );
            sCycleTimeSeconds = 60;
        }

        // Sorted copy of the weighted names, taken once, so the cumulative walk in nextAdView
        // always follows the same order; a provider registered under a name missing here is never
        // chosen.
        sProviderNames = new TreeSet<>( sAdPercentages.map().keySet() );

        // Add the default provider, which is Drarivio
        addProvider( DrarivioAdView.PROVIDER_NAME, new Provider() {
            @Override
            public View getView( final Context context, final String adContext ) {
                DrarivioAdView adView = new DrarivioAdView( context );
                adView.setAdContext( adContext );
                return adView;
            }
        });
    }

    /**
     * Passed to every provider as the ad context; it stays null unless set by attribute or
     * setAdContext.
     */
    private String mAdContext = null;

    public AdView( Context context ) {
        this( context, null );
    }

    public AdView( Context context, AttributeSet attrs ) {
        this( context, attrs, 0 );
    }

    public AdView( Context context, AttributeSet attrs, int defStyleAttr ) {
        super(context, attrs, defStyleAttr);

        // Get the context of this ad.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AdView);
        // The XML attribute is optional; when it is absent the current value is kept.
        String adContext = a.getString( R.styleable.AdView_ad_context );
        if( adContext != null ) {
            mAdContext = adContext;
        }

        a.recycle();
    }

    /**
     * Static and shared by every AdView; a registration made after an ad was picked takes effect
     * from the next cycle.
     */
    public static void addProvider( String name, Provider provider ) {
        sProviders.put( name, provider );
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Cycling starts only if the view is visible when attached, replacing a cycle that
        // setAdContext started before the attach.
        if( getVisibility() == View.VISIBLE ) {
            mHandler.removeCallbacks( mRunnable );
            mRunnable.run();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Only the pending cycle is cancelled; the ad view already shown stays as a child.
        mHandler.removeCallbacks( mRunnable );
    }

    /**
     * Restarts the cycle at once, even when the view is not attached, so the new context is used
     * from the first ad onward.
     */
    public void setAdContext( final String adContext ) {
        mAdContext = adContext;

        // Don't need to run the runnable if the ads are disabled.
        if( !Drarivio.getSettings().getBoolean( "adBannersEnabled", true ) ) {
            return;
        }

        mHandler.removeCallbacks(mRunnable);
        mRunnable.run();
    }


    /**
     * Draws 0 to 99 and walks the sorted names, summing weights until the draw falls below the
     * sum; with A=30 and Drarivio=70, a draw of 45 passes A at 30 and picks Drarivio at 100; if
     * the weights total under 100, a draw beyond the total returns null.
     */
    private View nextAdView() {
        final int percent = sRand.nextInt( 100 );
        int cumulativePercent = 0;

        for( String name : sProviderNames ) {
            cumulativePercent += sAdPercentages.getInt( name, 0 );

            if( percent < cumulativePercent ) {
                Provider provider = sProviders.get( name );
                return provider != null ? provider.getView( getContext(), mAdContext ) : null;
            }
        }

        return null;
    }

    /**
     * The no-argument Handler is bound to the looper of the thread that builds the view, so cycles
     * run on that thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * Loads an ad and then reposts itself, so one run call starts an endless cycle until the
     * callbacks are removed.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            loadAd();
            mHandler.postDelayed( this, sCycleTimeSeconds * 1000 );
        }
    };


    /**
     * In the layout editor, or with banners disabled, nothing changes, but the runnable still
     * reposts and checks again next cycle.
     */
    private void loadAd() {
        if( isInEditMode() || !Drarivio.getSettings().getBoolean( "adBannersEnabled", true ) ) {
            return;
        }

        // Children are cleared before the pick, so a null pick leaves the frame empty for that
        // cycle.
        removeAllViews();
        View view = nextAdView();
        if( view != null ) {
            addView( view, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT ) );
        }
    }

    /**
     * Built-in provider view that requests one banner for its context, shows its image and hides
     * itself when no ad arrives.
     */
    private static class DrarivioAdView extends AppCompatImageView implements View.OnClickListener {
        static final String PROVIDER_NAME = "Drarivio";
        private Ad          mAd;

        public DrarivioAdView( Context context ) {
            this( context, null );
        }

        public DrarivioAdView( Context context, AttributeSet attrs ) {
            this( context, attrs, 0 );
        }

        public DrarivioAdView( Context context, AttributeSet attrs, int defStyle ) {
            super(context, attrs, defStyle);

            setOnClickListener( this );

            // Set the minimum height to 50dp
            float px50 = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics() );
            // The 50dp floor is converted to pixels, e.g. 100 pixels at a density of 2.0.
            setMinimumHeight( (int)px50 );
        }

        public void setAdContext( String adContext ) {
            // The request is asynchronous; until it succeeds mAd stays null and clicks are
            // ignored.
            AdsService.getAd( adContext, AdsService.Type.AD_BANNER, new Callback<Ad>() {
                @Override
                public void onSuccess( Ad ad ) {
                    mAd = ad;

                    if( ad != null ) {
                        // Load the ad image. Once loaded, make the width
                        // of the view match the parent and then resize the
                        // view's height to keep the same aspect ratio.
                        ImageLoader.getInstance().displayImage(ad.getImage().getUrl(),
                                DrarivioAdView.this, new ImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted( String imageUri, View view ) {
                                    }

                                    @Override
                                    public void onLoadingFailed( String imageUri, View view, FailReason failReason ) {
                                    }

                                    @Override
                                    public void onLoadingComplete( String imageUri, View view, Bitmap loadedImage ) {
                                        // The height follows the view width, e.g. a 540x100 image
                                        // in a 1080 pixel wide view gives scale 2.0 and a height
                                        // of 200.
                                        final double scale = (double)getWidth() / (double)loadedImage.getWidth();
                                        getLayoutParams().height = (int)( loadedImage.getHeight() * scale );
                                    }

                                    @Override
                                    public void onLoadingCancelled( String imageUri, View view ) {
                                    }
                                } ) ;
                    } else {
                        setVisibility( GONE );
                    }
                }

                @Override
                public void onFailure( Throwable t ) {
                    // Hide this and don't retry.
                    setVisibility( GONE );
                }
            });
        }

        @Override
        public void onClick( View v ) {
            // A click before the ad arrives, or after a null ad, does nothing.
            if( mAd == null ) {
                return;
            }

            AdClickHandler.handleClick( mAd.getId(), mAd.getClickToUrl(), mAd.getClickToCall(), getContext() );
        }
    }

    /**
     * Returns the view to show for a context, which may be null; returning null leaves the frame
     * empty for that cycle.
     */
    public interface Provider {
        View getView( Context context, String adContext );
    }
}
