/*
 * Shows one deal or reward, picks a redemption panel for it, and runs redemption, unlock and
 * countdown flows. onCreate reads the deal from the intent, logs a view metric, fetches share text
 * asynchronously and fills the static fields, then updateState builds the panel. A single
 * TimerTask ticks each second on the UI thread: for goal deals it refreshes the remaining-time
 * label, otherwise it counts down mTimeLeft after a redemption. The scratcher and unlock views
 * call back into onScratched and tryUnlock, whose server callbacks either start the countdown or
 * reload the reward and rebuild the panel. Leaving the screen while the timer runs closes it.
 */
package com.drarivio.android.ui.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.android.ui.views.Scratcher;
import com.drarivio.android.ui.views.dealdetails.DealDetailsCardRedemption;
import com.drarivio.android.ui.views.dealdetails.DealDetailsCardRedemptions;
import com.drarivio.android.ui.views.dealdetails.DealDetailsCode;
import com.drarivio.android.ui.views.dealdetails.DealDetailsGoal;
import com.drarivio.android.ui.views.dealdetails.DealDetailsScratcher;
import com.drarivio.android.ui.views.dealdetails.DealDetailsUnlock;
import com.drarivio.android.ui.views.dealdetails.DealDetailsWellness;
import com.drarivio.sdk.entities.Deal;
import com.drarivio.sdk.entities.Points;
import com.drarivio.sdk.entities.Reward;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.DealsService;
import com.drarivio.sdk.services.MetricsService;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.RewardsService;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class DealDetails extends DrarivioBaseActivity implements Scratcher.ScratcherListener, DealDetailsUnlock.UnlockListener {
	//Required parcelable
	public static final String EXTRA_DEAL = "com.drarivio.android.ui.activities.DealDetails.EXTRA_DEAL";
	//Optional parcelable
	public static final String EXTRA_POINTS = "com.drarivio.android.ui.activities.DealDetails.EXTRA_POINTS";
	public static final String EXTRA_SHOW_UNLOCK_BLOCK = "EXTRA_SHOW_UNLOCK_BLOCK";

	/**
	 * Shared static formatter for the clock part of the goal label; updateGoalEndTime sets its
	 * zone to GMT before each use, so the remaining time prints as a duration rather than a local
	 * time.
	 */
	private static DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");

	private Deal mDeal;
	private Points mPoints;
	private TextView mExpires;
	private DealDetailsScratcher mScratcher;
	/**
	 * Seconds left in the post-redemption countdown; it starts at Integer.MAX_VALUE and only gets
	 * a real value in onDealRedeamed.
	 */
	private int mTimeLeft = Integer.MAX_VALUE;
	/**
	 * Stays null until the share message arrives, and while null no Share menu item is added.
	 */
	private String mShareText = null;
	/**
	 * True once the timer has been started, which makes onPause cancel it and close the screen.
	 */
	private boolean mStartedCountdown = false;
	private Timer mTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A missing deal closes the screen at once; every later step assumes mDeal is non-null.
		mDeal = getIntent().getParcelableExtra(EXTRA_DEAL);
		if (mDeal == null) {
			finish();
			return;
		}

		if (mDeal instanceof Reward) {
			setPageName("Reward Details");
			MetricsService.send(MetricsService.Type.VIEW_REWARD, Long.toString(mDeal.getId()), this, null);
		} else {
			setPageName("Deal Details");
			MetricsService.send(MetricsService.Type.VIEW_DEAL, Long.toString(mDeal.getId()), this, null);
		}

		// May be null, in which case tryUnlock skips its local points check.
		mPoints = getIntent().getParcelableExtra(EXTRA_POINTS);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deal_details);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Details");

		DealsService.getDealMessage(mDeal, new Callback<String>() {
			@Override
			public void onSuccess(String result) {
				// The share-URL placeholder is replaced by the appStoreUrl setting, or by an empty
				// string when that setting is missing; invalidateOptionsMenu then rebuilds the
				// menu so onCreateOptionsMenu can add the Share item.
				mShareText = result.replace("%APP-SHARE-URL%", Drarivio.getSettings().getString("appStoreUrl", ""));
				invalidateOptionsMenu();
			}

			@Override
			public void onFailure(Throwable e) {}
		});

		ImageView image = ((ImageView) findViewById(android.R.id.icon));
		// A null or empty image URL falls back to the bundled reward image.
		if (mDeal.getImage().getUrl() == null || mDeal.getImage().getUrl().length() <= 0) {
			image.setImageResource(R.drawable.reward_image);
		} else {
			ImageLoader.getInstance().displayImage(mDeal.getImage().getUrl(), image);
		}

		((TextView) findViewById(android.R.id.title)).setText(mDeal.getName());
		((TextView) findViewById(R.id.description)).setText(mDeal.getDescription());

		mExpires = ((TextView) findViewById(R.id.expires_text));
		// Goal deals show a live remaining-time label refreshed every second, first one second
		// from now; other deals show a fixed expiry date.
		if (mDeal.isGoalEnabled()) {
			updateGoalEndTime();
			mStartedCountdown = true;
			(mTimer = new Timer()).scheduleAtFixedRate(countdownTask, 1000, 1000);
		} else {
			mExpires.setText("Expires " + DateFormat.getDateInstance().format(mDeal.getEndDate()));
		}

		((TextView) findViewById(R.id.legalese_text)).setText(mDeal.getLegalese());

		updateState();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The Share item exists only after the share text has loaded; each chosen share target
		// also sends a SHARE_DEAL metric.
		if (mShareText != null) {
			ShareActionProvider shareActionProvider = new ShareActionProvider(this);
			shareActionProvider.setShareIntent(getShareIntent());
			shareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
				@Override
				public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
					MetricsService.send(MetricsService.Type.SHARE_DEAL, Long.toString(mDeal.getId()), DealDetails.this, null);
					return false;
				}
			});

			final MenuItem share = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "Share");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				share.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}

			MenuItemCompat.setActionProvider(share, shareActionProvider);
		}

		return super.onCreateOptionsMenu(menu);

	}

	private Intent getShareIntent() {
		final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, mShareText);
		shareIntent.setType("text/plain");

		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return shareIntent;
	}

	/**
	 * One TimerTask instance serves both goal refreshes and the redemption countdown; because a
	 * cancelled TimerTask cannot be rescheduled, both places that cancel it also close the screen.
	 */
	private TimerTask countdownTask = new TimerTask() {
		@Override
		public void run() {
			// use this to get the UI thread:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mDeal.isGoalEnabled()) {
						updateGoalEndTime();
					} else {
						// Example: with a timeout of 60, ticks show 59 down to 0, and the 61st
						// tick makes it -1, which cancels the task and closes the screen.
						--mTimeLeft;

						if (mTimeLeft < 0) {
							cancel();
							finish();
						} else {
							mScratcher.setTimeLeft(mTimeLeft);
						}
					}
				}
			});
		}
	};

	private void updateGoalEndTime() {
		// The remaining milliseconds are read as a GMT date from the epoch, so each calendar field
		// minus its epoch value is an elapsed amount. Example: 9 days 3 h 4 min 5 s lands on 10
		// January 1970 03:04:05, giving zero years and months and a day count of 10 - 1 = 9, shown
		// as "Ends in 1 week, 2 days, 03:04:05".
		long diff = mDeal.getEndDate().getTime() - System.currentTimeMillis();
		if (diff < 0) {
			mExpires.setText("Expired.");
			return;
		}

		GregorianCalendar c = new GregorianCalendar();
		c.setTimeZone(TimeZone.getTimeZone("GMT"));
		c.setTimeInMillis(diff);

		StringBuilder builder = new StringBuilder();
		builder.append("Ends in ");

		int count = c.get(Calendar.YEAR) - 1970;
		if (count > 0) {
			builder.append(count);
			builder.append(" year");
			if (count > 1) {
				builder.append('s');
			}
			builder.append(", ");
		}

		// MONTH is zero-based, so January 1970 already gives zero months without subtracting
		// anything.
		count = c.get(Calendar.MONTH);
		if (count > 0) {
			builder.append(count);
			builder.append(" month");
			if (count > 1) {
				builder.append('s');
			}
			builder.append(", ");
		}

		// Day of month starts at 1, so one is subtracted; whole weeks are split off first and the
		// remainder, 0 to 6, becomes days.
		count = c.get(Calendar.DAY_OF_MONTH) - 1;
		if (count >= 7) {
			int weeks = count / 7;
			builder.append(weeks);
			builder.append(" week");
			if (weeks > 1) {
				builder.append('s');
			}
			builder.append(", ");

			count = count % 7;
		}

		if (count > 0) {
			builder.append(count);
			builder.append(" day");
			if (count > 1) {
				builder.append('s');
			}
			builder.append(", ");
		}

		dateFormat.setTimeZone(c.getTimeZone());
		builder.append(dateFormat.format(c.getTime()));

		mExpires.setText(builder.toString());
	}

	@Override
	protected void onPause() {
		super.onPause();

		// A cancelled TimerTask cannot be scheduled again, so leaving the screen during a
		// countdown closes it, and its Timer thread ends.
		if (mStartedCountdown) {
			countdownTask.cancel();
			mTimer.cancel();
			finish();
		}
	}

	private void updateState() {
		Reward reward = null;
		if (mDeal instanceof Reward) {
			reward = (Reward) mDeal;
		}

		ViewGroup wrapper = ((ViewGroup) findViewById(android.R.id.custom));
		// Old views are removed first so that rebuilding after an unlock replaces the panel rather
		// than adding a second one.
		wrapper.removeAllViews();
		updatePointsView();

		View view = null;
		// The first matching branch wins: a locked reward gets the unlock panel, then card
		// redemption, app (scratcher) redemption, goal and wellness are tried in that order; with
		// none, a code panel is used.
		if (reward != null && !reward.isRedeemable()) {
			view = new DealDetailsUnlock(this, getLayoutInflater(), this).getView();
		} else if (reward != null && reward.isCardRedemptionEnabled()) {
			view = new DealDetailsCardRedemption(this, getLayoutInflater()).getView();
		} else if (reward != null && reward.isCardRedemptionEnabled()) {
			view = new DealDetailsCardRedemptions(this, getLayoutInflater()).getView();
		} else if (mDeal.isAppRedemptionEnabled()) {
			mScratcher = new DealDetailsScratcher(this, getLayoutInflater(), this, mDeal);
			view = mScratcher.getView();
		} else if (mDeal.isGoalEnabled()) {
			view = new DealDetailsGoal(this, getLayoutInflater(), mDeal).getView();
		} else if (mDeal.isWellnessEnabled()) {
			view = new DealDetailsWellness(this, getLayoutInflater(), mDeal).getView();
		}

		if (view == null) {
			view = new DealDetailsCode(this, getLayoutInflater(), mDeal).getView();
		}

		//Default is true
		if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_SHOW_UNLOCK_BLOCK, true)) {
			wrapper.addView(view);
		}
	}

	private void updatePointsView() {
		View pointsSection = findViewById(R.id.points_section);
		if (mDeal instanceof Reward) {
			Reward reward = (Reward) mDeal;

			// Redeemable rewards and plain deals hide the points section; only a locked reward
			// shows its cost.
			if (reward.isRedeemable()) {
				pointsSection.setVisibility(View.GONE);
				return;
			}

			TextView title = ((TextView) pointsSection.findViewById(android.R.id.text1));
			TextView subtitle = ((TextView) pointsSection.findViewById(android.R.id.text2));

			// A cost of zero shows FREE with no subtitle; the subtitle text is only set, to the
			// singular form, for a cost of exactly 1.
			if (reward.getPoints() == 0) {
				title.setText("FREE");
				subtitle.setVisibility(View.GONE);
			} else {
				title.setText(Long.toString(reward.getPoints()));
				if (reward.getPoints() == 1) {
					subtitle.setText("Point");
				}
			}
		} else {
			pointsSection.setVisibility(View.GONE);
		}
	}

	@Override
	public void onScratched() {
		if (mDeal instanceof Reward) {
			// Rewards and deals redeem through different services, but both use a DealCallback,
			// whose constructor already shows the progress dialog.
			RewardsService.redeemReward((Reward) mDeal, false, new DealCallback(this));
		} else {
			DealsService.redeemDeal(mDeal, new DealCallback(this));
		}
	}

	public void onDealRedeamed() {
		// The countdown length in seconds comes from the defaultRedemptionTimeout setting, 60 if
		// absent; goal deals already run the timer for their label, so only other deals start it
		// here.
		mTimeLeft = Drarivio.getSettings().getInt("defaultRedemptionTimeout", 60);
		mScratcher.setTimeLeft(mTimeLeft);

		if (!mDeal.isGoalEnabled()) {
			mStartedCountdown = true;
			(mTimer = new Timer()).scheduleAtFixedRate(countdownTask, 1000, 1000);
		}
	}

	/**
	 * Static nested callback holding the activity explicitly; its progress dialog is shown as soon
	 * as it is constructed and dismissed on either outcome.
	 */
	static class DealCallback implements Callback<Void> {
		private final DealDetails mDealDetails;
		private final ProgressDialog mProgressDialog;

		public DealCallback(DealDetails dealDetails) {
			mDealDetails = dealDetails;

			mProgressDialog = ProgressDialog.show(mDealDetails, "Please wait...", "Unlocking...", true);
		}

		@Override
		public void onSuccess(Void result) {
			mProgressDialog.dismiss();
			mDealDetails.onDealRedeamed();
		}

		@Override
		public void onFailure(Throwable throwable) {
			mProgressDialog.dismiss();

			// Failures the common checker handles show nothing more; any other shows its message
			// and closes the screen once that alert is dismissed.
			if (CallbackFailureChecker.checkCommonFailures(mDealDetails, throwable)) {
				return;
			}

			new AlertDialog.Builder(mDealDetails).setTitle("Error").setMessage(throwable.getMessage()).setPositiveButton(android.R.string.ok, null)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							mDealDetails.finish();
						}
					}).show();
		}
	}

	@Override
	public void tryUnlock() {
		// The local balance check runs only for rewards when points were passed in; e.g. a total
		// of 40 against a 50-point reward stops here, while a missing points extra leaves the
		// decision to the server.
		if (mDeal instanceof Reward && mPoints != null) {
			if (mPoints.getTotal().intValue() < ((Reward) mDeal).getPoints()) {
				new AlertDialog.Builder(this).setTitle("Unable to Unlock").setMessage("You do not have enough points to unlock this reward.")
						.setPositiveButton(android.R.string.ok, null).show();
				return;
			}
		}

		final ProgressDialog dialog = ProgressDialog.show(this, "Please wait...", "Unlocking...", true);
		RewardsService.purchaseReward((Reward) mDeal, new Callback<Void>() {
			@Override
			public void onSuccess(Void result) {
				dialog.dismiss();

				// After a purchase the reward is fetched again so updateState can rebuild the
				// panel and points section from its new state; a failed fetch closes the screen.
				RewardsService.getReward(mDeal.getId(), new Callback<Reward>() {
					@Override
					public void onSuccess(Reward result) {
						mDeal = result;
						updateState();
					}

					@Override
					public void onFailure(Throwable e) {
						CallbackFailureChecker.checkCommonFailures(DealDetails.this, e);

						finish();
					}
				});
			}

			@Override
			public void onFailure(Throwable e) {
				// Unlike DealCallback, a failed purchase shows its message but keeps the screen
				// open.
				if (CallbackFailureChecker.checkCommonFailures(DealDetails.this, e))
					return;

				new android.app.AlertDialog.Builder(DealDetails.this).setTitle("Unable to unlock reward").setMessage(e.getMessage())
						.setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}
}
