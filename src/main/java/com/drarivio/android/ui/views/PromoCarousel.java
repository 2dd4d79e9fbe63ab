/*
 * Shows promo images from PromosService's "Home" placement in a ViewPager and advances through
 * them on a timer. Each promo becomes an ImageView paired with its Promos in a PromoImage, and
 * that PromoImage is the key object the adapter hands the pager for the page. Attaching to a
 * window sets the page margin and calls updatePromosAds. On success, updatePromosAds swaps the
 * previously fetched pages for new ones; on failure it installs a one-page default adapter. Each
 * scroll callback restarts a delayed runnable that moves to the next page, and selecting a page
 * can send a view metric.
 */
package com.drarivio.android.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.drarivio.android.ui.R;
import com.drarivio.sdk.entities.Promos;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.MetricsService;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.PromosService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A view for displaying a Drarivio-filled promo ad carousel.
 */
public class PromoCarousel extends ViewPager {
	
	/**
	 * Pairs a page's view with its promo; promo is null for default and addImage pages, which
	 * turns off both the click action and the view metric.
	 */
	private static class PromoImage {
		public final ImageView imageView;
		public final Promos promo;
		
		public PromoImage(final ImageView imageView, final Promos promo) {
			this.imageView = imageView;
			this.promo = promo;
		}
	}
	
	/**
	 * Uses the list it is given directly rather than a copy, so addAll, addItem and removeAll
	 * change that same list before notifying the pager.
	 */
	private static class ViewPageItemAdapter extends PagerAdapter {
		
		private final List<PromoImage> contents;
		private final Context context;
		
		public ViewPageItemAdapter(final List<PromoImage> contents, final Context context) {
			this.contents = contents;
			this.context = context;
		}
		
		public void addAll(final Collection<PromoImage> images) {
			this.contents.addAll(images);
			this.notifyDataSetChanged();
		}
		
		public void addItem(final int position, final PromoImage child) {
			this.contents.add(position, child);
			this.notifyDataSetChanged();
		}
		
		public void removeAll(final Collection<PromoImage> images) {
			this.contents.removeAll(images);
			this.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return this.contents.size();
		}
		
		/**
		 * The pager's key object is the PromoImage, so a page view belongs to it only when it is
		 * that PromoImage's own ImageView.
		 */
		@Override public boolean isViewFromObject(View view, Object object) {
			if(object instanceof PromoImage) {
				PromoImage image = (PromoImage)object;
				return image.imageView.equals(view);
			}
			return false;
		}
		
		public PromoImage getItem(final int position) {
			return this.contents.get(position);
		}
		
		@Override
		public int getItemPosition(final Object object) {
			// Use this in conjunction with notifyDataSetChanged() to completely
			// regenerate the views if the Adapter is empty
			if(this.contents.isEmpty()) {
				// When the list is empty, every page is reported gone so the pager drops them all.
				// Otherwise a page moves to its image's current position, or goes once it is removed.
				return POSITION_NONE;
			}
			// PromoImage does not override equals, so this is an identity lookup; a PromoImage
			// that removeAll took out returns -1 and its page is dropped.
			final int position = this.contents.indexOf(object);
			return position >= 0 ? position : POSITION_NONE;
		}
		
		/**
		 * The page's view leaves the pager. instantiateItem also detaches a view from any old parent
		 * before adding it again.
		 */
		@Override public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(((PromoImage)object).imageView);
		}
		
		/**
		 * ImageViews are created once and reused each time a page is rebuilt, so the click
		 * listener is set again here and the view is detached from any former parent, because a
		 * view that still has a parent cannot be added again.
		 */
		@Override public Object instantiateItem(ViewGroup container, int position) {
			final PromoImage promoImage = this.contents.get(position);
			promoImage.imageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(final View view) {
					if(promoImage.promo == null) {
						return;
					}
					// Passes the promo id, its click-through URL and call value, and the adapter's
					// context to AdClickHandler.
					AdClickHandler.handleClick(promoImage.promo.getId(), promoImage.promo.getClickToUrl(), promoImage.promo.getClickToCall(), context);
				}
			});
			ViewParent existingParent = promoImage.imageView.getParent();
			if(existingParent != null) {
				((ViewGroup)existingParent).removeView(promoImage.imageView);
			}
			container.addView(promoImage.imageView);
			return promoImage;
		}
	}
	
	/**
	 * Shared by every image load: it caches in memory and on disk, follows EXIF orientation, and
	 * decodes to RGB_565, which uses 2 bytes per pixel instead of ARGB_8888's 4 and keeps no
	 * alpha.
	 */
	private static final DisplayImageOptions options = new DisplayImageOptions.Builder()
	.cacheInMemory(true)
	.cacheOnDisk(true)
	.considerExifParams(true)
	.bitmapConfig(Bitmap.Config.RGB_565)
	.build();
	
	/**
	 * Delay between automatic page advances, in seconds; updatePromosAds reloads it from settings,
	 * with 8 as the default.
	 */
	private int mPromoCycleTimeInSeconds = 8;
	private ImageView.ScaleType mScaleType = ImageView.ScaleType.FIT_CENTER;
	/**
	 * Bound to the main looper, so the auto-advance runnable always changes pages on the UI
	 * thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Moves to the next page and wraps at the end; with 3 pages, current item 2 goes to 0 and item
	 * 1 goes to 2.
	 */
	private final Runnable mRunnable = new Runnable() {
		
		@Override
		public void run() {
			if(getAdapter() == null) {
				return;
			}
			if(getCurrentItem() == getAdapter().getCount() - 1) {
				setCurrentItem(0);
			} else {
				setCurrentItem(getCurrentItem() + 1);
			}
		}
	};
	
	/**
	 * Holds the pages from the latest successful fetch, so that the next refresh removes exactly
	 * these and keeps pages inserted by addImage.
	 */
	private final List<PromoImage> mLoadedImages = new ArrayList<>();
	
	/**
	 * Creates a new PromoCarousel with the given Context.
	 * @param context the current Context
	 */
	public PromoCarousel(Context context) {
		super(context);
		// Installs an empty adapter right away, so addImage and the page listener find one before
		// any fetch completes.
		this.setAdapter(new ViewPageItemAdapter(new ArrayList<PromoImage>(), this.getContext()));
		this.addOnPromoSelectedListener();
	}
	
	/**
	 * Creates a new PromoCarousel with the given Context and attributes.
	 * @param context the current Context
	 * @param attrs the AttributeSet
	 */
	public PromoCarousel(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setAdapter(new ViewPageItemAdapter(new ArrayList<PromoImage>(), this.getContext()));
		this.addOnPromoSelectedListener();
	}
	
	/**
	 * The settings flag is read once, at construction; when it is false, no listener is registered
	 * and no view metrics are sent.
	 */
	private void addOnPromoSelectedListener() {
		if(!(Drarivio.getSettings().getBoolean("viewPromoMetricEnabled", true))) {
			// Not collecting metrics
			return;
		}
		this.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Looks up the promo through the adapter's list; default pages have a null promo
				// and send nothing.
				Promos promo = ((ViewPageItemAdapter)getAdapter()).getItem(position).promo;
				if(promo != null) {
					MetricsService.send(MetricsService.Type.VIEW_PROMO, Long.toString(promo.getId()), PromoCarousel.this.getContext(), null);
				}
			}
			
		});
	}
	
	/**
	 * Sets the ScaleType that should be used within the PromoCarousel's ImageViews.
	 * @param scaleType the ScaleType to set
	 */
	public void setScaleType(ImageView.ScaleType scaleType) {
		this.mScaleType = scaleType;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// 50-pixel gap between neighbouring pages.
		this.setPageMargin(50);
		this.updatePromosAds();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		this.mHandler.removeCallbacks(this.mRunnable);
	}
	
	/**
	 * Refreshes the PromoCarousel's promo ads.
	 */
	public void updatePromosAds() {
		// Cancels any pending advance so the old timer cannot fire while the pages are being
		// replaced.
		this.mHandler.removeCallbacks(this.mRunnable);
		this.mPromoCycleTimeInSeconds = Drarivio.getSettings().getInt("promoCycleTimeInSeconds", 8);
		// Removes the old fetched pages at once, so stale promos are not shown while the request
		// is pending.
		if(!(this.mLoadedImages.isEmpty())) {
			((ViewPageItemAdapter)this.getAdapter()).removeAll(this.mLoadedImages);
			this.mLoadedImages.clear();
		}
		PromosService.getPromos("Home", new Callback<List<Promos>>() {
			
			@Override public void onSuccess(List<Promos> result) {
				List<PromoImage> images = new ArrayList<>();
				for(Promos promo : result) {
					// Each view shows the bundled default drawable until ImageLoader replaces it
					// with the promo image.
					ImageView view = new ImageView(PromoCarousel.this.getContext());
					view.setScaleType(PromoCarousel.this.mScaleType);
					view.setImageResource(R.drawable.promo_default);
					ImageLoader.getInstance().displayImage(promo.getImage().getUrl(), view, PromoCarousel.options);
					images.add(new PromoImage(view, promo));
				}
				// An earlier refresh that answered meanwhile loaded pages too: they go. Keep track of
				// loaded images so they can be removed on the next refresh.
				((ViewPageItemAdapter)getAdapter()).removeAll(PromoCarousel.this.mLoadedImages);
				PromoCarousel.this.mLoadedImages.clear();
				PromoCarousel.this.mLoadedImages.addAll(images);
				((ViewPageItemAdapter)getAdapter()).addAll(images);
				PromoCarousel.this.setCurrentItem(0);
			}
			
			// Builds a single page with no promo, showing the default drawable or the configured
			// fallback URL. It replaces the whole adapter, so pages added earlier through addImage
			// are no longer shown.
			@Override public void onFailure(Throwable t) {
				List<PromoImage> images = new ArrayList<>();
				ImageView view = new ImageView(PromoCarousel.this.getContext());
				view.setScaleType(PromoCarousel.this.mScaleType);
				view.setImageResource(R.drawable.promo_default);
				if(Drarivio.getSettings().hasKey("defaultPromoImageUrl")) {
					ImageLoader.getInstance().displayImage(Drarivio.getSettings().getString("defaultPromoImageUrl", ""), view, PromoCarousel.options);
				}
				images.add(new PromoImage(view, null));
				PromoCarousel.this.setAdapter(new ViewPageItemAdapter(images, PromoCarousel.this.getContext()));
				PromoCarousel.this.setCurrentItem(0);
			}
			
		});
	}
	
	/**
	 * Inserts a page with no promo at the front. It is not tracked in mLoadedImages, so a
	 * successful refresh keeps it; with a null URL, it keeps the default drawable.
	 */
	public void addImage(String url) {
		ImageView view = new ImageView(PromoCarousel.this.getContext());
		view.setScaleType(PromoCarousel.this.mScaleType);
		view.setImageResource(R.drawable.promo_default);
		if(url != null) {
			ImageLoader.getInstance().displayImage(url, view, PromoCarousel.options);
		}
		((ViewPageItemAdapter)getAdapter()).addItem(0, new PromoImage(view, null));
	}
	
	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		super.onPageScrolled(position, offset, offsetPixels);
		this.mHandler.removeCallbacks(this.mRunnable);
		// Every scroll, whether by hand or from the runnable's own page change, restarts the
		// timer; with the default 8 seconds the delay is 8000 ms.
		this.mHandler.postDelayed(this.mRunnable, this.mPromoCycleTimeInSeconds * 1000);
	}
}
