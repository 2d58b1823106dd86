package com.zenlavo.nonstop.EDM.music2018;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** Implements shared helper methods. **/
public abstract class InterstitialHelperBase {
    static Context appContext;
    static boolean pendingPlay;
    static boolean awaitingItem; //Whether the next paused broadcast should provide the currentItem
    static AudioItem currentItem;
    boolean isEnabled = true; //Defaults to true.

    private static AudioServiceReceiver audioReceiver;
    private Runnable pendingAction;

    /**
     * Registers the receiver used to get updates from the audio service.
     */
    static void registerReceiver(Context context) {
        // Only one receiver is kept for all helpers. A repeat call while it is registered does
        // nothing, so it is never registered twice.
        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenlavo.nonstop.EDM.music2018.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, filter);
        }
    }

    /**
     * Unregisters the receiver used to get updates from the audio service.
     * Fail-proof.
     */
    static void unregisterReceiver(Context context) {
        if(audioReceiver != null) {
            //Guards against the receiver not being registered.
            try {
                context.unregisterReceiver(audioReceiver);
            }
            catch(IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            // This is cleared even when unregistering threw, so the next registerReceiver call
            // registers again.
            audioReceiver = null;
        }
    }

    /**
     * Runs the pending action once, if there is one.
     */
    private void runPendingAction() {
        if(pendingAction != null) {
            pendingAction.run();
            // The action is cleared after it runs, so later calls to finishState or onAdDismissed
            // cannot run it a second time.
            pendingAction = null;
        }
    }

    /** Gets the current AdState. **/
    protected abstract int getState();

    protected abstract boolean canShowAd(Activity activity);

    /** Stores the pending action and tries to show the interstitial. Returns true if the interstitial will be shown. **/
    public final boolean showInterstitial(Activity activity, Runnable pendingAction) {
        // This replaces any action still pending from an earlier call without running it.
        this.pendingAction = pendingAction;

        //If the interstitial we're about to show failed to load:
        if(getState() == AdState.FAILED) {
            runPendingAction(); //Run the pending action now.
            AdController.onInterstitialDone();
        }

        // When the state is FAILED, the action has already run and been cleared, so the check
        // below cannot run it again.
        boolean shouldShow = shouldShow(activity);
        // An ad that was already SHOWN counts as done. The action runs at once even when
        // shouldShow returned true.
        if (!shouldShow || getState() == AdState.SHOWN) {
            //If the interstitial won't be shown or was already shown:
            runPendingAction(); //Run the pending action now.
            AdController.onInterstitialDone();
        }

        return shouldShow;
    }

    protected abstract boolean isLoaded();

    /**
     * Tries to show the interstitial. Returns true if it will be shown.
     * **/
    protected abstract boolean shouldShow(Activity activity);

    /** Finishes the AdState, running the pending action if the state is FINISHED or PLAYING. **/
    protected final void finishState() {
        // In any other state, the ad is still reported done, but the action stays pending.
        if(getState() == AdState.FINISHED || getState() == AdState.PLAYING) {
            runPendingAction();
        }
        AdController.onInterstitialDone();
    }

    protected void onActivityPrepared(Activity activity) {}

    /** Runs the pending action only if the state is PLAYING. **/
    protected final void onAdDismissed() {
        // A dismissal in any other state leaves the action pending.
        if(getState() == AdState.PLAYING) {
            runPendingAction();
        }
        AdController.onInterstitialDone();
    }

    /**
     * Updates the currentItem with the one in use by the AudioService when it reports a paused state
     * while an item is awaited.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && "com.zenlavo.nonstop.EDM.music2018.broadcast.STATE_CHANGED".equals(intent.getAction()) ) {
                String extraState = intent.getStringExtra("com.zenlavo.nonstop.EDM.music2018.extra.STATE");
                // The extra must exactly match a PlaybackState constant name, or valueOf throws
                // IllegalArgumentException. Only Paused is acted on.
                switch (AudioService.PlaybackState.valueOf(extraState)) {
                    case Paused:
                        boolean isWaiting = InterstitialHelperBase.awaitingItem;
                        // Only the first paused broadcast after awaitingItem is set updates
                        // currentItem. Later ones leave it alone.
                        if (isWaiting) {
                            InterstitialHelperBase.currentItem = intent.getParcelableExtra("com.zenlavo.nonstop.EDM.music2018.extra.CURRENT_ITEM");
                            InterstitialHelperBase.awaitingItem = false; //wait is over.
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
