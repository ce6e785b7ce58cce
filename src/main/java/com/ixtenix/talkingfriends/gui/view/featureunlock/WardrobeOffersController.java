/*
 * Shows a list of feature-unlock offers inside a placeholder view, hosted either by a dialog or by
 * the host activity. onShow inflates the offers layout, wires the header and list to a fresh
 * UiStateManager and WardrobeOffersStateHandler, and starts a background thread that loads offers
 * with this controller as listener. The loader's callbacks switch to the UI thread and do nothing
 * once onHide has cleared offersView. Closing is always delegated to the host.
 */
package com.ixtenix.talkingfriends.gui.view.featureunlock;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.funnetworks.ui.BaseDialogController;
import com.ixtenix.funnetworks.util.ThreadUtil;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.OffersResources;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.WardrobeAction;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.view.WardrobeHeaderView;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.view.WardrobeHeaderView$1;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.view.WardrobeHeaderView$2;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.view.WardrobeHeaderView$3;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.view.WardrobeHeaderView$4;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.view.WardrobeOffersView;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.view.WardrobeOffersView$1;
import com.ixtenix.talkingfriends.offers.OfferProvider;
import com.ixtenix.talkingfriends.offers.Offers;
import com.ixtenix.talkingfriends.ui.state.UiState;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;

import java.util.List;

public class WardrobeOffersController extends BaseDialogController implements OfferProvider.OfferListener {

    private static final String TAG = WardrobeOffersController.class.getName();
    
    /**
     * The host supplies the activity, used for view lookup, inflation and UI-thread posting, and
     * performs the actual close.
     */
    public interface Host {
        Activity getActivity();
        void close();
    }
    
    
    /**
     * Both flags are private and only start as true, so the earn text and header logo are always
     * hidden.
     */
    private boolean shouldHideEarnText = true;
    private boolean hideHeaderLogo = true;
    
    private final Host host;
    /**
     * The id of the placeholder to fill, looked up in the dialog when one exists, otherwise in the
     * activity.
     */
    private final int containerId;
    
    private WardrobeOffersView offersView;

    private UiStateManager stateManager;
    private UiState stateHandler;

    public WardrobeOffersController(Host host, int placeholderId) {
        this.host = host;
        this.containerId = placeholderId;
    }

    @Override
    protected final void onShow() {
        ViewGroup placeholder;
        if (dialog == null) {
            placeholder = (ViewGroup) host.getActivity().findViewById(containerId);
        } else {
            placeholder = (ViewGroup) dialog.findViewById(containerId);
        }

        if (dialog == null) {
            LayoutInflater inflater = host.getActivity().getLayoutInflater();
            inflater.inflate(OffersResources.Layout.non_wardrobe_offers, placeholder);
        } else {
            LayoutInflater inflater = dialog.getLayoutInflater();
            inflater.inflate(OffersResources.Layout.non_wardrobe_offers, placeholder);
        }

        offersView = (WardrobeOffersView) placeholder.findViewById(OffersResources.Id.offersViewInclude);
        stateHandler = new WardrobeOffersStateHandler(this);
        // The state manager must exist before the header and adapter listeners below are built,
        // because each one receives it.
        stateManager = new UiStateManager();
        offersView.setShouldHideEarnTextView(shouldHideEarnText);
        
        // remember the header's original paddings and wire its touch handling
        WardrobeHeaderView headerView = offersView.headerView;
        // The inner layout's current paddings are copied into the header before its touch
        // listeners are attached.
        headerView.paddingBottom = headerView.innerLayout.getPaddingBottom();
        headerView.paddingLeft = headerView.innerLayout.getPaddingLeft();
        headerView.paddingRight = headerView.innerLayout.getPaddingRight();
        headerView.paddingTop = headerView.innerLayout.getPaddingTop();
        headerView.findViewById(OffersResources.Id.wardrobeHeaderTopBar)
                .setOnTouchListener(new WardrobeHeaderView$1(headerView));
        headerView.backButton.setOnTouchListener(new WardrobeHeaderView$2(headerView, stateManager));
        headerView.buyButton.setOnTouchListener(new WardrobeHeaderView$3(headerView, stateManager));
        headerView.closeButton.setOnTouchListener(new WardrobeHeaderView$4(headerView, stateManager));
        offersView.headerView.setPriceLineVisible(false);
        offersView.headerView.setPriceLineClickable(false);
        offersView.backgroundView.setBackgroundResource(0);
        // The adapter gets the same state manager, so list rows can send their actions to the
        // handler.
        offersView.adapter = new WardrobeOffersView$1(offersView, offersView.getContext(), 0, stateManager);
        offersView.listView.setAdapter(offersView.adapter);

        if (hideHeaderLogo) {
            offersView.headerView.logoView.setVisibility(View.GONE);
        }

        WardrobeHeaderView header = offersView.headerView;
        header.subtitleView.setVisibility(View.GONE);
        header.titleView.setVisibility(View.VISIBLE);
        header.buyButton.setVisibility(View.INVISIBLE);

        // FORWARD is the entry action; the handler treats it as a no-op and only becomes the
        // current state.
        stateManager.changeState(stateHandler, WardrobeAction.FORWARD, null);

        placeholder.setVisibility(View.VISIBLE);

        // Offers load off the UI thread. Results come back through startOffersLoading and
        // offersLoaded, which post to the UI thread.
        Thread thread = new Thread("OfferCheck") {
            @Override
            public void run() {
                Offers.loadOffers("feature_unlock", WardrobeOffersController.this);
            }
        };
        thread.start();
    }

    @Override
    protected final void onHide() {
        ViewGroup placeholder;
        if (dialog == null) {
            placeholder = (ViewGroup) host.getActivity().findViewById(containerId);
        } else {
            placeholder = (ViewGroup) dialog.findViewById(containerId);
        }
        // Clearing the placeholder lets the next onShow inflate a fresh layout instead of stacking
        // a second copy.
        if (placeholder.getChildCount() > 0) {
            placeholder.removeAllViews();
        }
        placeholder.setVisibility(View.GONE);

        // Nulling the view makes any offer callbacks that arrive late skip their UI updates.
        offersView = null;
    }

    @Override
    protected final boolean checkCanShow() {
        return true;
    }

    /**
     * Closing always goes through the host, because checkCanHide calls host.close and returns
     * true.
     */
    public final void close() {
        checkCanHide();
    }

    @Override
    protected final boolean checkCanHide() {
        host.close();
        return true;
    }

    /**
     * When online, the loading view becomes the list's empty view, so it shows until rows are
     * added. When offline, a no-internet message is shown instead.
     */
    @Override
    public void startOffersLoading() {
        host.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (offersView != null) {
                    WardrobeOffersView view = offersView;
                    if (!ThreadUtil.isOnline(view.getContext())) {
                        view.showNoInternetMessage();
                    } else {
                        view.messageView.setVisibility(View.GONE);
                        view.loadingView.setVisibility(View.VISIBLE);
                        view.listView.setEmptyView(view.loadingView);
                    }
                }
            }
        });
    }

    /**
     * The adapter is cleared first, so a repeated callback replaces the rows rather than appending
     * to them. Change notices are paused while adding, so there is one refresh instead of one per
     * offer. A null or empty list shows the "no offers" message.
     */
    @Override
    public void offersLoaded(final List<OfferProvider.Offer> offers) {
        host.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (offersView != null) {
                    WardrobeOffersView view = offersView;
                    view.adapter.clear();
                    if (!ThreadUtil.isOnline(view.getContext())) {
                        view.showNoInternetMessage();
                    } else if (offers != null && !offers.isEmpty()) {
                        view.adapter.setNotifyOnChange(false);
                        for (OfferProvider.Offer offer : offers) {
                            view.adapter.add(offer);
                        }
                        view.adapter.notifyDataSetChanged();
                    } else {
                        view.showMessage(view.getContext()
                                .getString(OffersResources.String.offers_no_offers_available));
                    }
                }
            }
        });
    }


}
