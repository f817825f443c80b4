/*
 * Lists the calls the page's script can make: getters hand size, position, orientation and
 * location back as strings, while void methods ask the native side to act.
 */
package com.dravavo.mraid;

/**
 * What the ad's mraid.js calls on window.mraidBridge.
 */
public interface MraidBridge {
    void close();

    void createCalendarEvent(String eventJSON);

    void expand();

    void expand(String url);

    String getCurrentAppOrientation();

    String getCurrentPosition();

    String getDefaultPosition();

    String getLocation();

    String getMaxSize();

    String getPlacementType();

    String getScreenSize();

    void onOrientationPropertiesChanged(String properties);

    void open(String url);

    void playVideo(String data);

    void storePicture(String url);

    boolean supports(String feature);

    void unload();
}
