package com.drarivio.android.ui.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;

import com.google.gson.reflect.TypeToken;
import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.WebViewActivity;
import com.drarivio.android.ui.adapters.MediaAdapter;
import com.drarivio.android.ui.adapters.DrarivioArrayAdapter;
import com.drarivio.android.ui.entities.OpenAction;
import com.drarivio.android.ui.messaging.InboxObserver;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.entities.Media;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.LocationsService;
import com.drarivio.sdk.services.MediaService;
import com.drarivio.sdk.services.Drarivio;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * A view for displaying Media in a grid. Helper methods are also provided for opening URLs or replacing certain parameter tags with
 * data from the user account (if one is logged in).
 */
public class KioskGrid extends ExpandingGridView implements DrarivioArrayAdapter.AdapterClickListener<Media> {
	
	/**
	 * An interface for filtering Media in a KioskGrid.
	 */
	public static interface KioskMediaFilter {
		/**
		 * Receives a fresh copy of the results on every success, including cached ones, and must
		 * remove unwanted items from that list in place.
		 */
		public void filterMedia(List<Media> media);
	}
	
	private static final String SHARED_PREFS_NAME = "KioskGrid";
	private static final String PREFS_ROOT_KEY = "Root";
	
	private KioskMediaFilter mMediaFilter = null;
	private List<Media> mMedia = null;
	private long mParentId = 0l;
	
	private final Observer mInboxObserver = new Observer() {
		
		@Override
		public void update(Observable observable, Object data) {
			MediaAdapter adapter = (MediaAdapter)getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		
	};
	
	private class KioskCallback implements Callback<List<Media>> {
		
		public String cacheKeySuffix = "";
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onSuccess(List<Media> result) {
			// Cache the results so that we don't have to wait for them from the server each time.
			final String marshalledResults = Drarivio.getGson().toJson(result);
			// The cache key is "Root" plus the suffix, e.g. "Root", "Root_loc_12" or "Root_34".
			// The unfiltered list is stored, so a changed filter also applies to cached data.
			getContext().getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit().putString(PREFS_ROOT_KEY + cacheKeySuffix, marshalledResults).apply();
			// Process the result
			List<Media> mediaList = new ArrayList<Media>(result);
			if (KioskGrid.this.mMediaFilter != null) {
				KioskGrid.this.mMediaFilter.filterMedia(mediaList);
			}
			// onSuccess can run twice per load, first with the cached list and then with the
			// server list. Each run replaces the list and the adapter.
			KioskGrid.this.mMedia = mediaList;
			// Build and populate the display
			KioskGrid.this.setAdapter(new MediaAdapter(KioskGrid.this.getContext(), R.layout.adapter_kiosk, KioskGrid.this.mMedia, KioskGrid.this));
			// Refresh the adapter again shortly after it has been set.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					((BaseAdapter)KioskGrid.this.getAdapter()).notifyDataSetChanged();
				}
			}, 500);
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onFailure(Throwable t) {
			// Check for common errors
			// Only show the message if we didn't show a cached version
			if (KioskGrid.this.mMedia == null || KioskGrid.this.mMedia.isEmpty()) {
				// refreshItems resets mMedia to an empty list, so the message appears only when no
				// cached list has been shown since the refresh.
				CallbackFailureChecker.checkCommonFailures(getContext(), t);
			}
		}
		
	};
	
	/**
	 * Creates a new KioskGrid with the given Context and attributes.
	 * @param context the Context
	 * @param attrs the AttributeSet
	 */
	public KioskGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Creates a new KioskGrid with the given Context and with the given attribute set and default style attribute resource ID.
	 * @param context the Context
	 * @param attrs the AttributeSet, which may be null
	 * @param defStyleAttr the default style attribute resource ID
	 */
	public KioskGrid(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public KioskGrid(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	/**
	 * Creates a new KioskGrid with the given Context.
	 * @param context the Context
	 */
	public KioskGrid(Context context) {
		this(context, null);
	}
	
	/**
	 * Sets the KioskMediaFilter to use when filtering items from the KioskGrid (or null, in order to display all items).
	 * @param filter the KioskMediaFilter to use
	 */
	public void setKioskMediaFilter(KioskMediaFilter filter) {
		this.mMediaFilter = filter;
	}
	
	/**
	 * Sets the ID of the Media whose children are to be displayed, or 0 to display root-level Media.
	 * @param parentId the ID of the parent Media (if not root-level)
	 */
	public void setParentId(long parentId) {
		this.mParentId = parentId;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		InboxObserver.addInboxObserver(this.mInboxObserver);
		// mMedia is null only before the first refresh. On reattach the existing list is reused
		// without a new request.
		if (this.mMedia == null) {
			this.refreshItems();
		} else if (this.getAdapter() == null) {
			this.setAdapter(new MediaAdapter(this.getContext(), R.layout.adapter_kiosk, this.mMedia, this));
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// onAttachedToWindow adds it again.
		InboxObserver.removeInboxObserver(this.mInboxObserver);
	}
	
	/**
	 * Forces the KioskGrid to refresh its items from the server.
	 */
	public void refreshItems() {
		InboxObserver.setNeedsUpdatedCount(getContext());
		// An empty list, not null, marks a load in progress. The failure check relies on this to
		// tell whether anything was shown.
		this.mMedia = new ArrayList<Media>();
		if (this.isInEditMode()) {
			return;
		}
		// Location targeting applies only to root-level Media. Child Media always load without a
		// location.
		if (this.mParentId == 0l && Drarivio.getSettings().getBoolean("mediaLocationTargetingEnabled", false)) {
			LocationsService.findLocations(getContext(), new Callback<List<Location>>() {
				
				@Override
				public void onSuccess(List<Location> result) {
					if(result.size() > 0) {
						// Only the first location found is used. An empty result or a failure
						// falls back to untargeted Media.
						loadMedia(result.get(0));
					} else {
						loadMedia(null);
					}
				}
				
				@Override
				public void onFailure(Throwable exc) {
					loadMedia(null);
				}
			});
		} else {
			loadMedia(null);
		}
	}
	
	private void loadMedia(Location location) {
		if (this.mParentId == 0l) {
			String mediaType = this.getResources().getString(R.string.drarivio_kiosk_media_type);
			if(location != null) {
				// The suffix picks the cache entry used both for the write in onSuccess and for
				// the read below, so it must be set before either.
				this.mCallback.cacheKeySuffix = "_loc_"+location.getId();
				MediaService.findAllForLocation(null, mediaType, "media", location, this.mCallback);
			} else {
				this.mCallback.cacheKeySuffix = "";
				MediaService.findAll(null, mediaType, "media", this.mCallback);
			}
		} else {
			this.mCallback.cacheKeySuffix = "_" + this.mParentId;
			MediaService.getFromParent(this.mParentId, this.mCallback);
		}
		SharedPreferences sharedPreferences = this.getContext().getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		// The cached list is shown right after the request starts. A later server response
		// replaces it.
		if (sharedPreferences.contains(PREFS_ROOT_KEY + this.mCallback.cacheKeySuffix)) {
			String prefsListString = sharedPreferences.getString(PREFS_ROOT_KEY + this.mCallback.cacheKeySuffix, "");
			Type listType = new TypeToken<List<Media>>() { }.getType();
			List<Media> media = (List<Media>)Drarivio.getGson().fromJson(prefsListString, listType);
			mCallback.onSuccess(media);
		}
	}
	
	/**
	 * One callback instance serves every load, so cacheKeySuffix reflects the most recent
	 * loadMedia call.
	 */
	private KioskCallback mCallback = new KioskCallback();
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onItemClick(View v, Media m) {
		// The "openAction" attribute of the Media decides what a tap does.
		OpenAction openAction = new OpenAction(m.getName(), m.getAttribute("openAction"));
	    ((DrarivioApplication)this.getContext().getApplicationContext()).getKioskActionHandler().parseAction(openAction, m, this.getContext()) ;
	}
	
	/**
	 * Parses the given URL into an Intent to launch within the given Context.
	 * @param url the URL to be parsed
	 * @param context the Context in which the URL will be opened
	 * @return the parsed URL
	 */
	public static Intent parseUrl(String url, Context context) {
		return KioskGrid.parseUrl(url, context, null);
	}
	
	/**
	 * Parses the given URL into an Intent to launch within the given Context (if the URL should be opened within the app).
	 * @param url the URL to be parsed
	 * @param context the Context in which the URL will be opened if it is to be opened within the app
	 * @param activityTitle the title bar text for the Activity, if the URL will be opened within the app (ignored if the URL is to be parsed as an add-on to an existing Dialer/email/etc. app)
	 * @return the parsed URL
	 */
	public static Intent parseUrl(String url, Context context, String activityTitle) {
		Uri uri = Uri.parse(url);
		// A URL with no scheme is treated as having an empty scheme, so it opens in
		// WebViewActivity.
		String scheme = uri.getScheme() != null ? uri.getScheme() : "";
		scheme = scheme.toLowerCase();
		Intent intent;
		if (scheme.equals("tel")) {
			// The number is supplied by setData below. ACTION_DIAL opens the dialer without
			// placing the call.
			intent = new Intent(Intent.ACTION_DIAL);
		} else if (Arrays.asList("mailto", "sms", "smsto").contains(scheme)) {
			intent = new Intent(Intent.ACTION_SENDTO, uri);
		} else {
			// Every other scheme, http and https included, opens inside the app.
			intent = new Intent(context, WebViewActivity.class);
		}
		if (activityTitle != null) {
			intent.putExtra("EXTRA_ACTIVITY_TITLE", activityTitle);
		}
		intent.setData(uri);
		return intent;
	}
	
	/**
	 * Replaces bracketed parameters (e.g., {@code ${name}}) in the given URL with values from the account (or an empty String, if no matching parameter exists for the account).
	 * @param url the URL in which to dereference tags
	 * @return the dereferenced URL
	 */
	public static String parseUrl(String url) {
		// Tags are resolved from the last "${" back to the first. A replacement therefore changes
		// only text at or after the current position. For "a?n=${name}&t=${token}", ${token} is
		// handled first.
		for (int end, start = url.lastIndexOf("${"); start != -1; start = url.lastIndexOf("${", start - 1)) {
			end = url.indexOf('}', start) + 1;
			String tag = url.substring(start, end);
			String key = tag.substring(2, tag.length() - 1);
			// An account parameter wins over the built-in token. A parameter present with a null
			// value, or an unknown tag, becomes "".
			if (Drarivio.getUser().getParams().containsKey(key)) {
				String value = "";
				if (Drarivio.getUser().getParams().get(key) != null) {
					value = Drarivio.getUser().getParams().get(key);
				}
				url = url.replace(tag, value);
			} else if (key.equals("token")) {
				url = url.replace(tag, Drarivio.getToken().getToken());
			} else {
				url = url.replace(tag, "");
			}
		}
		return url;
	}
}
