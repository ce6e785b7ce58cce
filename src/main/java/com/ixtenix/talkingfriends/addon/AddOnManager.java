/*
 * Builds the in-memory add-on catalogue from the stored JSON file and keeps each add-on's State in
 * step with purchase events. The constructor fills addOnsById and addOns in file order, then feeds
 * every SKU the purchase manager already owns into onEvent as a PURCHASED event before subscribing
 * to -202, so previously bought add-ons start in READY, TO_UPDATE or BOUGHT_NOT_INSTALLED. Every
 * state change made in onEvent is announced on the session bus as -302 with a one-element list of
 * AddOnStateChange holding the state before the change. Lookups by IAP id scan addOnsById, and
 * getAddOns exposes the ordered list.
 */
package com.ixtenix.talkingfriends.addon;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ixtenix.funnetworks.util.ThreadUtil;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingfriends.events.EventDispatcher;
import com.ixtenix.talkingfriends.events.EventListener;
import com.ixtenix.talkingfriends.net.AddOnDownloader;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.springframework.util.Assert;

public class AddOnManager implements EventListener {

    private static final String tag = AddOnManager.class.getName();

    private LinkedHashMap<String, AddOnCategory> categoriesByName;
    /**
     * Keyed by add-on id; a later catalogue entry with the same id replaces the map value, yet
     * both entries stay in addOns.
     */
    private LinkedHashMap<String, AddOn> addOnsById;

    /**
     * Catalogue in file order; this is the list getAddOns exposes.
     */
    protected LinkedList<AddOn> addOns;

    private EventDispatcher eventDispatcher;

    private AddOnDownloader addOnDownloader;

    /**
     * IAP id that the -201 branch looks up when a true result arrives.
     */
    private String pendingIapId;

    /**
     * Loads the add-on catalogue that the grid stored ("grid.addOnList", a JSON array of add-ons)
     * and listens on the main activity's session bus for purchase state changes (-202).
     */
    public AddOnManager() {
        MainProxy proxy = TalkingFriendsApplication.getMainProxy();
        eventDispatcher = proxy.sessionBus;
        addOnDownloader = new AddOnDownloader();
        categoriesByName = new LinkedHashMap<String, AddOnCategory>();
        addOnsById = new LinkedHashMap<String, AddOn>();
        addOns = new LinkedList<AddOn>();
        AddOn[] catalogue = null;
        try {
            String json = ThreadUtil.readFile(proxy, "grid.addOnList");
            if (json != null) {
                catalogue = new Gson().fromJson(json, AddOn[].class);
            }
        } catch (IOException | JsonParseException e) {
            // no readable catalogue stored yet
        }
        if (catalogue != null) {
            for (AddOn addOn : catalogue) {
                if (addOn != null && addOn.getId() != null) {
                    // Gson runs no field initializers here: a stored add-on starts unbought, then
                    // takes the purchase path below if the purchase manager holds it bought.
                    addOn.setState(AddOn.State.NOT_BOUGHT);
                    addOnsById.put(addOn.getId(), addOn);
                    addOns.add(addOn);
                }
            }
        }
        // Owned SKUs are passed straight to onEvent, so bought add-ons go through the same disk
        // check as a live purchase; a SKU with no matching add-on changes nothing.
        for (String sku : proxy.getPurchaseManager().getPurchasedSkus()) {
            onEvent(-202, new PurchaseStateChangeData(null, PurchaseManager.PurchaseState.PURCHASED, sku, 0, 0, null, true));
        }
        eventDispatcher.addListener(-202, this);
    }

    @Override
    public final void onEvent(int eventType, final Object eventData) {
        if (categoriesByName == null || addOnsById == null) {
            return;
        }
        switch (eventType) {
        case -201:
            // Unsubscribes before handling, so each registration for -201 processes a single
            // event.
            eventDispatcher.removeListener(-201, this);
            if ((Boolean) eventData) {
                AddOn addOn = findAddOnByIapId(pendingIapId);
                // Add-ons already in a bought state keep it, so a true result cannot push them
                // back to PENDING_PURCHASE.
                if (addOn != null && !addOn.getState().isBought()) {
                    AddOn.State oldState = addOn.getState();
                    addOn.setState(AddOn.State.PENDING_PURCHASE);
                    AddOnStateChange addOnStateChange = new AddOnStateChange(addOn, oldState);
                    eventDispatcher.fireWithData(-302,
                            Collections.singletonList(addOnStateChange));
                }
            }
            break;

        case -202:
            PurchaseStateChangeData purchaseData = (PurchaseStateChangeData) eventData;
            AddOn addOn = findAddOnByIapId(purchaseData.itemId);
            if (addOn != null) {
                switch (purchaseData.purchaseState) {
                case PURCHASED:
                    // A PURCHASED event for an add-on already in a bought state makes Assert.state
                    // throw IllegalStateException.
                    Assert.state(!addOn.getState().isBought(), "Add-on is already bought: " + addOn);
                    AddOn.State oldState = addOn.getState();
                    // Check what is already on disk: current version, an older height, or an outdated install
                    AddOnDownloader.State installState;
                    // Checks run in order and the first hit wins: current directory present gives
                    // READY; an installed height matching the animation URLs gives READY and
                    // records that height; an updatable height found with false, then with true,
                    // gives TO_UPDATE, the second also clearing oldHeight; nothing found gives
                    // BOUGHT_NOT_INSTALLED.
                    if (addOnDownloader.getAddOnDir(addOn, null).exists()) {
                        installState = AddOnDownloader.State.INSTALLED;
                    } else {
                        int oldHeight = addOnDownloader.findInstalledHeight(addOn, addOn.getAnimationUrls());
                        if (oldHeight > 0) {
                            addOn.setOldHeight(oldHeight);
                            installState = AddOnDownloader.State.INSTALLED;
                        } else if (addOnDownloader.findUpdatableHeight(addOn, false) > 0) {
                            installState = AddOnDownloader.State.INSTALLED_BUT_UPDATABLE;
                        } else if (addOnDownloader.findUpdatableHeight(addOn, true) > 0) {
                            addOn.setOldHeight(0);
                            installState = AddOnDownloader.State.INSTALLED_BUT_UPDATABLE;
                        } else {
                            installState = AddOnDownloader.State.NOT_INSTALLED;
                        }
                    }
                    switch (installState) {
                    case INSTALLED:
                        addOn.setState(AddOn.State.READY);
                        break;
                    case INSTALLED_BUT_UPDATABLE:
                        addOn.setState(AddOn.State.TO_UPDATE);
                        break;
                    case NOT_INSTALLED:
                        addOn.setState(AddOn.State.BOUGHT_NOT_INSTALLED);
                        break;
                    default:
                        // Reached only by a downloader state other than the three assigned above.
                        throw new IllegalStateException(
                                "Unkown install state "+installState+" of add-on "+addOn);
                    }
                    AddOnStateChange addOnStateChange = new AddOnStateChange(addOn, oldState);
                    eventDispatcher.fireWithData(-302,
                            Collections.singletonList(addOnStateChange));
                    break;

                case CANCELED:
                    // Add-ons in the middle of installing are left alone; bought add-ons in any
                    // other state return to NOT_BOUGHT, while unbought ones need no change and
                    // fire nothing.
                    boolean pending = addOn.getState() == AddOn.State.PENDING_INSTALL
                            || addOn.getState() == AddOn.State.DOWNLOADING
                            || addOn.getState() == AddOn.State.EXTRACTING;
                    if (!pending && addOn.getState().isBought()) {
                        oldState = addOn.getState();
                        addOn.setState(AddOn.State.NOT_BOUGHT);
                        addOnStateChange = new AddOnStateChange(addOn, oldState);
                        eventDispatcher.fireWithData(-302,
                                Collections.singletonList(addOnStateChange));
                    }
                    break;
                }
            }
            break;
        }
    }

    /**
     * Linear scan in insertion order; the first add-on with an equal IAP id wins, and add-ons
     * without one are skipped.
     */
    private AddOn findAddOnByIapId(String iapId) {
        for (AddOn addOn : addOnsById.values()) {
            if (addOn.getIapId() == null) {
                continue;
            }
            if (iapId.equals(addOn.getIapId())) {
                return addOn;
            }
        }
        return null;
    }

    public final List<AddOn> getAddOns() {
        // Returns null rather than an empty list when the catalogue is empty; otherwise a
        // read-only view that reflects later changes to addOns.
        return addOns.isEmpty() ? null : Collections.unmodifiableList(addOns);
    }
}
