// The SDK's mraid.js: window.mraid for the ad, calling the app's window.mraidBridge; the app
// pushes state into it through the receivers at the bottom.
(function () {
    var bridge = window.mraidBridge;
    var state = "loading";
    var viewable = false;
    var sizes = {};
    var listeners = {};

    function fire(event, args) {
        (listeners[event] || []).slice().forEach(function (listener) {
            listener.apply(null, args || []);
        });
    }

    function ask(name) {
        return JSON.parse(bridge[name]() || "{}");
    }

    var mraid = window.mraid = {
        getVersion: function () { return "3.0"; },
        getState: function () { return state; },
        isViewable: function () { return viewable; },
        addEventListener: function (event, listener) {
            (listeners[event] = listeners[event] || []).push(listener);
        },
        removeEventListener: function (event, listener) {
            listeners[event] = (listeners[event] || []).filter(function (l) {
                return listener && l !== listener;
            });
        },
        getCurrentAppOrientation: function () { return ask("getCurrentAppOrientation"); },
        getCurrentPosition: function () { return ask("getCurrentPosition"); },
        getDefaultPosition: function () { return ask("getDefaultPosition"); },
        getMaxSize: function () { return ask("getMaxSize"); },
        getScreenSize: function () { return ask("getScreenSize"); },
        getLocation: function () { return ask("getLocation"); },
        getPlacementType: function () { return bridge.getPlacementType(); },
        supports: function (feature) {
            return mraid.allSupports ? mraid.allSupports[feature] === true : bridge.supports(feature);
        },
        open: function (url) { bridge.open(url); },
        close: function () { bridge.close(); },
        unload: function () { bridge.unload(); },
        expand: function (url) { if (url) { bridge.expand(url); } else { bridge.expand(); } },
        playVideo: function (url) { bridge.playVideo(url); },
        storePicture: function (url) { bridge.storePicture(url); },
        createCalendarEvent: function (event) { bridge.createCalendarEvent(JSON.stringify(event)); },
        setOrientationProperties: function (properties) {
            bridge.onOrientationPropertiesChanged(JSON.stringify(properties));
        },

        setState: function (value) { state = value; fire("stateChange", [value]); },
        setViewable: function (value) { viewable = value; fire("viewableChange", [value]); },
        setVolume: function (value) { fire("audioVolumeChange", [value]); },
        setScreenSize: function (size) { sizes.screen = size; },
        setMaxSize: function (size) { sizes.max = size; },
        setPlacementSize: function (size) { sizes.placement = size; },
        setDefaultPosition: function (position) { sizes.defaultPosition = position; },
        setCurrentPosition: function (position) {
            sizes.current = position;
            fire("sizeChange", [position.width, position.height]);
        },
        fireReadyEvent: function () { fire("ready"); }
    };
})();
