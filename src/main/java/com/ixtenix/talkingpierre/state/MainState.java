/*
 * Root animation clip for the Pierre scene, and the place where every integer action code from the
 * engine is turned into work: animations, overlays, dialogs, recording or volume changes. The
 * constructor builds one PierreSpeechConfig shared by the speech controller and the action
 * provider, plus the root talk, tomato and pick states, which later actions replace with their own
 * next state. onEnter shows the HUD and ingredient views and may fire its extra as an event.
 * onAction then dispatches codes, while synchronized helpers guard shared state: gameState decides
 * whether talking may start, pendingCount decides whether the blender starts or winds down, and
 * sessionCount with actionCount decides when dialog -26 opens.
 */
package com.ixtenix.talkingpierre.state;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.engine.touchzone.TouchZone;
import com.ixtenix.events.EventBus;
import com.ixtenix.funnetworks.grid.GridLoader;
import com.ixtenix.statemachine.AnimationClip;
import com.ixtenix.funnetworks.FlurryHelper;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.speech.ActionProvider;
import com.ixtenix.talkingfriends.speech.RepeatingAnimation;
import com.ixtenix.talkingfriends.speech.SpeechAnimation;
import com.ixtenix.talkingfriends.speech.SpeechAnimationThreadFactory;
import com.ixtenix.talkingfriends.speech.SpeechController;
import com.ixtenix.talkingpierre.Main;
import com.ixtenix.talkingpierre.animation.BlenderAnimation;
import com.ixtenix.talkingpierre.animation.PierreSpeechConfig;
import com.ixtenix.talkingpierre.animation.SpeechAnimationFactory;
import com.ixtenix.talkingpierre.blender.PierreBlender;
import com.ixtenix.talkingpierre.guitar.PierreGuitar;
import com.ixtenix.talkingpierre.idle.PierreBlink;
import com.ixtenix.talkingpierre.idle.PierreNails;
import com.ixtenix.talkingpierre.pick.PierrePick;
import com.ixtenix.talkingpierre.sprayer.PierreSprays;
import com.ixtenix.talkingpierre.tomato.TomatoAction;
import com.ixtenix.talkingpierre.tomato.TomatoMiss;
import com.ixtenix.talkingpierre.touch.PokeBody;
import com.ixtenix.talkingpierre.touch.PokeHead;
import com.ixtenix.talkingpierre.touch.PokeLeftFoot;
import com.ixtenix.talkingpierre.touch.PokeRightFoot;
import com.ixtenix.talkingpierre.touch.SwipeHeart;
import com.ixtenix.talkingpierre.controls.IngredientZones;
import com.ixtenix.talkingpierre.controls.SceneHolder;
import com.ixtenix.util.AppUtils;
import com.ixtenix.util.WeightedRandomPicker;

import java.util.Random;

import org.springframework.util.Assert;

/**
 * Root for Talking Pierre state machine.
 * 
 */
public final class MainState extends AnimationClip {
	
	public final Main mainActivity;
	
	// Ingredients
	private final IngredientZones ingredients;

	private SpeechAnimation speechConfig;
	private SpeechController speechController;
	private ActionProvider actionProvider;
	
	/**
	 * Weight 3 goes to index 0 and weight 1 to index 1, matching the blink and nails cases of the
	 * idle switch in onAction.
	 */
	private static final int[] ACTION_WEIGHTS = {3,1,};
	private WeightedRandomPicker weightedPicker;
	// Dynamic vars
	private Random random = new Random(System.currentTimeMillis());
	private int counter = 0;
	private int actionCount;
	private int sessionCount;
	// States
	/**
	 * Pending count: 0=idle
	 */
	private int pendingCount;
	/** Root talking state machine */
	private SwipeHeart talkState;
	/** Root tomato state machine */
	public TomatoAction tomatoState;
	/** Root pick state machine */
	private PierrePick pickState;
	/** Root game state machine */
	private PokeBody gameState;
	/** Blender animation */
	public BlenderAnimation blenderState;
	/** Sprayer animation */
	private PierreSprays sprayState;
	/** Guitar animation */
	private PierreGuitar guitarState;
	/** Scene start time */
	private long startTime;
	/**
	 * Cleared by Resume when it runs while this state is entered.
	 */
	public boolean needsReset;

	/**
	 * speechConfig must exist before the controller and provider are built, because both are
	 * constructed from that same instance.
	 */
	public MainState(final Main mainActivity) {
		this.mainActivity = mainActivity;
		this.ingredients = mainActivity.viewModule.ingredients;
		// Animation config
		speechConfig = new PierreSpeechConfig();
		speechController = new SpeechAnimationThreadFactory(speechConfig);
		actionProvider = new SpeechAnimationFactory(speechConfig);
		weightedPicker = new WeightedRandomPicker(ACTION_WEIGHTS);
		// Root states
		talkState = new SwipeHeart();
		tomatoState = new TomatoMiss();
		// Starts from a random pick. startPick advances it through nextPick.
		pickState = PierrePick.createRandom();
	}
	
    // -- PUBLIC methods

    /** Show scene */
	@Override
	public final void onEnter(final Integer extra, final AnimationClip fromState) {
	    super.onEnter(extra, fromState);
		this.ingredients.show();
		final SceneHolder viewModule = this.mainActivity.viewModule;
		if (!viewModule.active) {
		    Assert.state(!viewModule.active, "Already initialized");
		    
		    viewModule.hud.show();
		    viewModule.active = true;
		}
		if (!viewModule.ingredients.active) {
		    viewModule.ingredients.show();
		}
		
		// Recorded on every entry, so it marks the latest time the scene was shown, not the first.
		this.startTime = System.currentTimeMillis();

		// -1 never fires, -2 only when entered from another state
		if (extra != null && extra != -1 && (extra != -2 || fromState != null)) {
		    Main.getAnimationManager().fireEvent(extra);
		}
	}

    /** Hide scene */
	@Override
	public final void onExit(final Integer extra, final AnimationClip toState) {
	    super.onExit(extra, toState);
		this.ingredients.hide();
	    mainActivity.viewModule.ingredients.hide();
	}
	
	// -- MODEL methods
	
	/**
	 * Dispatches actions.
	 */
	@Override
	public final AnimationClip onAction(int action) {
		// Every handled code returns this, so the machine stays in MainState. Codes -4 and 3 are
		// deliberate no-ops, and any code without a case throws IllegalStateException instead of
		// being ignored.
		switch (action) {
		case -4:
		case 3:
            break;
		case RepeatingAnimation.IDLE_ACTION:
			switch(weightedPicker.next()) {
			case 0:
                new PierreBlink().playAnimation();
                break;
			case 1:
                new PierreNails().playAnimation();
                break;
			}
			// The idle event fires only when the bus has been quiet longer than eventInterval, so
			// an idle tick shortly after another event plays a blink or nails animation without
			// firing it.
			if (System.currentTimeMillis() - EventBus.getInstance().lastEventTime > EventBus.eventInterval) {
			    EventBus.getInstance().fireEvent(EventBus.idleEvent);
			}
			break;
		case -2:
	        this.mainActivity.getSoftNewsManager().update();
	        // Overwrites any earlier pendingRunnable. Resume runs later, from the engine.
	        Engine.getInstance().pendingRunnable = new Resume(this);
	        new RepeatingAnimation(Main.getAnimationManager(), null, "pierreTalk", 0).playAnimation();
			break;
		// Startup path: the session counter is read, incremented and written with commit, which
		// finishes before FirstStart is queued. A stored 2 becomes 3, which meets the session
		// threshold in maybeShowAd.
		case -1:
	        this.mainActivity.getSoftNewsManager().update();
	        final SharedPreferences preferences = this.mainActivity.getSharedPreferences(
	                mainActivity.getPreferencesName(), Context.MODE_PRIVATE);
            // Total nr of app sessions
            this.sessionCount = preferences.getInt("numOfAppSessions", 0);
            this.sessionCount++;
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("numOfAppSessions", this.sessionCount);
            editor.commit();

	        // Like the -2 path, this replaces any queued pendingRunnable, here with FirstStart
	        // instead of Resume.
	        Engine.getInstance().pendingRunnable = new FirstStart(this);
	        new RepeatingAnimation(Main.getAnimationManager(), null, "pierreTalk", 0).playAnimation();
			break;
		case 1:
		    if (!TalkingFriendsApplication.isGameViewEnabled()) {
		        mainActivity.openOverlay(-1);
		    } else {
		        mainActivity.getChildModeOverlay().load();
		    }
		    break;
		case 2:
		    // Dialog -8 appears only when a grid is loaded and the network is down. With no grid,
		    // overlay -3 opens even when offline.
		    if (GridLoader.getGrid(mainActivity) != null && !AppUtils.isNetworkAvailable(mainActivity)) {
		        mainActivity.createDialog(-8, null);
		    } else {
		        mainActivity.openOverlay(-3);
		    }
		    break;
	    case 4:
	        mainActivity.getVideoGallery().load();
	        break;
        case 5:
            Engine.getInstance().recorder.startRecording();
            break;
		case 10:
		    // A fresh PierreSprays is kept in sprayState so that code 22 can later mark this
		    // instance's spray as done.
		    sprayState = new PierreSprays();
		    sprayState.playAnimation();
		    break;
		case 11:
		case 19:
			startPick();
			break;
		case 12:
			// nextAction returns the following tomato state, which replaces the root, so each code
			// 12 moves one step through the chain.
			tomatoState = tomatoState.nextAction();
			tomatoState.playAnimation();
			break;
		case 13:
		case 20:
			new PierreBlender().playAnimation();
			break;
		case 14:
			maybeShowAd();
            new PokeHead().playAnimation();
			break;
		case 15:
			startGame();
			break;
		case 16:
		    maybeShowAd();
			new PokeLeftFoot(!TalkingFriendsApplication.isGameEnabled()).playAnimation();
			break;
		case 17:
		    maybeShowAd();
			new PokeRightFoot(!TalkingFriendsApplication.isGameEnabled()).playAnimation();
			break;
		case 18:
            startTalk();
            break;
		case 21:
			resetTouchZone();
			break;
		case 22:
		    if (sprayState != null) {
		        sprayState.sprayDone = true;
		    }
		    break;
		case 24:
			lowerVolume();
			break;
		case 25:
			raiseVolume();
			break;
		case 26:
			// A new guitar starts only when the previous one is not animating. Otherwise this tap
			// changes the chord on the running instance.
			if (!AppUtils.isAnimationActive(guitarState)) {
				guitarState = new PierreGuitar();
				guitarState.playAnimation();
			} else {
				final PierreGuitar guitar = guitarState;
				// Advance to the next chord, wrapping after the last one
				guitar.chordIndex++;
				if (guitar.chordIndex > PierreGuitar.LAST_CHORD) {
					guitar.chordIndex = 0;
				}
				// Frame selection: the last chord index uses lastFrames, an index flagged in
				// HIGH_CHORDS uses highFrames, and any other index uses lowFrames. From LAST_CHORD
				// the index wraps to 0 and gets high or low frames.
				guitar.lastChord = guitar.chordIndex == PierreGuitar.LAST_CHORD;
				if (guitar.lastChord) {
					guitar.highChord = false;
					guitar.setFrame(guitar.lastFrames, false);
				} else if (PierreGuitar.HIGH_CHORDS[guitar.chordIndex]) {
					guitar.highChord = true;
					guitar.setFrame(guitar.highFrames, false);
				} else {
					guitar.highChord = false;
					guitar.setFrame(guitar.lowFrames, false);
				}
				// The previous chord's player is stopped and dropped first, so only one chord
				// sound plays at a time.
				if (guitar.player != null) {
					guitar.player.stop();
					guitar.player = null;
				}
				// Sound names are 1-based: chordIndex 0 plays "SmokeChord1". Resetting idleTicks
				// counts the tap as activity.
				guitar.playSound("SmokeChord" + (guitar.chordIndex + 1));
				guitar.idleTicks = 0;
			}
			break;
		case 500:
		    if (!AppUtils.isNetworkAvailable(mainActivity)) {
	            mainActivity.createDialog(-8, null);
		    } else {
	            FlurryHelper.logEvent("ShopButton");
	            mainActivity.openOverlay(-11);
		    }
	        break;
		default:
		    throw new IllegalStateException("Unhandled action on MainState "
                                            + action);
		}
		return this;
	}

	/** Opens dialog -26 from the third action on, once there were at least three sessions. */
	private void maybeShowAd() {
	    actionCount++;
	    if (actionCount >= 3 && sessionCount >= 3) {
	        mainActivity.createDialog(-26, null);
	    }
	}

	/**
	 * The answer comes from the soft news manager's shouldShow(true).
	 */
	final boolean isReady() {
	    return mainActivity.getSoftNewsManager().shouldShow(true);
	}

	@Override
	public final AnimatingThread createAnimation() {
		// Unlike the animations started by codes -1 and -2, which pass a null parent, this
		// repeating pierreTalk animation is owned by this state.
		return new RepeatingAnimation(Main.getAnimationManager(), this, "pierreTalk", 0) {
		    @Override
		    public final void onStart() {
		        super.onStart();
                if (MainState.this.mainActivity.canShowPremium() || MainState.this.mainActivity
                        .isInDebugMode()) {
		        }
		    }
		};
	}
	
	/**
	 * Talking is skipped while a poke game is playing. Otherwise talkState advances to its next
	 * action and that state plays.
	 */
	public final synchronized void startTalk() {
		if (gameState == null || !gameState.playing) {
			talkState = talkState.nextAction();
			talkState.playAnimation();
		}
	}
	
	/**
	 * Marks any current game as handled and drops whichever touch zone is active.
	 */
	private synchronized void resetTouchZone() {
	    if (gameState != null) {
            gameState.handled = true;
		}
	    TouchZone.clearActive();
	}
	
	/**
	 * Three outcomes: with games disabled it falls back to talking, a running game jumps to frame
	 * 2, and otherwise a new PokeBody starts. Each call still counts toward maybeShowAd first.
	 */
	private synchronized void startGame() {
	    maybeShowAd();
        if (!TalkingFriendsApplication.isGameEnabled()) {
            startTalk();
        } else if (AppUtils.isAnimationActive(gameState)) {
			gameState.setFrame(2, true);
		} else {
            // The body zone becomes the active touch zone before the new game plays.
            TouchZone.setActive(ingredients.bodyZone);
			gameState = new PokeBody();
			gameState.playAnimation();
		}
	}

	/**
	 * Full volume for the blender loop. Nothing happens when no blender exists, it has stopped, or
	 * it has no sound.
	 */
	private synchronized void raiseVolume() {
	    if (blenderState != null && !blenderState.stopped
	            && blenderState.blenderSound != null) {
	        blenderState.blenderSound.setVolume(1.0f);
	    }
	}
	
    /**
     * Counterpart of raiseVolume: drops the blender loop to a quarter of full volume under the
     * same conditions.
     */
    private synchronized void lowerVolume() {
        if (blenderState != null && !blenderState.stopped
                && blenderState.blenderSound != null) {
            blenderState.blenderSound.setVolume(0.25f);
        }
    }
    
	/**
	 * Each call advances from the current pick to nextPick and plays it. The first call advances
	 * from the random pick made in the constructor.
	 */
	public final synchronized void startPick() {
		pickState = pickState.nextPick();
		pickState.playAnimation();
	}

	public final synchronized void refresh() {
	}

	/**
	 * True from the start of a pick until it nears its end.
	 */
	public boolean picking;

	public final synchronized void onPickStart() {
		picking = true;
	}

	public final synchronized void onPickEnd() {
		picking = false;
	}
	
	/**
	 * @return the new pending count
	 */
	public final synchronized int incrementPending() {
		return ++this.pendingCount;
	}
	
	/**
	 * @see #incrementPending()
	 */
	public final synchronized void decrementPending() {
		--this.pendingCount;
	}
	
	/**
	 * When idle, a new BlenderAnimation replaces blenderState. When busy, the off sound plays
	 * through the caller's state and the current blender gets one more end frame.
	 */
	public final synchronized void startBlender(PierreBlender state) {
	    if (isIdle()) {
	        blenderState = new BlenderAnimation();
	        blenderState.playAnimation();
	    } else {
	        state.playSound("pierre_blender_off");
	        blenderState.endFrames++;
	    }
	}
	
	// -- HELPER methods
	
	private synchronized boolean isIdle() {
		return this.pendingCount <= 0;
	}
	
	@Override
	public final SpeechController getSpeechController() {
	    return speechController;
	}

	@Override
	public final ActionProvider getActionProvider() {
        return actionProvider;
    }

    /**
     * Returns a new config on each call, unlike speechConfig, which the speech controller and
     * action provider share.
     */
    @Override
    public final SpeechAnimation createSpeechAnimation() {
        return new PierreSpeechConfig();
    }
}
