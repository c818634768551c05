// Plain stand-in for the Amazon Maps API (no real map rendering): the base of what a MapView shows.
package com.amazon.geo.maps;

/**
 * Has no draw or tap callbacks, unlike the real Overlay.
 */
public abstract class Overlay {
}
