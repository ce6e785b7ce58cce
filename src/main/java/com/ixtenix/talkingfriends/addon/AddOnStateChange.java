/*
 * Pairs an add-on with a state; AddOnManager passes the state held before each change.
 */
package com.ixtenix.talkingfriends.addon;

public final class AddOnStateChange {

    private final AddOn addOn;
    private final AddOn.State state;

    public AddOnStateChange(AddOn addOn, AddOn.State state) {
        this.addOn = addOn;
        this.state = state;
    }
}
