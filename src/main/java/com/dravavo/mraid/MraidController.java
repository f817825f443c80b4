/*
 * Wraps each native change in a call on the page's mraid object and runs it in the web view.
 * Sizes, positions and state are formatted here as JSON or string literals, so the page receives
 * real objects; results of the scripts are ignored.
 */
package com.dravavo.mraid;

import android.graphics.Rect;

import com.rixengine.widget.DravaVoWebView;

import org.json.JSONObject;

/**
 * Pushes the ad's state into the page's mraid object, one statement per call. Sizes are in raw
 * pixels; positions are divided by density, as the bridge's getters give them.
 */
public class MraidController {
    private final DravaVoWebView webView;

    public MraidController(DravaVoWebView webView) {
        this.webView = webView;
    }

    private void run(String statement) {
        // A null callback drops the script's result; evaluateJavascript has to be called on the UI
        // thread, so every setter here must be called there too.
        webView.evaluateJavascript(statement, null);
    }

    private static String size(Rect rect) {
        // Width and height only, left and top are dropped: Rect(10, 20, 110, 70) gives width 100
        // and height 50.
        return "{\"width\":" + rect.width() + ",\"height\":" + rect.height() + "}";
    }

    private String position(Rect rect) {
        // Each edge is divided before the subtraction and truncated once, so with density 2,
        // Rect(10, 20, 110, 70) gives x 5, y 10, width 50, height 25.
        float density = webView.getResources().getDisplayMetrics().density;
        return "{\"x\":" + (int) (rect.left / density)
                + ",\"y\":" + (int) (rect.top / density)
                + ",\"width\":" + (int) (rect.right / density - rect.left / density)
                + ",\"height\":" + (int) (rect.bottom / density - rect.top / density) + "}";
    }

    public void setSupports(String script) {
        // The feature script comes ready made and runs as it is; null means there is nothing to
        // declare.
        if (script != null) {
            run(script);
        }
    }

    public void setState(String state) {
        // quote escapes the state and wraps it in double quotes, so expanded reaches the page as
        // the string "expanded".
        run("mraid.setState(" + JSONObject.quote(state) + ");");
    }

    public void setVisible(boolean visible) {
        run("mraid.setViewable(" + visible + ");");
    }

    public void setVolume(Double volume) {
        // The Double is printed as Java's decimal text, e.g. 0.5.
        run("mraid.setVolume(" + volume + ");");
    }

    public void setScreenSize(Rect rect) {
        run("mraid.setScreenSize(" + size(rect) + ");");
    }

    public void setMaxSize(Rect rect) {
        run("mraid.setMaxSize(" + size(rect) + ");");
    }

    public void setPlacementSize(Rect rect) {
        run("mraid.setPlacementSize(" + size(rect) + ");");
    }

    public void setCurrentPosition(Rect rect) {
        run("mraid.setCurrentPosition(" + position(rect) + ");");
    }

    public void setDefaultPosition(Rect rect) {
        run("mraid.setDefaultPosition(" + position(rect) + ");");
    }

    public void fireReady() {
        run("mraid.fireReadyEvent();");
    }

    public void notifyReady() {
        fireReady();
    }
}
