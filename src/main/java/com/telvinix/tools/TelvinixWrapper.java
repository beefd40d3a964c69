/*
 * Base class for the modules managed by TelvinixTools, with no-op lifecycle hooks and access to
 * shared context objects. The package-private setters are filled in a fixed order. The tools
 * reference is set at construction, and the application context is set before load and
 * initApplication. The game activity comes afterwards through setGameActivity, before prepare and
 * init. Subclasses override only the hooks they need.
 */
package com.telvinix.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telvinix.GameActivity;
import com.telvinix.TelvinixException;
import com.telvinix.Utils;
import com.telvinix.message.PurchaseMessage;

import org.w3c.dom.Node;

public class TelvinixWrapper {

    public static interface OnPreparedCallback {
        public void onPrepared();
    }

    private GameActivity mGameActivity;
    private TelvinixTools mMarketingTools;
    private Context mApplicationContext;

    protected final GameActivity getGameActivity() {
        return mGameActivity;
    }

    final void setGameActivity(GameActivity activity) {
        this.mGameActivity = activity;
    }

    protected final TelvinixTools getTelvinixTools() {
        return mMarketingTools;
    }

    final void setTelvinixTools(TelvinixTools marketingTools) {
        this.mMarketingTools = marketingTools;
    }

    protected final Context getApplicationContext() {
        return mApplicationContext;
    }

    final void setApplicationContext(Context context) {
        this.mApplicationContext = context;
    }

    /**
     * Returns the game activity, not the application context, so it works only after
     * setGameActivity. getApplicationContext is usable earlier, from load on.
     */
    protected final Context getContext() {
        return mGameActivity.getActivity();
    }

    /**
     * Reads through the application context, so it works from load on.
     */
    protected final String getStringResource(String name) {
        return Utils.getStringResource(mApplicationContext, name);
    }

    public void onCreateApplication() {}
    public void onCreate(Bundle state) {}
    public void load() throws TelvinixException {}
    public void initApplication(Node moduleNode) throws TelvinixException {}
    public void init(Node moduleNode) throws TelvinixException {}
    /**
     * Overrides must call onPrepared exactly once, or the sequential init chain in TelvinixTools
     * stalls or fails.
     */
    public void prepare(OnPreparedCallback callback) {
        // By default, readiness is reported at once on the caller's thread. A null callback is
        // ignored.
        if (callback != null) {
            callback.onPrepared();
        }
    }
    public void onResume() {}
    public void onSaveInstanceState(Bundle outState) {}
    public void onPause() {}
    public void onStart() {}
    public void onStop() {}
    public void onDestroy() {}
    public void onRestart() {}
    public void onGameStarted() {}
    public void onNewIntent(Intent intent) {}
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {}
    /**
     * Returning true stops TelvinixTools from asking the remaining wrappers.
     */
    public boolean onBackPressed() {
        return false;
    }
    public void processMessage(PurchaseMessage msg) {}

    protected void runOnUiThread(Runnable runnable) {
        // Needs the game activity to be set.
        mGameActivity.getActivity().runOnUiThread(runnable);
    }

    public TelvinixWrapper getInstance() {
        // Looks up the registered instance for this object's runtime class. Returns null when none
        // is registered.
        return getTelvinixTools().getWrapperInstance(getClass());
    }

}
