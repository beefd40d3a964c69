/*
 * Hosts the optional wrapper modules named in a settings XML node and passes platform lifecycle
 * calls on to them. initApplication builds one wrapper per recognised child node and registers it
 * by class. setGameActivity then hands the activity to every registered wrapper, and init runs
 * each wrapper's prepare and init strictly one after another before calling the finish callback.
 * Instances register themselves in a static map by id, so other code can look them up. The class
 * also opens URLs, reports the app version and shows a click-blocking wait overlay, during which
 * back presses count as handled.
 */
package com.telvinix.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.telvinix.GameActivity;
import com.telvinix.TelvinixException;
import com.telvinix.Utils;
import com.telvinix.diag.Log;
import com.telvinix.message.PurchaseMessage;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TelvinixTools {

    private final static String TAG = "TelvinixMarketingTools";

    public enum CloudOperations {
        Save,
        Load
    }

    private GameActivity mGameActivity;

    private Context mApplicationContext;

    /**
     * Static registry of instances by id. The constructor overwrites any earlier entry with the
     * same id, and lookups return null for ids that were never constructed.
     */
    private static Map<String, TelvinixTools> mTelvinixToolsMap = new HashMap<String, TelvinixTools>();

    private String mId;

    /**
     * Built on the first show and reused after that; it is only touched inside UI-thread
     * runnables.
     */
    private LinearLayout mWaitLayout = null;

    /**
     * Set only when the overlay was actually attached. Also read by onBackPressed.
     */
    private boolean mWaitLayoutShown = false;

    public interface OnInitFinished {
        void onFinished();
    }

    public static TelvinixTools getTelvinixToolsInstance(String id) {
        return mTelvinixToolsMap.get(id);
    }

    public static TelvinixTools getTelvinixToolsInstance() {
        // The no-argument constructor registers under the empty id, so this returns that instance.
        return getTelvinixToolsInstance("");
    }

    public TelvinixTools(String id) {
        mId = id;
        if (mTelvinixToolsMap.get(id) != null) {
            Log.w(TAG, "Instance with the same id already exists.");
        }
        // Registers even on a duplicate id, replacing the earlier instance after the warning.
        mTelvinixToolsMap.put(id, this);
    }

    public TelvinixTools() {
        this("");
    }

    @Override
    protected void finalize() throws Throwable {
        // A newer instance with the same id stays registered.
        if (mTelvinixToolsMap.get(mId) == this) {
            mTelvinixToolsMap.remove(mId);
        }
    }

    /**
     * Holds one wrapper per concrete class, so a second settings node for the same module replaces
     * the first. Because this is a HashMap, lifecycle calls reach the wrappers in no defined
     * order.
     */
    private Map<Class<? extends TelvinixWrapper>, TelvinixWrapper> mWrappersMap = new HashMap<Class<? extends TelvinixWrapper>, TelvinixWrapper>();

    public void onCreateApplication() {
        for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> entry : mWrappersMap.entrySet()) {
            entry.getValue().onCreateApplication();
        }
    }

    public boolean onCreate(Bundle state) {
        for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> entry : mWrappersMap.entrySet()) {
            entry.getValue().onCreate(state);
        }
        return true;
    }

    public void onResume() {
        for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> entry : mWrappersMap.entrySet()) {
            entry.getValue().onResume();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> entry : mWrappersMap.entrySet()) {
            entry.getValue().onSaveInstanceState(outState);
        }
    }

    public void onPause() {
        for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> entry : mWrappersMap.entrySet()) {
            entry.getValue().onPause();
        }
    }

    public void onStart() {
        for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> entry : mWrappersMap.entrySet()) {
            entry.getValue().onStart();
        }
    }

    public void onStop() {
        for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> entry : mWrappersMap.entrySet()) {
            entry.getValue().onStop();
        }
    }

    public void onDestroy() {
        for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> entry : mWrappersMap.entrySet()) {
            entry.getValue().onDestroy();
        }
    }

    public void onRestart() {
        for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> entry : mWrappersMap.entrySet()) {
            entry.getValue().onRestart();
        }
    }

    public void onGameStarted() {
        for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> entry : mWrappersMap.entrySet()) {
            entry.getValue().onGameStarted();
        }
    }

    public void OnNewIntent(Intent intent) {
        for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> entry : mWrappersMap.entrySet()) {
            entry.getValue().onNewIntent(intent);
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> entry : mWrappersMap.entrySet()) {
            entry.getValue().handleActivityResult(requestCode, resultCode, data);
        }
    }

    public boolean onBackPressed() {
        // The first wrapper that handles back stops the loop, and later wrappers are not asked. If
        // none handles it, back counts as handled only while the wait overlay is shown.
        for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> entry : mWrappersMap.entrySet()) {
            if (entry.getValue().onBackPressed())
                return true;
        }
        return mWaitLayoutShown;
    }

    public void processPurchaseMessage(PurchaseMessage message) {
        for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> entry : mWrappersMap.entrySet()) {
            entry.getValue().processMessage(message);
        }
    }

    public void setApplicationContext(Context context) {
        mApplicationContext = context;
    }

    /**
     * Only wrappers already registered receive the activity, so call this after initApplication.
     * Wrappers need the activity for getContext and runOnUiThread.
     */
    public void setGameActivity(GameActivity activity) {
        mGameActivity = activity;
        for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> entry : mWrappersMap.entrySet()) {
            entry.getValue().setGameActivity(activity);
        }
    }

    /**
     * Goes through the child nodes in document order. For each, it builds the wrapper, gives it
     * the application context, calls load and then initApplication, and registers the wrapper only
     * after both succeed. Text nodes and unknown names build null and are skipped. Call
     * setApplicationContext before this, or the wrappers receive null.
     */
    public void initApplication(Node settingsNode) {
        if (settingsNode != null) {
            NodeList children = settingsNode.getChildNodes();
            TelvinixWrapper wrapper;
            int length = children.getLength();
            for (int i = 0; i < length; ++i) {
                Node subnode = children.item(i);
                String name = subnode.getNodeName();
                try {
                    wrapper = WrappersConstructor.build(name, this);
                    if (wrapper != null) {
                        wrapper.setApplicationContext(mApplicationContext);
                        wrapper.load();
                        wrapper.initApplication(subnode);
                        mWrappersMap.put(wrapper.getClass(), wrapper);
                        Log.v(TAG, "Marketing tool " + wrapper.getClass().toString() + " has been loaded.");
                    }
                } catch (TelvinixException e) {
                    // One failing module aborts the whole loop, and wrappers registered before it
                    // stay in the map.
                    throw new IllegalStateException("There is an error with marketing tools. " + name);
                }
            }
        }
    }

    /**
     * Runs prepare and then init for each registered wrapper, in settings order, one at a time.
     * finishCallback is called once at the end, or at once when settingsNode is null or nothing
     * needs initialising. For example, children tell_a_friend, #text, facebook queue two wrappers;
     * the first one's prepare triggers its init and then the second one's prepare, whose callback
     * ends with onFinished.
     */
    public void init(Node settingsNode, final OnInitFinished finishCallback) {
        if (settingsNode != null) {

            final LinkedList<TelvinixWrapper> wrappersToInit = new LinkedList<TelvinixWrapper>();
            final LinkedList<Node> nodesForWrappers = new LinkedList<Node>();
            NodeList children = settingsNode.getChildNodes();
            int length = children.getLength();
            for (int i = 0; i < length; ++i) {
                Node subnode = children.item(i);
                String name = subnode.getNodeName();
                // getClassForName gives null for unknown names, and a HashMap lookup of null finds
                // nothing here, so those nodes are skipped. Only wrappers that initApplication
                // built are queued.
                TelvinixWrapper wrapper = mWrappersMap.get(WrappersConstructor.getClassForName(name));
                if (wrapper != null) {
                    // The two lists are filled together, so each pop pairs a wrapper with its own
                    // node.
                    wrappersToInit.addLast(wrapper);
                    nodesForWrappers.addLast(subnode);
                }
            }

            if (wrappersToInit.isEmpty()) {
                if (finishCallback != null) {
                    finishCallback.onFinished();
                }
            } else {

                TelvinixWrapper.OnPreparedCallback onPreparedCallback = new TelvinixWrapper.OnPreparedCallback() {
                    @Override
                    public void onPrepared() {
                        // The head is removed only now, after its prepare has reported back, so
                        // getFirst and pop refer to the same wrapper.
                        TelvinixWrapper wrapper = wrappersToInit.pop();
                        Node node = nodesForWrappers.pop();
                        try {
                            wrapper.init(node);
                        } catch (TelvinixException e) {
                            throw new IllegalStateException("There is an error with marketing tools. " + node.getNodeName());
                        }
                        if (wrappersToInit.isEmpty()) {
                            if (finishCallback != null) {
                                finishCallback.onFinished();
                            }
                        } else {
                            // this is the same callback, reused for the next wrapper. If a
                            // wrapper's prepare calls back synchronously, the chain recurses one
                            // level per wrapper.
                            wrappersToInit.getFirst().prepare(this);
                        }
                    }
                };
                wrappersToInit.getFirst().prepare(onPreparedCallback);
            }
        } else {
            if (finishCallback != null) {
                finishCallback.onFinished();
            }
        }
    }

    /**
     * Opens the URL in an external application.
     */
    public void openURL(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needs setGameActivity first, since mGameActivity is used without a null check.
        mGameActivity.getActivity().startActivity(i);
    }

    @Deprecated
    public void openMarketPage(String packageName) {
        String url = "https://play.google.com/store/apps/details?id=";
        // A null or empty name falls back to this app's own package.
        if (packageName == null || packageName.length() == 0) {
            packageName = mGameActivity.getActivity().getPackageName();
        }

        openURL(url + packageName);
    }

    public String getApplicationVersion() {
        PackageInfo pInfo;
        try {
            pInfo = mApplicationContext.getPackageManager().getPackageInfo(mApplicationContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return "0.0";
        }

        // For example, versionName 1.2 and versionCode 34 give "1.2.34". A missing package gives
        // "0.0".
        return pInfo.versionName + "." + pInfo.versionCode;
    }

    public void showWaitActivity() {
        mGameActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Repeated shows do nothing while the overlay is attached.
                if (mWaitLayoutShown) {
                    return;
                }
                if (mWaitLayout == null) {
                    Context context = mGameActivity.getActivity().getApplicationContext();
                    mWaitLayout = new LinearLayout(context);
                    mWaitLayout.performClick();
                    //intercept clicks
                    mWaitLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                    // The overlay fills the parent and centres its child over black at alpha 200
                    // of 255.
                    mWaitLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    mWaitLayout.setGravity(Gravity.CENTER);
                    mWaitLayout.setBackgroundColor(Color.argb(200, 0, 0, 0));

                    // A drawable named wait_layout replaces the spinner when that resource exists,
                    // that is, when the id is not 0.
                    int splashViewId = Utils.getDrawable(context, "wait_layout");
                    if (splashViewId != 0) {
                        //Use custom splash view

                        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), splashViewId);

                        ImageView splashImage = new ImageView(context);
                        splashImage.setImageBitmap(bmp);

                        float scale = context.getResources().getDisplayMetrics().density;
                        // 150 dp in pixels; density 2.0 gives 300.
                        int size = (int) (150 * scale);
                        mWaitLayout.addView(splashImage, new LinearLayout.LayoutParams(size, size));
                    } else {
                        //Use default splash view
                        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
                        mWaitLayout.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    }
                }
                ViewGroup view = (ViewGroup) mGameActivity.getView();
                // Without a view, the overlay is not attached and the flag stays false, so a later
                // call tries again.
                if (view != null) {
                    view.addView(mWaitLayout);
                    mWaitLayoutShown = true;
                }
            }
        });
    }

    public void hideWaitActivity() {
        mGameActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only removes what showWaitActivity attached, so a hide without a prior show does
                // nothing.
                if (!mWaitLayoutShown)
                    return;
                ((ViewGroup) mGameActivity.getView()).removeView(mWaitLayout);
                mWaitLayoutShown = false;
            }
        });
    }

    public Map<Class<? extends TelvinixWrapper>, TelvinixWrapper> getWrappersMap() {
        // Returns the live map, so changes made through it affect lifecycle forwarding.
        return mWrappersMap;
    }

    public <T extends TelvinixWrapper> T getWrapperInstance(Class<T> clazz) {
        // Lookup uses the exact class as the key, so asking for a superclass of a registered
        // wrapper returns null.
        return clazz.cast(mWrappersMap.get(clazz));
    }

    public String getId() {
        return mId;
    }
}
