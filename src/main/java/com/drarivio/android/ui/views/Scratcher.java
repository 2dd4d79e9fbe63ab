/*
 * Implements a scratch card: the content TextView is covered by an ImageView that shows a bitmap
 * painted from a second TextView. Touches are mapped into bitmap coordinates and stroked onto that
 * bitmap with a paint that makes pixels transparent. The distance dragged is added up across
 * strokes; once it reaches a threshold computed from the overlay size and a percentage setting,
 * the listener is told, the overlay is cleared, and later touches are consumed without drawing.
 */
package com.drarivio.android.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.sdk.services.Drarivio;

public class Scratcher extends FrameLayout {
	
	public interface ScratcherListener {
		
		public void onScratched();
		
	}
	
	/**
	 * With alpha 0 and DST_IN, each result pixel is the destination scaled by the source alpha of
	 * 0, so the stroked pixels become fully transparent.
	 */
	private static final Paint ERASER;
	
	static {
		ERASER = new Paint();
		ERASER.setAntiAlias(true);
		ERASER.setDither(true);
		ERASER.setStyle(Paint.Style.STROKE);
		ERASER.setStrokeJoin(Paint.Join.BEVEL);
		ERASER.setStrokeCap(Paint.Cap.SQUARE);
		ERASER.setStrokeWidth(25.0f);
		ERASER.setAlpha(0);
		ERASER.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	}
	
	/**
	 * Holds the current stroke from its down point; it is reset on each ACTION_DOWN and redrawn in
	 * full on every move.
	 */
	private final Path mPath;
	private final TextView mContentView;
	private final Canvas mOverlayCanvas;
	
	private float mX;
	private float mY;
	
	/**
	 * Summed over all strokes and never reset, so several short scratches count together.
	 */
	private double mCurrentLength = 0.0;
	/**
	 * The overlay area is divided by the stroke width times pi/2, then scaled by the percentage
	 * setting. For a 400×200 overlay, 80000 / 39.27 ≈ 2037, and at 40 percent about 815 pixels of
	 * drag are needed.
	 */
	private final double mLengthToClear;
	private boolean mRevealed = false;
	
	private ScratcherListener mListener = null;
	
	public Scratcher(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContentView = new TextView(context);
		this.mContentView.setGravity(Gravity.CENTER);
		this.mContentView.setBackgroundResource(R.drawable.offer_code_bg);
		this.mContentView.setTextColor(Color.BLACK);
		this.mContentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
		this.addView(this.mContentView);
		// Built with the same attrs and style, so text set in XML appears on the overlay; it is
		// measured unconstrained to get its natural size for the bitmap.
		TextView overlayTextView = new TextView(context, attrs, defStyle);
		overlayTextView.setShadowLayer(1, 4, 4, Color.BLACK);
		overlayTextView.setTextColor(Color.WHITE);
		overlayTextView.setBackgroundResource(R.drawable.scratch_bg);
		overlayTextView.setGravity(Gravity.CENTER);
		int unspec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		overlayTextView.measure(unspec, unspec);
		// ARGB_8888 keeps an alpha channel, which erased pixels need in order to show the content
		// underneath.
		Bitmap overlayBitmap = Bitmap.createBitmap(overlayTextView.getMeasuredWidth(), overlayTextView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		this.mOverlayCanvas = new Canvas(overlayBitmap);
		overlayTextView.layout(0, 0, overlayTextView.getMeasuredWidth(), overlayTextView.getMeasuredHeight());
		overlayTextView.draw(this.mOverlayCanvas);
		ImageView overlayImageView = new ImageView(context);
		// Stretched over the whole view, so a touch maps onto the overlay by the two size ratios.
		overlayImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		overlayImageView.setImageBitmap(overlayBitmap);
		this.addView(overlayImageView);
		// Total scratch length needed to clear the configured percentage of the overlay
		this.mLengthToClear = ((overlayTextView.getMeasuredHeight() * overlayTextView.getMeasuredWidth()) / (ERASER.getStrokeWidth() * Math.PI / 2.0))
				* (Drarivio.getSettings().getInt("scratchToRedeemPercentage", 40) / 100.0);
		this.mPath = new Path();
	}
	
	public Scratcher(Context context) {
		this(context, null);
	}
	
	public Scratcher(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if(this.mRevealed) {
			return true;
		}
		// Keeps parents such as scrolling containers from taking over the drag partway through.
		this.getParent().requestDisallowInterceptTouchEvent(true);
		// From view coordinates to the overlay bitmap's, which has the text's measured size.
		float x = event.getX() * this.mOverlayCanvas.getWidth() / this.getWidth();
		float y = event.getY() * this.mOverlayCanvas.getHeight() / this.getHeight();
		// mX and mY are updated after the switch for every action, so the first move measures its
		// distance from the down point.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				this.mPath.reset();
				this.mPath.moveTo(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				this.mCurrentLength += this.length(x, y, this.mX, this.mY);
				if(this.mCurrentLength >= this.mLengthToClear) {
					this.mRevealed = true;
					if(this.mListener != null) {
						this.mListener.onScratched();
					}
					// Clears every overlay pixel at once instead of waiting for the strokes to
					// cover it.
					this.mOverlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				}
				this.mPath.lineTo(x, y);
				this.mOverlayCanvas.drawPath(this.mPath, ERASER);
				break;
		}
		this.mX = x;
		this.mY = y;
		this.invalidate();
		return true;
	}
	
	/**
	 * Straight-line distance between the two points.
	 */
	private double length(float x1, float y1, float x2, float y2) {
		return Math.sqrt(((x2 - x1) * (x2 - x1)) + ((y2 - y1) * (y2 - y1)));
	}
	
	public void setContentText(final String contentText) {
		this.mContentView.setText(contentText);
	}
	
	public void setScratcherListener(final ScratcherListener listener) {
		this.mListener = listener;
	}
}
