/*
 * Sets up the ad's web view: enables JavaScript, registers the bridge under the name mraidBridge
 * and serves mraid.js from the app's assets instead of the network. When a page finishes loading,
 * the bridge's refreshLayout and initDefaults run; window visibility is forwarded to the bridge,
 * and destroy detaches the bridge before the view is torn down.
 */
package com.rixengine.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dravavo.mraid.AppContextHolder;
import com.dravavo.mraid.LocationCache;
import com.dravavo.mraid.LogUtil;
import com.dravavo.mraid.MraidController;
import com.dravavo.mraid.MraidJsInterface;
import com.dravavo.mraid.MraidUtils;
import com.rixengine.base.AlxLogLevel;

/**
 * The ad's web view: joins the page's mraid.js to the MRAID bridge and controller.
 * adType 1 is inline, 3 interstitial.
 */
public class DravaVoWebView extends WebView {
    private static final String TAG = "DravaVoWebView";

    private final int adType;
    private final MraidJsInterface bridge;

    public DravaVoWebView(Context context, int adType) {
        super(context);
        this.adType = adType;
        // Every new view refreshes the shared context and the cached location.
        AppContextHolder.setContext(context);
        LocationCache.update(context);
        // JavaScript must be on before a page loads, or neither mraid.js nor the bridge calls
        // would run.
        getSettings().setJavaScriptEnabled(true);
        // One controller per view, handed to the bridge.
        MraidController controller = new MraidController(this);
        bridge = new MraidJsInterface(context, this, controller);
        // Only methods marked @JavascriptInterface are reachable from the page.
        addJavascriptInterface(bridge, "mraidBridge");
        setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Runs on a WebView worker thread; a url matching mraid.js gets the bundled asset,
                // while a missing asset is logged and the request goes to the network as usual.
                if (MraidUtils.isMraidJs(request.getUrl().toString())) {
                    try {
                        return new WebResourceResponse("text/javascript", "UTF-8",
                                getContext().getAssets().open("mraid.js"));
                    } catch (Exception e) {
                        LogUtil.log(AlxLogLevel.ERROR, TAG, e);
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished can fire more than once, for example on a reload, so both calls
                // run again each time.
                bridge.refreshLayout();
                bridge.initDefaults();
            }
        });
    }

    public int getAdType() {
        return adType;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Any visibility other than VISIBLE, including INVISIBLE and GONE, is reported as not
        // visible.
        bridge.setVisible(visibility == VISIBLE);
    }

    @Override
    public void destroy() {
        // The bridge is detached first, while the view is still intact.
        bridge.detachContext();
        super.destroy();
    }

    /**
     * Leaves the parent on the UI thread.
     */
    public void closeAd() {
        // post queues the removal on the UI thread, so closeAd may be called from any thread, such
        // as the JavaScript bridge thread; with no ViewGroup parent nothing happens.
        post(() -> {
            ViewParent parent = getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(this);
            }
        });
    }

    /**
     * Opens an http(s) url in a viewer; anything else is ignored.
     */
    public void handleMraidAction(String action) {
        if (action == null || !(action.startsWith("http://") || action.startsWith("https://"))) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
            // NEW_TASK lets a context that is not an Activity, such as the application context,
            // start the viewer.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With no app able to view the url the exception is logged and nothing opens.
            getContext().startActivity(intent);
        } catch (Exception e) {
            LogUtil.log(AlxLogLevel.ERROR, TAG, e);
        }
    }
}
