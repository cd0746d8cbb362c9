/*
 * Keeps the latest coarse device location for other code to read through getLocation. startUpdates
 * checks location permission, picks the best enabled low-power coarse provider, seeds from the
 * last known fix if it is at most an hour old, then subscribes for hourly updates. stopUpdates
 * unsubscribes. The started flag makes repeated starts or stops do nothing.
 */
package com.elvovia.ad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicReference;

class LocationProvider {
  /**
   * One hour is 3,600,000 ms. It serves as both the minimum time between updates and the maximum
   * age of an accepted last-known fix.
   */
  private final long LOCATION_UPDATE_INTERVAL_MS = 1 * 60 * 60 * 1000; // 1 hour
  private final Context ctx;
  private final LocationListener listener;
  private final LocationManager locationMgr;
  /**
   * Written by the listener and read by getLocation; it stays null until a fix arrives.
   */
  private AtomicReference<Location> loc;
  private boolean started;
  
  public LocationProvider(Context ctx) {
    this.loc = new AtomicReference<Location>();
    this.started = false;
    this.ctx = ctx;
    this.locationMgr = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
    this.listener = createListener();
  }

  public Location getLocation() {
    return this.loc.get();
  }
  
  public void startUpdates() {
    if (this.started) {
      return;
    }
    // Returns without setting started when neither fine nor coarse permission is granted, so a
    // later call tries again.
    if (!isLocationServiceAvailable(this.ctx)) {
      return;
    }
    Criteria criteria = new Criteria();
    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
    criteria.setPowerRequirement(Criteria.POWER_LOW);
    // enabledOnly is true, so only enabled providers count; null means none match, and started
    // stays false for a later retry.
    String provider = this.locationMgr.getBestProvider(criteria, true);
    if (provider == null) {
      return;
    }
    updateLocationFromLastKnownIfYoung(provider, this.locationMgr);
    // A minimum distance of 0 leaves the one-hour interval as the only throttle.
    this.locationMgr.requestLocationUpdates(provider, LOCATION_UPDATE_INTERVAL_MS, 0, this.listener);
    this.started = true;
  }
  
  public void stopUpdates() {
    if (!this.started) {
      return;
    }
    this.locationMgr.removeUpdates(this.listener);
    this.started = false;
  }
  
  private boolean isLocationServiceAvailable(Context ctx) {
    String packageName = ctx.getPackageName();
    PackageManager pkgMgr = ctx.getPackageManager();
    
    // Checks the grants held by the app's own package, and accepts either one.
    int fineLocationPerm = pkgMgr.checkPermission("android.permission.ACCESS_FINE_LOCATION", packageName);
    int coarseLocationPerm = pkgMgr.checkPermission("android.permission.ACCESS_COARSE_LOCATION", packageName);
    return fineLocationPerm == PackageManager.PERMISSION_GRANTED || coarseLocationPerm == PackageManager.PERMISSION_GRANTED;
  }
  
  private void updateLocationFromLastKnownIfYoung(String provider, LocationManager locationMgr) {
    Location lastKnown = locationMgr.getLastKnownLocation(provider);
    if (lastKnown != null) {
      long currentTimeMs = System.currentTimeMillis();
      long lastKnownTimeMs = lastKnown.getTime();
      // Accepts a fix timed within the past hour and not in the future; e.g. with now = 5,000,000
      // ms, fix times from 1,400,000 to 5,000,000 are kept.
      if (currentTimeMs - LOCATION_UPDATE_INTERVAL_MS <= lastKnownTimeMs && lastKnownTimeMs <= currentTimeMs) {
        this.loc.set(lastKnown);
      }
    }
  }
  
  private LocationListener createListener() {
    return new LocationListener() {
      @Override
      public void onLocationChanged(Location newLocation) {
        // Each new fix replaces the stored one; the provider status callbacks below are ignored.
        LocationProvider.this.loc.set(newLocation);
      }

      @Override public void onProviderDisabled(String provider) {}
      @Override public void onProviderEnabled(String provider) {}
      @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    };
    
  }
}
