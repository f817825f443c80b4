/*
 * Bridges an MRAID ad's JavaScript and the native side. Methods marked @JavascriptInterface are
 * called from the page. The getters answer with JSON strings built from the context, the web view,
 * LocationCache or viewMetrics, and the actions pass URLs or JSON to the web view and post an
 * MraidEvent for the UI thread. On the native side, initDefaults does its setup only while no
 * default rect is stored, and refreshLayout measures the screen, root view and ad view into
 * viewMetrics before syncViewState pushes them to the controller. detachContext drops the context,
 * after which getCurrentAppOrientation and getScreenSize return "{}".
 */
package com.dravavo.mraid;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.rixengine.base.AlxLogLevel;
import com.rixengine.widget.DravaVoWebView;

import org.json.JSONObject;

public class MraidJsInterface implements MraidBridge {
    /**
     * Set to null by detachContext, so readers check it first; getScreenSize and refreshLayout
     * copy it into a local before the check.
     */
    private Context context;
    private DravaVoWebView webView;
    private MraidController controller;
    /**
     * Created once from the constructor's context and never replaced. It exposes the default,
     * current, view, root, max, screen and placement rects and the density read by the getters and
     * syncViewState.
     */
    final ViewMetrics viewMetrics;

    public MraidJsInterface(Context context, DravaVoWebView adWebView,
                            MraidController controller) {
        this.context = context;
        this.webView = adWebView;
        this.controller = controller;
        this.viewMetrics = new ViewMetrics(context);
    }

    public void setVisible(final boolean visible) {
        if (controller == null) return;
        try {
            // Only a change to hidden also calls setVolume(null), after the visibility update. Any
            // exception is logged and swallowed.
            controller.setVisible(visible);
            if (!visible) {
                controller.setVolume(null);
            }
        } catch (Exception e) {
            LogUtil.log(AlxLogLevel.MARK, "AlxMraidJSInterface", e);
        }
    }
    /**
     * The current rect is written back before being pushed. The max size is taken from the view
     * rect; the default position is the stored default rect, the view rect until initDefaults
     * stores it.
     */
    protected void syncViewState() {
        if (controller == null) return;
        try {
            Rect current = viewMetrics.getCurrentRect();
            viewMetrics.setCurrentRect(current);

            // Pushes the screen rect first, then the current, max, placement and default rects,
            // all passed as raw Rects from viewMetrics without density conversion.
            controller.setScreenSize(viewMetrics.getScreenRect());
            controller.setCurrentPosition(current);
            controller.setMaxSize(viewMetrics.getViewRect());
            controller.setPlacementSize(viewMetrics.getPlacementRect());
            Rect defaultRect = viewMetrics.getDefaultRect();
            controller.setDefaultPosition(defaultRect != null ? defaultRect : viewMetrics.getViewRect());
        } catch (Exception e) {
            LogUtil.log(AlxLogLevel.MARK, "AlxMraidJSInterface", e);
        }
    }

    public void notifyReady() {
        try {
            // Copies the field to a local so the null check and the call see the same reference.
            // Failures are swallowed without logging.
            MraidController myController = controller;
            if (myController != null)
                myController.notifyReady();
        } catch (Exception e) {
        }
    }

    private void dispatchEvent(final MraidEvent e) {
        // JavaScript bridge calls do not arrive on the UI thread, so each event is posted to the
        // web view's queue as an EventDispatchTask carrying the web view, the controller and the
        // event. With no web view, the event is dropped.
        final DravaVoWebView webView = this.webView;
        if (webView != null) {
            try {
                webView.post(new EventDispatchTask(webView, controller, e));
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    @JavascriptInterface
    public void close() {
        // The event is only queued here, so closeAd is called before the posted task runs.
        dispatchEvent(new MraidEvent("close", null));
        DravaVoWebView adWebView = webView;
        if (adWebView != null)
            adWebView.closeAd();
    }

    @Override
    @JavascriptInterface
    public void createCalendarEvent(String eventJSON) {
        // The raw event JSON goes to the web view first, then the same string travels in the
        // dispatched event. open and storePicture follow this order too.
        DravaVoWebView webView = this.webView;
        if (webView != null)
            webView.handleMraidAction(eventJSON);
        dispatchEvent(
                new MraidEvent("createCalendarEvent", eventJSON));
    }

    @Override
    @JavascriptInterface
    public void expand() {
        // Expanding without a URL sends an expand event whose data is null.
        expand(null);
    }

    @Override
    @JavascriptInterface
    public void expand(String url) {
        dispatchEvent(new MraidEvent("expand", url));
    }

    @Override
    @JavascriptInterface
    public String getCurrentAppOrientation() {
        // Null after detachContext, which gives an empty JSON object.
        if (context == null) {
            return "{}";
        }
        try {
            int orientation = context.getResources().getConfiguration().orientation;
            JSONObject orientationJson = new JSONObject();
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                orientationJson.put("orientation", "portrait");
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientationJson.put("orientation", "landscape");
            }
            // "locked" reports true unless auto-rotate (ACCELEROMETER_ROTATION 1) is on. The
            // "orientation" key is left out for any value other than portrait or landscape.
            if (Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 1) {
                orientationJson.put("locked", true);
            } else {
                orientationJson.put("locked", false);
            }
            return orientationJson.toString();
        } catch (Exception e) {
            LogUtil.log(AlxLogLevel.MARK, "AlxMraidJSInterface", e);
        }
        return "{}";
    }

    @Override
    @JavascriptInterface
    public String getCurrentPosition() {
        JSONObject position = new JSONObject();
        if (webView == null || viewMetrics == null) {
            return "{}";
        }
        try {
            // Measures the web view's global visible rect in pixels and divides by density. For
            // example, at density 2.0 a rect of (0, 100, 720, 1380) gives x 0, y 50, width 360 and
            // height 640. Width and height subtract the scaled edges before truncating, so left 1
            // and right 4 at density 2 give 2 - 0.5 = 1.5, and so 1.
            Rect rect = new Rect();
            webView.getGlobalVisibleRect(rect);
            float density = viewMetrics.getDensity();
            position.put("x", (int) (rect.left / density));
            position.put("y", (int) (rect.top / density));
            position.put("width", (int) (rect.right / density - rect.left / density));
            position.put("height", (int) (rect.bottom / density - rect.top / density));
            return position.toString();
        } catch (Exception e) {
            LogUtil.log(AlxLogLevel.MARK, "AlxMraidJSInterface", e);
        }
        return "{}";
    }

    @Override
    @JavascriptInterface
    public String getDefaultPosition() {
        JSONObject position = new JSONObject();
        try {
            // Converts the stored default rect the same way as getCurrentPosition. Until
            // initDefaults stores a rect, getDefaultRect yields null, the field access fails
            // inside the try, and "{}" is returned.
            Rect rect = viewMetrics.getDefaultRect();
            float density = viewMetrics.getDensity();
            position.put("x", (int) (rect.left / density));
            position.put("y", (int) (rect.top / density));
            position.put("width", (int) (rect.right / density - rect.left / density));
            position.put("height", (int) (rect.bottom / density - rect.top / density));
            return position.toString();
        } catch (Exception e) {
            LogUtil.log(AlxLogLevel.MARK, "AlxMraidJSInterface", e);
        }
        return "{}";
    }

    @Override
    @JavascriptInterface
    public String getLocation() {
        // Location comes from static LocationCache fields. Both coordinates must be present, or
        // "{}" is returned, so a half-filled cache never produces a partial object.
        if (LocationCache.latitude == null || LocationCache.longitude == null) {
            return "{}";
        }
        JSONObject location = new JSONObject();
        try {
            location.put("lat", LocationCache.latitude.doubleValue());
            location.put("lon", LocationCache.longitude.doubleValue());
            return location.toString();
        } catch (Exception e) {
            LogUtil.log(AlxLogLevel.MARK, "AlxMraidJSInterface", e);
        }
        return "{}";
    }

    @Override
    @JavascriptInterface
    public String getMaxSize() {
        JSONObject maxSize = new JSONObject();
        try {
            // Unlike the position getters, width and height come from the max rect with no density
            // division. refreshLayout feeds that rect the web view's own location and size.
            Rect rect = viewMetrics.getMaxRect();
            maxSize.put("width", rect.width());
            maxSize.put("height", rect.height());
            return maxSize.toString();
        } catch (Exception e) {
            LogUtil.log(AlxLogLevel.MARK, "AlxMraidJSInterface", e);
        }
        return "{}";
    }

    @Override
    @JavascriptInterface
    public String getPlacementType() {
        DravaVoWebView adWebView = webView;
        if (adWebView == null) {
            return null;
        }
        int adType = adWebView.getAdType();
        // Ad type 3 maps to "interstitial" and 1 to "inline". Any other type, or a missing web
        // view, gives null instead of a string.
        if (adType == 3) {
            return "interstitial";
        } else if (adType == 1) {
            return "inline";
        }
        return null;
    }

    @Override
    @JavascriptInterface
    public String getScreenSize() {
        try {
            Context context = this.context;
            if (context != null) {
                JSONObject screenSize = new JSONObject();
                // Reports the display size in raw pixels from the context's DisplayMetrics, not
                // density-scaled units.
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                screenSize.put("width", displayMetrics.widthPixels);
                screenSize.put("height", displayMetrics.heightPixels);
                return screenSize.toString();
            }
        } catch (Exception e) {
            LogUtil.log(AlxLogLevel.MARK, "AlxMraidJSInterface", e);
        }
        return "{}";
    }

    @Override
    @JavascriptInterface
    public void onOrientationPropertiesChanged(String properties) {
        // Forwards the caller's properties string untouched as an "orientationchange" event.
        dispatchEvent(new MraidEvent("orientationchange",
                properties));
    }

    @Override
    @JavascriptInterface
    public void open(String url) {
        DravaVoWebView webView = this.webView;
        if (webView != null)
            webView.handleMraidAction(url);
        dispatchEvent(new MraidEvent("open", url));
    }

    @Override
    @JavascriptInterface
    public void playVideo(String data) {
        // Unlike open and storePicture, this does not call handleMraidAction; the data only
        // travels in the event.
        dispatchEvent(new MraidEvent("playVideo", data));
    }

    @Override
    @JavascriptInterface
    public void storePicture(String url) {
        DravaVoWebView webView = this.webView;
        if (webView != null)
            webView.handleMraidAction(url);
        dispatchEvent(new MraidEvent("storePicture", url));
    }

    @Override
    @JavascriptInterface
    public boolean supports(String feature) {
        // Passes the current context, which is null after detachContext.
        return MraidUtils.isFeatureSupported(context, feature);
    }

    @Override
    @JavascriptInterface
    public void unload() {
        // Follows the same sequence as close, but queues an "unload" event.
        dispatchEvent(new MraidEvent("unload", null));
        DravaVoWebView adWebView = webView;
        if (adWebView != null)
            adWebView.closeAd();
    }

    public void initDefaults() {
        try {
            DravaVoWebView webView = this.webView;
            if (webView == null || viewMetrics == null) {
                return;
            }
            // Check if already initialized as default
            if (viewMetrics.getDefaultRect() == null) {
                Rect view = new Rect();
                webView.getGlobalVisibleRect(view);
                viewMetrics.setDefaultRect(view);
                final MraidController controller = this.controller;
                if (controller != null) {
                    controller.setSupports(MraidUtils.getSupportsScript());
                    controller.setState("default");
                    controller.setVisible(true);
                    controller.fireReady();
                }
            }
        } catch (Exception e) {
            LogUtil.log(AlxLogLevel.MARK, "AlxMraidJSInterface", e);
        }
    }

    public void refreshLayout() {
        // All measurements here are in screen pixels. syncViewState runs last so the controller
        // receives the values just stored, and with no web view nothing is updated.
        DravaVoWebView adWebView = webView;
        if (adWebView != null) {
            try {
                // Update screen size
                Context context = this.context;
                if (context != null) {
                    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                    viewMetrics.setScreenSize(displayMetrics.widthPixels, displayMetrics.heightPixels);
                }

                // Update root bounds
                int[] viewLocation = new int[2];
                // Root bounds are the root view's own screen location and size.
                View rootView = adWebView.getRootView();
                if (rootView != null) {
                    rootView.getLocationOnScreen(viewLocation);
                    viewMetrics.setRootBounds(viewLocation[0], viewLocation[1],
                            rootView.getWidth(), rootView.getHeight());
                }

                // Update view bounds
                adWebView.getLocationOnScreen(viewLocation);
                // viewLocation is reused, so the root view's coordinates are overwritten by the
                // web view's. Those coordinates then serve both the view and the max bounds, which
                // makes the two identical.
                viewMetrics.setViewBounds(viewLocation[0], viewLocation[1],
                        adWebView.getWidth(), adWebView.getHeight());

                // Update max bounds
                viewMetrics.setMaxBounds(viewLocation[0], viewLocation[1],
                        adWebView.getWidth(), adWebView.getHeight());

                // Sync with controller
                syncViewState();
            } catch (Exception e) {
                LogUtil.log(AlxLogLevel.MARK, "AlxMraidJSInterface", e);
            }
        }
    }


    public void detachContext() {
        try {
            // Only the context is cleared; the web view and controller references stay in place.
            this.context = null;
        } catch (Exception e) {
        }
    }

}
