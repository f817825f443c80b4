/*
 * Keeps the rectangles the MRAID layer reports: screen, root, view and maximum area, plus optional
 * current and default rects. The four fixed rects are overwritten in place by their setters, so a
 * Rect returned earlier changes when it is set again; current and default are kept by reference.
 */
package com.dravavo.mraid;

import android.content.Context;
import android.graphics.Rect;

/**
 * The ad view's rects in raw pixels.
 */
public class ViewMetrics {
    private final float density;
    private final Rect screenRect = new Rect();
    private final Rect rootRect = new Rect();
    private final Rect viewRect = new Rect();
    private final Rect maxRect = new Rect();
    private Rect currentRect;
    private Rect defaultRect;

    public ViewMetrics(Context context) {
        // Density is read once here, so a later configuration change is not reflected.
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public float getDensity() {
        return density;
    }

    public void setScreenSize(int width, int height) {
        // The screen sits at the origin; only its size matters.
        screenRect.set(0, 0, width, height);
    }

    public void setRootBounds(int x, int y, int width, int height) {
        // Setters take origin and size and store the far edges: (10, 20, 300, 250) becomes
        // Rect(10, 20, 310, 270).
        rootRect.set(x, y, x + width, y + height);
    }

    public void setViewBounds(int x, int y, int width, int height) {
        viewRect.set(x, y, x + width, y + height);
    }

    public void setMaxBounds(int x, int y, int width, int height) {
        maxRect.set(x, y, x + width, y + height);
    }

    public Rect getScreenRect() {
        return screenRect;
    }

    public Rect getPlacementRect() {
        // The placement is the root rect, not the view rect.
        return rootRect;
    }

    public Rect getViewRect() {
        return viewRect;
    }

    public Rect getMaxRect() {
        return maxRect;
    }

    /**
     * The view rect until a current rect is set.
     */
    public Rect getCurrentRect() {
        return currentRect != null ? currentRect : viewRect;
    }

    public void setCurrentRect(Rect rect) {
        // The caller's Rect is kept, not copied, so later changes to it show here; null makes
        // getCurrentRect fall back to the view rect again.
        currentRect = rect;
    }

    /**
     * Null until setDefaultRect.
     */
    public Rect getDefaultRect() {
        return defaultRect;
    }

    public void setDefaultRect(Rect rect) {
        defaultRect = rect;
    }
}
