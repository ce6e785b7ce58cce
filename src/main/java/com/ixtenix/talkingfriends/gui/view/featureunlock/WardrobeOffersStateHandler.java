/*
 * Handles actions from the offers header and list. Back and close ask the controller to close. An
 * offer click starts that offer, and closes the list if the provider asks for it.
 */
package com.ixtenix.talkingfriends.gui.view.featureunlock;

import com.ixtenix.talkingfriends.events.EventListener;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.WardrobeAction;
import com.ixtenix.talkingfriends.offers.OfferProvider;
import com.ixtenix.talkingfriends.offers.Offers;
import com.ixtenix.talkingfriends.ui.state.UiAction;
import com.ixtenix.talkingfriends.ui.state.UiState;

public final class WardrobeOffersStateHandler extends UiState implements EventListener {

    private WardrobeOffersController controller;

    public WardrobeOffersStateHandler(WardrobeOffersController controller) {
        this.controller = controller;
    }

    @Override
    public final void onAction(UiAction action, Object data, UiState prevState) {
        switch ((WardrobeAction) action) {
        case FORWARD:
            break;
        case BACK:
            controller.close();
            break;
        case CLOSE:
            controller.close();
            break;
        case OFFER_CLICK:
            // The flag is set before the offer starts, and a failure to start is only printed.
            // Either way, the close check below still runs.
            Offers.setCurrActionIsGC();
            try {
                Offers.provider.startOffer((OfferProvider.Offer) data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(Offers.provider.shouldCloseOffers()) {
                controller.close();
            }
            break;
        default:
            onUnknownAction(action, prevState);
            break;
        }
    }
    
    @Override
    public final void onEvent(int eventId, Object data) {
        // Events are ignored while this state is not active.
        if (!active) {
            return;
        }
    }
}
