/*
 * Turns one named ad event into a change on the native side: resizing the web view, hiding it,
 * opening a url or fixing the Activity's orientation. State changes go back to the page through
 * the controller, so the page's mraid state follows what was done to the view. Names not listed
 * fall through to default and do nothing.
 */
package com.dravavo.mraid;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;

import com.rixengine.base.AlxLogLevel;
import com.rixengine.widget.DravaVoWebView;

import org.json.JSONObject;

/**
 * Runs an ad's action on the UI thread. open, storePicture and createCalendarEvent were handled
 * by the bridge already.
 */
public class EventDispatchTask implements Runnable {
    private final DravaVoWebView webView;
    private final MraidController controller;
    private final MraidEvent event;

    public EventDispatchTask(DravaVoWebView webView, MraidController controller, MraidEvent event) {
        this.webView = webView;
        this.controller = controller;
        this.event = event;
    }

    @Override
    public void run() {
        try {
            switch (event.getName()) {
                case "expand": {
                    // A view that is not attached yet may have no layout params, so new ones are
                    // made rather than failing on null.
                    ViewGroup.LayoutParams params = webView.getLayoutParams();
                    if (params == null) {
                        params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                    }
                    // Existing params are reused, so fields that belong to the parent's layout
                    // type survive; only width and height become match-parent.
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    webView.setLayoutParams(params);
                    // Set after the layout request, so the page hears expanded once the view has
                    // been asked to fill its parent.
                    controller.setState("expanded");
                    break;
                }
                case "close":
                case "unload":
                    // Close and unload both only mark the page hidden; the view stays in its
                    // parent here.
                    controller.setState("hidden");
                    break;
                case "playVideo":
                    // The event data is passed as the action, and handleMraidAction opens it only
                    // when it is an http or https url, so other video data does nothing.
                    webView.handleMraidAction(event.getData());
                    break;
                case "orientationchange":
                    // Orientation can only be forced through an Activity; any other context skips
                    // the event.
                    if (webView.getContext() instanceof Activity) {
                        // Data must be a JSON object; a missing key gives an empty string, which
                        // matches no case and leaves the orientation as it is, while null or
                        // malformed data throws and is logged below.
                        String force = new JSONObject(event.getData()).optString("forceOrientation");
                        Activity activity = (Activity) webView.getContext();
                        if ("portrait".equals(force)) {
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        } else if ("landscape".equals(force)) {
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        } else if ("none".equals(force)) {
                            // none releases a lock set by an earlier event, letting the system
                            // choose again.
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any failure is only logged at MARK level, which goes to the debug log, so an
            // exception from one event does not reach the thread running it.
            LogUtil.log(AlxLogLevel.MARK, "EventDispatchTask", e);
        }
    }
}
