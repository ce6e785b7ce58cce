/*
 * Drives Main.createDialog through its negative dialog ids and the chains between them. Results
 * are read from whether a dialog shows, from the soft pause of the game, from stored preferences
 * and from purchase events. start launches the game and waits for a drawn frame. Player supplies
 * touches and the latest dialog, and its end tears the activity down after each test. No backend
 * server is started here, so the tests write grid values such as subscriptionEmail and rateAppUrl
 * themselves. The tests count on createDialog returning null for a dialog that is not due and a
 * showing dialog otherwise.
 */
package com.ixtenix.talkingfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.widget.NumberPicker;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.android.vending.billing.IabHelper;
import com.ixtenix.funnetworks.ui.dialog.ConfirmDialog;
import com.ixtenix.funnetworks.ui.dialog.ParentalGateDialog;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingfriends.billing.noop.NoOpPurchaseManager;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateUtil;
import com.ixtenix.talkingpierre.GameHost;
import com.ixtenix.talkingpierre.HostAudio;
import com.ixtenix.talkingpierre.HostSurface;
import com.ixtenix.talkingpierre.Main;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { HostSurface.class, HostAudio.class })
public class DialogHubTest {

	final GameHost host = new GameHost();
	Main main;

	// Waits up to 10000 ms for the first drawn frame and 300 ms more, so that dialogs due at start
	// are already up when a test begins.
	Main start() throws Exception {
		main = host.launch();
		host.runUntil(10000, () -> host.framesDrawn() > 0);
		host.run(300);
		return main;
	}

	@After
	public void end() {
		Player.end(host);
	}

	@Test
	public void firstStartPushPromptLeadsToChildModeGateAndNoAdsOfferThatEndsUnpaid() throws Exception {
		// Written before start so the push prompt shows on this first start.
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putBoolean("pnp", true).commit();
		start();
		final List<Object> purchases = new ArrayList<>();
		// Collects every event sent on -202, where the upgrade purchase reports its end.
		main.sessionBus.addListener(-202, (id, data) -> purchases.add(data));
		host.runUntil(5000, () -> Player.latest() != null && Player.latest().isShowing());
		Dialog push = Player.latest();
		// While the push prompt is up, the game is soft-paused.
		assertTrue(main.isAppSoftPaused());
		Player.press(host, push, AppResources.Id.o7DialogButtonClose);
		assertFalse(push.isShowing());
		// The push answer chains to the child-mode prompt (-16).
		Dialog prompt = Player.latest();
		assertTrue(prompt instanceof ConfirmDialog && prompt.isShowing());
		Player.press(host, prompt, AppResources.Id.o7DialogButtonPositive);
		Dialog gate = Player.latest();
		assertTrue(gate instanceof ParentalGateDialog && gate.isShowing());
		// The correct answer passes the gate and turns child mode on.
		Player.answerGate(host, gate, true);
		assertFalse(gate.isShowing());
		assertTrue(TalkingFriendsApplication.isChildMode());
		// Passing the gate offers no ads (-17); its yes starts the upgrade purchase, which ends unpaid.
		Dialog offer = Player.latest();
		assertTrue(offer instanceof ConfirmDialog && offer.isShowing());
		Player.press(host, offer, AppResources.Id.o7DialogButtonPositive);
		// Waits up to 3000 ms for the purchase event; it must report CANCELED and leave no SKU
		// bought, and 300 ms later the game is no longer paused.
		host.runUntil(3000, () -> !purchases.isEmpty());
		assertEquals(com.ixtenix.talkingfriends.billing.PurchaseManager.PurchaseState.CANCELED, ((PurchaseStateChangeData) purchases.get(0)).purchaseState);
		assertTrue(main.getPurchaseManager().getPurchasedSkus().isEmpty());
		host.run(300);
		assertFalse(main.isAppSoftPaused());
	}

	@Test
	public void aBoughtUpgradeTakesTheNoAdsOfferAway() throws Exception {
		start();
		// The offer is only built once the inventory is loaded, so the test waits up to 3000 ms
		// for it first.
		host.runUntil(3000, () -> main.getPurchaseManager().isInventoryLoaded());
		Dialog offer = main.createDialog(-17, null);
		assertTrue(offer.isShowing());
		// The upgrade SKU is marked bought before the positive button, so that this purchase ends
		// with it owned.
		IabHelper.markBought(main.getPackageName() + ".upgrade");
		Player.press(host, offer, AppResources.Id.o7DialogButtonPositive);
		host.runUntil(3000, () -> !main.getPurchaseManager().getPurchasedSkus().isEmpty());
		// Once the upgrade is owned, -17 returns null.
		assertNull(main.createDialog(-17, null));
		// The game's own reset hands the upgrade back, so the other tests start unpaid.
		main.getPurchaseManager().restorePurchases();
		host.runUntil(3000, () -> main.getPurchaseManager().getPurchasedSkus().isEmpty());
	}

	// Only works on AlertDialogs: it clicks their neutral button and then runs 100 ms so the
	// answer takes effect.
	void ok(Dialog d) throws InterruptedException {
		((AlertDialog) d).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		host.run(100);
	}

	@Test
	public void offlineAndBillingPreconditionDialogsAnswerAndResumeTheGame() throws Exception {
		start();
		// The current network is kept so it can be restored later, after the offline cases.
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network makes the game see itself offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		// The store button offline: the pausing no-internet dialog (-8).
		main.getActionHandler().fireEvent(500);
		Dialog d = Player.latest();
		assertTrue(d.isShowing() && main.isAppSoftPaused());
		// While -8 is showing, a second request for the same id returns null.
		assertNull("one dialog per id", main.createDialog(-8, null));
		ok(d);
		assertFalse(d.isShowing() || main.isAppSoftPaused());
		// -10 pauses, -9/-11 do not; OK and back both reach the game.
		for (int id : new int[] { -9, -10, -11 }) {
			d = main.createDialog(id, null);
			assertEquals(id == -10, main.isAppSoftPaused());
			ok(d);
			d = main.createDialog(id, null);
			// cancel stands for the back key; the game must be unpaused after it just as after OK.
			d.cancel();
			host.run(100);
			assertFalse(main.isAppSoftPaused());
		}
		// The no-ads purchase offline stops at -11 and buys nothing.
		main.dialogManager.launchUpgradeBuy();
		assertTrue(Player.latest().isShowing());
		ok(Player.latest());
		shadowOf(cm).setActiveNetworkInfo(online);
		// Back online with the real purchase manager, none of these ids is due.
		for (int id : new int[] { -8, -9, -10, -11, -13, -14 }) {
			assertNull(main.createDialog(id, null));
		}
		// Without billing (the no-op variant) the purchase stops at -14; -13 and the billing error -230 answer too.
		main.purchaseManager = new NoOpPurchaseManager();
		main.dialogManager.launchUpgradeBuy();
		ok(Player.latest());
		// -13 pauses the game and -230 does not; a cancel resumes both.
		for (int id : new int[] { -13, -230 }) {
			d = main.createDialog(id, null);
			assertEquals(id == -13, main.isAppSoftPaused());
			d.cancel();
			host.run(100);
			assertFalse(main.isAppSoftPaused());
		}
		// Requesting -7 must throw IllegalStateException.
		try {
			main.createDialog(-7, null);
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void ageGateKeepsTheAnswerAndCountsFourteenAsOldEnough() throws Exception {
		start();
		int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
		// Birth year is set to this year minus the age: 13 does not store ageScreenOldEnough, 14
		// does.
		for (int age : new int[] { 13, 14 }) {
			Dialog gate = main.createDialog(-25, null);
			((NumberPicker) gate.findViewById(AppResources.Id.sharingAgeScreeningPicker)).setValue(year - age);
			Player.press(host, gate, AppResources.Id.sharingAgeScreeningButtonOk);
			assertEquals(age > 13, main.getPrefs().getBoolean("ageScreenOldEnough", false));
			// The gate is closed by hand if the OK answer left it open.
			if (gate.isShowing()) {
				Player.press(host, gate, AppResources.Id.sharingAgeScreeningButtonClose);
			}
			assertFalse(gate.isShowing());
		}
		// The last answer, 14, decides the stored result.
		assertEquals(AgeGateUtil.AgeCheckResult.IS_OLD_ENOUGH, AgeGateUtil.getAgeCheckResult(main));
	}

	@Test
	public void newsletterAndPromoVideoDialogsKeepTheirLimits() throws Exception {
		start();
		SharedPreferences grid = main.getSharedPreferences("prefs", 0);
		// Without a list address the newsletter prompt (-3) is not due.
		assertNull("no list address", main.createDialog(-3, null));
		grid.edit().putString("subscriptionEmail", "list@example.org").commit();
		Dialog d = main.createDialog(-3, null);
		// The negative answer closes it and counts one ask in the newsletter preferences.
		Player.press(host, d, AppResources.Id.o7DialogButtonNegative);
		assertFalse(d.isShowing());
		assertEquals(1, main.getSharedPreferences("newsletter", 0).getInt("nAsked", 0));
		assertNull("asked within two days", main.createDialog(-3, null));
		// The promo video (-5) stands in for the newsletter; one answer per 36 hours across promos.
		grid.edit().remove("subscriptionEmail").putString("promoVideoUrl", "http://127.0.0.1:9/v").putString("promoVideoText", "Watch").commit();
		SharedPreferences limit = main.getSharedPreferences("promoDialog", 0);
		// 35 hours (126000000 ms) is under the 36-hour gap, so -5 is not due; 37 hours is past it.
		limit.edit().putLong("nAnswered", System.currentTimeMillis() - 35 * 3600000L).commit();
		assertNull(main.createDialog(-5, null));
		limit.edit().putLong("nAnswered", System.currentTimeMillis() - 37 * 3600000L).commit();
		d = main.createDialog(-5, null);
		assertTrue(d.isShowing() && main.isAppSoftPaused());
		Player.press(host, d, AppResources.Id.o7DialogButtonNegative);
		assertFalse(d.isShowing() || main.isAppSoftPaused());
		// The answer stores a fresh nAnswered time and marks this video URL as answered in the
		// promoVideo preferences, so -5 returns null afterwards.
		assertTrue("the answer is timed", limit.getLong("nAnswered", 0) > System.currentTimeMillis() - 3600000L);
		assertTrue(main.getSharedPreferences("promoVideo", 0).getBoolean("http://127.0.0.1:9/v", false));
		assertNull("answered once", main.createDialog(-5, null));
	}

	@Test
	public void rateOfferComesOnTheThirdPokeAndTheOtherIdsAnswer() throws Exception {
		// Two stored sessions make this launch the third.
		RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0)
				.edit().putInt("numOfAppSessions", 2).commit();
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putString("rateAppUrl", "market://details?id=rated").commit();
		start();
		// Third poke of the third session: the rate offer (-26); its close reaches the game.
		for (int i = 0; i < 3; i++) {
			// Each of the three pokes runs 1500 ms, enough for the offer to appear after the
			// third.
			main.getActionHandler().fireEvent(14);
			host.run(1500);
		}
		Dialog rate = Player.latest();
		assertTrue(rate.isShowing());
		Player.press(host, rate, AppResources.Id.rateButtonClose);
		assertFalse(rate.isShowing());
		// The child-mode note (-18) and the user's own push (-2) and newsletter (-4) prompts.
		Dialog d = main.createDialog(-18, null);
		assertTrue(main.isAppSoftPaused());
		ok(d);
		assertFalse(main.isAppSoftPaused());
		Player.press(host, main.createDialog(-2, null), AppResources.Id.o7DialogButtonClose);
		main.getSharedPreferences("prefs", 0).edit().putString("subscriptionEmail", "list@example.org").commit();
		// Cancelling the user's own newsletter prompt leaves nAsked at 0.
		d = main.createDialog(-4, null);
		d.cancel();
		host.run(100);
		assertEquals("not counted", 0, main.getSharedPreferences("newsletter", 0).getInt("nAsked", 0));
		// Callers' own dialogs (-21 pauses and keeps the promo limit, -15 and -12 do not) are answered by their callers.
		for (int id : new int[] { -21, -15, -12 }) {
			// For these ids createDialog hands back the caller's dialog; only -21 pauses the game.
			Dialog custom = new AlertDialog.Builder(main).setMessage("caller").create();
			assertSame(custom, main.createDialog(id, custom));
			assertEquals(id == -21, main.isAppSoftPaused());
			custom.dismiss();
			// showAppDialog is what resumes the game after the caller dismisses its dialog.
			main.showAppDialog(id);
			assertFalse(main.isAppSoftPaused());
			// A second request for -21 returns null, as its promo limit is now taken, while -15
			// and -12 return the caller's dialog again.
			assertSame(id == -21 ? null : custom, main.createDialog(id, custom));
			// The second dialog is cancelled and the id dismissed, so no pause is left over for
			// the final check.
			custom.cancel();
			main.dismissAppDialog(id);
		}
		assertFalse(main.isAppSoftPaused());
	}
}
