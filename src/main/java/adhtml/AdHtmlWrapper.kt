package adhtml

import android.content.Context

/**
 * Puts the HTML of an MRAID ad into a page that first defines the MRAID API (window.mraid). The
 * API calls the app through the "FlipboardMRAIDBridge" JavaScript interface of MraidView, and the
 * app reports to it through the mraid._set... and mraid._ready functions (see MraidController).
 */
object AdHtmlWrapper {

    @JvmStatic
    fun wrap(data: String, context: Context): String {
        return "<!DOCTYPE html><html><head>" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=no\">" +
            "<style>body{margin:0;padding:0;}</style>" +
            "<script>" + MRAID_JS + "</script>" +
            "</head><body>" + data + "</body></html>"
    }

    private const val MRAID_JS = """
(function () {
  var bridge = window.FlipboardMRAIDBridge;
  var state = 'loading';
  var placementType = 'inline';
  var viewable = false;
  var features = {};
  var listeners = {};
  var screenSize = {width: 0, height: 0};
  var maxSize = {width: 0, height: 0};
  var defaultPosition = {x: 0, y: 0, width: 0, height: 0};
  var currentPosition = {x: 0, y: 0, width: 0, height: 0};
  var expandProperties = {width: 0, height: 0, useCustomClose: false, isModal: true};
  function fire(event, args) {
    (listeners[event] || []).slice().forEach(function (listener) { listener.apply(null, args || []); });
  }
  window.mraid = {
    getVersion: function () { return '2.0'; },
    addEventListener: function (event, listener) { (listeners[event] = listeners[event] || []).push(listener); },
    removeEventListener: function (event, listener) {
      if (!listeners[event]) { return; }
      listeners[event] = listener ? listeners[event].filter(function (l) { return l !== listener; }) : [];
    },
    getState: function () { return state; },
    getPlacementType: function () { return placementType; },
    isViewable: function () { return viewable; },
    supports: function (feature) { return !!features[feature]; },
    getScreenSize: function () { return screenSize; },
    getMaxSize: function () { return maxSize; },
    getDefaultPosition: function () { return defaultPosition; },
    getCurrentPosition: function () { return currentPosition; },
    getExpandProperties: function () { return expandProperties; },
    setExpandProperties: function (properties) {
      for (var key in properties) { expandProperties[key] = properties[key]; }
      if ('useCustomClose' in properties) { bridge.useCustomClose(!!properties.useCustomClose); }
    },
    useCustomClose: function (custom) { expandProperties.useCustomClose = !!custom; bridge.useCustomClose(!!custom); },
    open: function (url) { bridge.open(String(url)); },
    expand: function () { bridge.expand(); },
    close: function () { bridge.close(); },
    playVideo: function (url) { bridge.playVideo(String(url)); },
    _setPlacementType: function (type) { placementType = type; },
    _setSupports: function (list) { features = {}; list.forEach(function (f) { features[f] = true; }); },
    _setScreenSize: function (width, height) { screenSize = {width: width, height: height}; },
    _setMaxSize: function (width, height) { maxSize = {width: width, height: height}; },
    _setDefaultPosition: function (x, y, width, height) { defaultPosition = {x: x, y: y, width: width, height: height}; },
    _setCurrentPosition: function (x, y, width, height) {
      var resized = width !== currentPosition.width || height !== currentPosition.height;
      currentPosition = {x: x, y: y, width: width, height: height};
      if (resized) { fire('sizeChange', [width, height]); }
    },
    _setState: function (newState) { state = newState; fire('stateChange', [newState]); },
    _setViewable: function (isViewable) { viewable = isViewable; fire('viewableChange', [isViewable]); },
    _ready: function () { fire('ready'); }
  };
  window.addEventListener('load', function () { bridge.onPageLoaded(); });
})();
"""
}
