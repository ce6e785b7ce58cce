package com.ixtenix.talkingfriends;

import com.ixtenix.engine.Engine;

@Deprecated
abstract public class BaseGameController {
    public boolean active = false;
    public boolean resumePending = false;

    abstract public boolean isPausable();

    abstract public boolean isResumable();

    public void onPause() {
    }

    public void onResume() {
    }

    public boolean onBackPressed() {
        return true;
    }

    /**
     * Sets resumePending, which SoftPauseHandler.resumeGame clears on resume.
     */
    public final void suspendEngine() {
        Engine.getInstance().pause();
        resumePending = true;
    }

    /**
     * Called before the app hands over to another activity (a share target, a sign-in): marks the
     * controller active, so the resume that follows the other activity does not close the menu.
     */
    public void dismiss() {
        active = true;
    }

    /**
     * Allows every ID unless overridden.
     */
    public boolean isDialogAllowed(int id) {
        return true;
    }
}
