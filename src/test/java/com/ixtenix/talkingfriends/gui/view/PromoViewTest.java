/*
 * Checks the upgrade promo view that Main.createSoftView builds: its text and buttons, its close
 * button, a promo image that cannot be found, and its buy button. In child mode the buy button
 * passes through the parental gate before starting a purchase. Purchases are watched on the
 * session bus as PurchaseStateChangeData. No item is marked bought, so the purchase ends CANCELED
 * and no SKU is recorded.
 */
package com.ixtenix.talkingfriends.gui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.ixtenix.funnetworks.ui.dialog.ParentalGateDialog;
import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingfriends.Player;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingpierre.GameHost;
import com.ixtenix.talkingpierre.HostAudio;
import com.ixtenix.talkingpierre.HostSurface;
import com.ixtenix.talkingpierre.Main;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { HostSurface.class, HostAudio.class })
public class PromoViewTest {

	final GameHost host = new GameHost();

	@After
	public void end() {
		Player.end(host);
	}

	@Test
	public void upgradeViewClosesAndItsBuyButtonGoesThroughTheGateToAnUnpaidPurchase() throws Exception {
		final Main main = host.launch();
		// Both the first frame and the loaded inventory are awaited before any view is built or
		// any purchase made.
		host.runUntil(10000, () -> host.framesDrawn() > 0 && main.getPurchaseManager().isInventoryLoaded());
		final List<PurchaseStateChangeData> purchases = new ArrayList<>();
		main.sessionBus.addListener(-202, (id, data) -> purchases.add((PurchaseStateChangeData) data));
		String upgrade = main.getPackageName() + ".upgrade";
		// The item id is the package name plus .upgrade. The empty name and size arrays mean no
		// promo images, and the fourth argument is the text that promotextview shows.
		main.createSoftView(0, new String[0], new int[0], "The full game", null, upgrade);
		ViewGroup placeholder = (ViewGroup) main.findViewById(AppResources.Id.softViewPlaceholder);
		assertTrue(main.getSoftView().load());
		assertEquals("The full game", ((TextView) main.findViewById(AppResources.Id.promotextview)).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(AppResources.Id.promoPaidBtn).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(AppResources.Id.promoFreeBtn).getVisibility());
		Player.press(host, main.findViewById(AppResources.Id.promoMenuButtonClose), 50);
		// Closing removes the promo view from softViewPlaceholder.
		assertEquals(0, placeholder.getChildCount());
		// A promo image that is missing leaves its frame out.
		main.createSoftView(0, new String[] { "missing" }, new int[] { 100 }, "The full game", null, upgrade);
		assertTrue(main.getSoftView().load());
		Player.press(host, main.findViewById(AppResources.Id.promoMenuButtonClose), 50);
		// In child mode the buy button asks a parent first; the purchase then ends unpaid.
		main.getPrefs().edit().putBoolean("childMode", true).commit();
		// load runs again on the existing soft view, now with childMode stored as true.
		assertTrue(main.getSoftView().load());
		Player.press(host, main.findViewById(AppResources.Id.promoPaidBtn), 50);
		// Pressing buy closes the promo view before the gate is answered.
		assertEquals(0, placeholder.getChildCount());
		Dialog gate = Player.latest();
		assertTrue(gate instanceof ParentalGateDialog && gate.isShowing());
		// A right answer lets the purchase of the upgrade item go ahead. It ends CANCELED because
		// nothing was marked bought.
		Player.answerGate(host, gate, true);
		host.runUntil(3000, () -> !purchases.isEmpty());
		assertEquals(upgrade, purchases.get(0).itemId);
		assertEquals(PurchaseManager.PurchaseState.CANCELED, purchases.get(0).purchaseState);
		assertTrue(main.getPurchaseManager().getPurchasedSkus().isEmpty());
	}
}
