/*
 * Checks the rewards list and reward details under Robolectric for alice, whose balance is 250
 * points. The list shows the balance, and locked rewards show their cost and refuse to unlock when
 * it exceeds the balance. An unlocked reward is redeemed through DealDetailsTest.scratch, which
 * shows up in DealsService.REDEEMED. The second test redeems a reward, then tries again from a
 * screen built from a copy fetched before it was used. That attempt must show an error and close
 * the screen.
 */
package com.drarivio.briefcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.DealDetails;
import com.drarivio.android.ui.fragments.RewardsFragment;
import com.drarivio.sdk.entities.Reward;
import com.drarivio.sdk.services.DealsService;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.RewardsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RewardsTest {
    private Activity rewards;

    @Before
    public void openRewards() {
        // Every test starts signed in as alice, whose 250-point total the tap helper checks on
        // every details intent.
        Drarivio.setUser("alice", "briefcase1", Drarivio.SocialType.NONE, false);
        rewards = Sdk.list(RewardsFragment.class, null, null);
    }

    /** Taps the reward in the list and opens the details screen it starts. */
    private Activity tap(String name) {
        Sdk.tap(rewards, name);
        Intent started = shadowOf(rewards).getNextStartedActivity();
        // Each started details intent must carry the user's points, 250 in total, as EXTRA_POINTS.
        assertEquals(250L, (long) ((com.drarivio.sdk.entities.Points) started.getParcelableExtra(DealDetails.EXTRA_POINTS)).getTotal());
        Activity details = Robolectric.buildActivity(DealDetails.class, started).setup().get();
        Sdk.idle();
        return details;
    }

    /** The points section as shown ("" when hidden). */
    private static String points(Activity details) {
        TextView points = Sdk.find(details.findViewById(R.id.points_section), "");
        TextView unit = Sdk.find(details.findViewById(android.R.id.text2), "");
        // Returns "" when no points text view is found, so a hidden section compares equal to "";
        // a found view with no unit gives a trailing space, as in "FREE ".
        return points == null ? "" : points.getText() + " " + (unit == null ? "" : unit.getText());
    }

    private static void unlock(Activity details) {
        // button1 is the unlock button; idling lets its result reach the screen.
        details.findViewById(android.R.id.button1).performClick();
        Sdk.idle();
    }

    @Test
    public void lockedRewardsShowTheirPointsAndUnlockWhenThePointsAreEnough() {
        assertNotNull(Sdk.find(rewards.getWindow().getDecorView(), "You have 250 points"));

        Activity bag = tap("Tool bag");
        // The 500-point cost exceeds the 250 balance, so unlocking must show the refusal dialog.
        assertEquals("500 Points", points(bag));
        unlock(bag);
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals("You do not have enough points to unlock this reward.", ((TextView) refused.findViewById(android.R.id.message)).getText().toString());

        // A cost of one uses the singular unit.
        assertEquals("1 Point", points(tap("Sticker")));

        Activity mug = tap("Travel mug");
        unlock(mug);
        // Once unlocked, the points section is hidden.
        assertEquals("", points(mug));
        DealDetailsTest.scratch(mug);
        // REDEEMED records each redemption as user:rewardId.
        assertEquals("[alice:201]", DealsService.REDEEMED.toString());

        Activity coffee = tap("Coffee on us");
        assertEquals("FREE ", points(coffee));
        unlock(coffee);
        assertNotNull(Sdk.find(coffee.findViewById(android.R.id.custom), "Show your card at the counter"));
    }

    @Test
    public void aRedemptionThatFailsShowsTheErrorAndClosesTheScreen() {
        Activity mug = tap("Travel mug");
        unlock(mug);
        // Fetched after unlocking but before redeeming, so this copy still looks redeemable.
        Reward unlocked = Sdk.get(cb -> RewardsService.getReward(201, cb));
        DealDetailsTest.scratch(mug);

        // the same reward again, from a screen opened before it was used up
        Activity again = DealDetailsTest.open(unlocked);
        DealDetailsTest.scratch(again);
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("Unlock this reward first", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.dismiss();
        Sdk.idle();
        assertTrue(again.isFinishing());
        // REDEEMED still has one entry, so the second attempt recorded nothing.
        assertEquals("[alice:201]", DealsService.REDEEMED.toString());
    }
}
