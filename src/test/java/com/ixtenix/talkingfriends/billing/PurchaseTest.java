/*
 * Drives the game's purchase flow in a game launched through GameHost. The tests write an add-on
 * list and pack definitions, launch Main, wait for a loaded inventory, and watch the session bus
 * for purchase and add-on events. IabHelper.markBought decides whether a purchase comes back paid,
 * so a purchase without it ends CANCELED. Player.end in @After closes the host after each test,
 * and the relaunch test hands its item back so later tests start unpaid.
 */
package com.ixtenix.talkingfriends.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.android.vending.billing.IabHelper;
import com.ixtenix.funnetworks.util.ThreadUtil;
import com.ixtenix.talkingfriends.Player;
import com.ixtenix.talkingfriends.addon.AddOn;
import com.ixtenix.talkingpierre.GameHost;
import com.ixtenix.talkingpierre.HostAudio;
import com.ixtenix.talkingpierre.HostSurface;
import com.ixtenix.talkingpierre.Main;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { HostSurface.class, HostAudio.class })
public class PurchaseTest {

	// JUnit creates a new instance for each test, so each test gets its own host and launches
	// never share one.
	final GameHost host = new GameHost();

	@After
	public void end() {
		Player.end(host);
	}

	@Test
	public void purchasesEndUnpaidUntilBoughtAndThenReachTheAddOnAndTheRates() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String hat = app.getPackageName() + ".unlock.hat";
		// Written before host.launch so the game finds it at start. Its single entry becomes
		// getAddOns().get(0), tied to the package-prefixed item id.
		ThreadUtil.writeFile(app, "grid.addOnList", "[{\"id\":\"hat\",\"iapId\":\"" + hat + "\"}]");
		// Pack definitions stored under iapuPacks feed getExchangeRate: p1 holds 500 coins, p2
		// only gems, p3 no items, and no p4 exists.
		app.getSharedPreferences("prefs", 0).edit().putString("iapuPacks", "[{\"id\":\"p1\",\"items\":[{\"name\":\"coins\",\"amount\":500}]},"
				+ "{\"id\":\"p2\",\"items\":[{\"name\":\"gems\",\"amount\":5}]},{\"id\":\"p3\",\"items\":[]}]").commit();
		Main main = host.launch();
		// Both the first drawn frame and the loaded inventory are awaited before any purchase is
		// made.
		host.runUntil(10000, () -> host.framesDrawn() > 0 && main.getPurchaseManager().isInventoryLoaded());
		final List<PurchaseStateChangeData> purchases = new ArrayList<>();
		final List<Object> addOnChanges = new ArrayList<>();
		// The -202 listener casts its data to PurchaseStateChangeData. The -302 listener only
		// records that something arrived, since its data is never inspected.
		main.sessionBus.addListener(-202, (id, data) -> purchases.add((PurchaseStateChangeData) data));
		main.sessionBus.addListener(-302, (id, data) -> addOnChanges.add(data));
		AddOn addOn = main.getAddonManager().getAddOns().get(0);
		// Not paid: the flow ends canceled and the add-on stays unbought.
		main.getPurchaseManager().purchase(hat);
		// runUntil keeps the host running until the condition holds, for at most 3000 ms. An
		// unpaid purchase yields exactly one state change.
		host.runUntil(3000, () -> purchases.size() == 1);
		assertEquals(PurchaseManager.PurchaseState.CANCELED, purchases.get(0).purchaseState);
		assertEquals(AddOn.State.NOT_BOUGHT, addOn.getState());
		assertTrue(main.getPurchaseManager().getPurchasedSkus().isEmpty());
		// Bought (the test's own call): the permanent item is owned, the add-on bought, not yet installed.
		IabHelper.markBought(hat);
		main.getPurchaseManager().purchase(hat);
		host.runUntil(3000, () -> !addOnChanges.isEmpty());
		assertEquals(AddOn.State.BOUGHT_NOT_INSTALLED, addOn.getState());
		assertTrue(main.getPurchaseManager().getPurchasedSkus().contains(hat));
		// Exchange rates: coins per pack; a pack without coins, an empty or unknown pack has none.
		assertEquals(500, main.getExchangeRate("p1"));
		assertEquals(-1, main.getExchangeRate("p2"));
		assertEquals(-1, main.getExchangeRate("p3"));
		assertEquals(-1, main.getExchangeRate("p4"));
	}

	@Test
	public void aBoughtAddOnIsStillBoughtAfterARelaunch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String cap = app.getPackageName() + ".unlock.cap";
		ThreadUtil.writeFile(app, "grid.addOnList", "[{\"id\":\"cap\",\"iapId\":\"" + cap + "\"}]");
		IabHelper.markBought(cap);
		// Each pass launches a fresh Main. The second pass shows the BOUGHT_NOT_INSTALLED state is
		// rebuilt from the inventory on a relaunch.
		for (int session = 0; session < 2; session++) {
			Main main = host.launch();
			host.runUntil(10000, () -> main.getPurchaseManager().isInventoryLoaded());
			assertEquals(AddOn.State.BOUGHT_NOT_INSTALLED, main.getAddonManager().getAddOns().get(0).getState());
		}
		// The game's own reset hands the item back, so the other tests start unpaid.
		host.main.getPurchaseManager().restorePurchases();
		host.runUntil(3000, () -> host.main.getPurchaseManager().getPurchasedSkus().isEmpty());
	}

	@Test
	public void consumableSkusAreAllButThePermanentKinds() {
		// The SKU is also the assertion message, so a failure names it. As tested, 'x.Unlock'
		// counts as consumable while 'x.unlock.hat' does not, so the permanent-kind match depends
		// on case.
		for (String sku : new String[] { "coins100", "x.Unlock", "gems" }) {
			assertTrue(sku, PurchaseManager.ConsumableSkus.isConsumable(sku));
		}
		for (String sku : new String[] { "x.infinite", "x.unlock.hat", "x.upgrade", "character2", "doublecoins", "puzzles" }) {
			assertFalse(sku, PurchaseManager.ConsumableSkus.isConsumable(sku));
		}
	}
}
