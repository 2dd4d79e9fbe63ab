/*
 * Fills a frame with one full-size child the first time it is attached while visible. The child is
 * a PromoCarousel when ad promos are enabled in settings, or else an ImageView that shows a
 * bundled default and then the first companyLogoPortrait media from MediaService. The
 * image_area_fill boolean resource chooses both the child's scale type and the frame's measured
 * height. The promo flag is read once, in a static initializer, and is shared by every instance.
 */
package com.drarivio.briefcase.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drarivio.android.ui.views.PromoCarousel;
import com.drarivio.briefcase.R;
import com.drarivio.sdk.entities.Media;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.MediaService;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.Settings;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MainImageArea extends FrameLayout {
	
	/**
	 * Set only at class load, so a later change to the settings does not reach this value.
	 */
	static boolean sAdPromosEnabled;
	
	static {
		Settings settings = null;
		// Settings may not be available when the class loads; any exception from getSettings is
		// swallowed and promos default to off.
		try {
			settings = Drarivio.getSettings();
		} catch (Exception e) { }
		if (settings != null) {
			sAdPromosEnabled = Drarivio.getSettings().getBoolean("adPromosEnabled", false);
		} else {
			sAdPromosEnabled = false;
		}
	}
	
	public MainImageArea(Context context) {
		this(context, null);
	}
	
	public MainImageArea(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public MainImageArea(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// A view that is hidden when attached gets no child at all. The child is added once and
		// kept when the view is attached again.
		if (getVisibility() == VISIBLE && getChildCount() == 0) {
			loadView();
		}
	}
	
	private void loadView() {
		View child;
		
		// The carousel branch loads no logo; only the ImageView branch queries MediaService.
		if (sAdPromosEnabled) {
			PromoCarousel carousel = new PromoCarousel(getContext());
			child = carousel;
			
			if (getResources().getBoolean(R.bool.image_area_fill)) {
				carousel.setScaleType(ImageView.ScaleType.FIT_XY);
			} else {
				carousel.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
		} else {
			final ImageView imageView = new ImageView(getContext());
			child = imageView;
			if (getResources().getBoolean(R.bool.image_area_fill)) {
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			} else {
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			
			// show the default logo while the main image loads
			imageView.setImageResource(R.drawable.promo_default);
			
			// Skipped in the layout editor preview, where the default drawable alone is shown.
			if (!isInEditMode()) {
				MediaService.findAll("companyLogoPortrait", null, null, new Callback<List<Media>>() {
					@Override
					public void onSuccess(List<Media> results) {
						// Only the first result is used; null or empty results, or a failure,
						// leave the default drawable in place.
						if (results != null && !results.isEmpty()) {
							ImageLoader.getInstance().displayImage(results.get(0).getUrl(), imageView);
						}
					}
					
					@Override public void onFailure(Throwable t) { }
				});
			}
		}
		
		// Either child fills the frame, whose height onMeasure fixes.
		addView(child, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// the height is fixed: a third of the width when filling, 250dp otherwise
    	
		if (getResources().getBoolean(R.bool.image_area_fill)) {
			// Example: a 900px-wide spec gives a height of 300px, and through integer division 901
			// also gives 300; the width spec is passed on unchanged.
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = width / 3;
			int exactHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
			super.onMeasure(widthMeasureSpec, exactHeightSpec);
		} else {
			// 250dp is converted to pixels for the current density, for example 500px at density
			// 2.0, and the int cast truncates any fraction.
			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250f, getResources().getDisplayMetrics());
			int exactHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
			super.onMeasure(widthMeasureSpec, exactHeightSpec);
		}
    }
}
