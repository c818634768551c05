/*
 * Wraps the system LocationManager so that one LocationCallBacks receiver gets every new fix and a
 * coarse Off/Searching/Found state. startListening registers this object with the GPS and network
 * providers the device hardware reports, then reports the current state. Later provider enable or
 * disable events re-check that state, and stopListening unregisters and reports Off.
 * onLocationChanged calls the receiver without a null check, so setLocationCallBacks must run
 * before listening starts. The static helpers judge a Location's accuracy and age.
 */
package com.synerel.ableroad.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

public class ARLocationListener implements LocationListener {

   private LocationCallBacks mLocationCallBacks;
   private final LocationManager locationManager;
   /**
    * With both limits at zero, updates are requested as often as each provider can deliver them.
    */
   private static final long MIN_TIME = 0;
   private static final float MIN_DISTANCE = 0;
   private static final boolean CACHED_ENABLED = true;


   public interface LocationCallBacks {
      public void addLocation(Location location, boolean isFresh, ARLocationListener.LocationState status);

      public void onLocationStateChanged(ARLocationListener.LocationState status);
   }

   public enum LocationState {
      Off, Searching, Found
   }

   public ARLocationListener (Context context) {
      locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
   }

   public void setLocationCallBacks(LocationCallBacks locationCallBacks) {
      mLocationCallBacks = locationCallBacks;
   }

   @Override
   public void onLocationChanged(Location location) {
      Log.d("Location", "Lat: " + location.getLatitude() + " Lng: " + location.getLongitude() + " Provider: " + location.getProvider());
      // Every live fix is passed on as Found with isFresh set to false.
      mLocationCallBacks.addLocation(location, false, ARLocationListener.LocationState.Found);
   }

   @Override
   public void onProviderDisabled(String provider) {
      notifyLocationProviderChange();
   }

   @Override
   public void onProviderEnabled(String provider) {
      notifyLocationProviderChange();
   }

   @Override
   public void onStatusChanged(String provider, int status, Bundle extras) {
   }


   private float getMinDistance() {
      // Clamps the constant so that a negative value would become zero rather than reach
      // requestLocationUpdates.
      return Math.max(MIN_DISTANCE, 0);
   }

   public void startListening(Context ctx) {
      PackageManager packageManager = ctx.getPackageManager();
      // The feature checks keep a provider the device lacks from being requested. Each provider
      // that is present gets its own registration with this same listener.
      boolean gps = packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
      boolean network = packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK);
      if (gps) {
         locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, getMinTime(), getMinDistance(), this);
      }
      if (network) {
         locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, getMinTime(), getMinDistance(), this);
      }
      // Reports the state right away, because no callback would otherwise come until a provider
      // changes.
      notifyLocationProviderChange();
      Log.d("Location", "Listening Started");
   }

   public void stopListening() {
      locationManager.removeUpdates(this);
      if (mLocationCallBacks != null) {
         mLocationCallBacks.onLocationStateChanged(LocationState.Off);
      }
      Log.d("Location", "Listening Stopped");
   }

   private long getMinTime() {
      return Math.max(MIN_TIME, 0);
   }


   private void notifyLocationProviderChange() {
      // Off only when both providers are disabled. If either one is enabled the state is
      // Searching, even before any fix has arrived.
      if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
         if (mLocationCallBacks != null) {
            mLocationCallBacks.onLocationStateChanged(LocationState.Off);
         }
      } else {
         if(mLocationCallBacks != null) {
            mLocationCallBacks.onLocationStateChanged(LocationState.Searching);
         }
      }
   }

   public static boolean isAccurate(Location location) {
      // Null fails, and a fix with no accuracy value passes. For example, 500 m of accuracy passes
      // and 500.5 m fails.
      return location != null && (!location.hasAccuracy() || location.getAccuracy() <= 500.0F);
   }

   public static boolean isFresh(Location location) {
      // Compares the fix time with the device clock. A fix 61 000 ms old is stale, and a timestamp
      // in the future gives a negative difference, so it counts as fresh.
      return location != null && System.currentTimeMillis() - location.getTime() <= 60000L;
   }
}
