/*
 * An in-memory pool of ads: ready holds ads that can be served, and partial holds the rest.
 * makeAdReady adds an eventually deliverable ad and signals readiness when the first deliverable
 * ad of its type appears. selectAd returns the highest-scoring deliverable ad and counts the
 * reference. deleteAd releases that reference, removes the ad and deletes its files once
 * unreferenced, then wakes a thread waiting on the download monitor. Listener events are queued
 * while the ready lock is held and delivered after it is released. isNextLoadingNeeded reports
 * not-ready states and decides whether downloading continues.
 */
package com.elvovia.ad;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

class MemoryCache {
  private static final String TAG = MemoryCache.class.toString();
  /**
   * Package-visible and read without the ready lock.
   */
  List<Ad> partial;
  private final List<Ad> ready;
  private final UserPrefs userPrefs;
  private final FiveAdConfig fiveAdConfig;
  private final DiskCache diskCache;
  private final DeliverableLogic deliverableLogic;
  private final ListenerEventManager listenerEventManager;
  /**
   * Shared with the download side; deleteAd calls notify on it after freeing a slot.
   */
  private final Object downloadTaskMonitor;
  /**
   * Null means selectAd falls back to the random scorer.
   */
  private final AtomicReference<AdScorer> adScorer;

  MemoryCache(
      FiveAdConfig fiveAdConfig,
      UserPrefs userPrefs,
      DiskCache diskCache,
      DeliverableLogic deliverableLogic,
      ListenerEventManager listenerEventManager,
      Object downloadTaskMonitor) {
    this.partial = new ArrayList<Ad>();
    this.ready = new ArrayList<Ad>();
    this.adScorer = new AtomicReference<AdScorer>(null);
    this.fiveAdConfig = fiveAdConfig;
    this.userPrefs = userPrefs;
    this.diskCache = diskCache;
    this.deliverableLogic = deliverableLogic;
    this.listenerEventManager = listenerEventManager;
    this.downloadTaskMonitor = downloadTaskMonitor;
  }
  
  void setAdScorer(AdScorer adScorer) {
    this.adScorer.set(adScorer);
  }

  /**
   * returns all cached ad including partially and fully loaded.
   */
  List<Ad> getAllCachedAd() {
    // ready is copied under its lock, then partial is appended.
    List<Ad> ret = new ArrayList<Ad>();
    synchronized (ready) {
      ret.addAll(ready);
    }
    ret.addAll(partial);
    return ret;
  }
  
  void makeAdReady(Ad ad) {
    // An ad that is never deliverable is not added at all.
    if (!this.deliverableLogic.isEventuallyDeliverable(ad)) return;
    if (ad.type == AdType.INTERSTITIAL) {
      FiveAdOrientation currentOrientation = userPrefs.getCurrentScreenOrientation();
      synchronized (this.ready) {
        // Computed before the add, so the ready event fires only on the change from no deliverable
        // interstitial for the current orientation to one.
        boolean notify =
          !isReadyForInterstitial_() &&
          deliverableLogic.isDeliverableForInterstitial(currentOrientation, ad);
        this.ready.add(ad);
        if (notify) {
          this.listenerEventManager.addOnFiveAdInterstitialReady();
        }
      }
    } else if (ad.type == AdType.RECTANGLE) {
      synchronized (this.ready) {
        boolean notify =
          !isReadyForRectangle_() &&
          deliverableLogic.isDeliverableForRectangle(ad);
        this.ready.add(ad);
        if (notify) {
          this.listenerEventManager.addOnFiveAdRectangleReady();
        }
      }
    }
    // Delivered here, after the ready lock is released.
    this.listenerEventManager.processQueuedEvents();
  }

  /**
   * selects suitable (for specified ``adType`` and ``orientation``) ad from memory cache.
   */
  Ad selectAd(AdType adType, FiveAdOrientation orientation, String slotId) {
    Ad ret = null;
    AdScorer cur = adScorer.get();
    if (cur == null) {
      cur = AdScorer.randomScorer;
    }
    // Starting at -1 lets any score above -1.0 win; strict > keeps the earliest ad on ties.
    double maxscore = -1.0;
    int maxscoredIndex = -1;
    
    synchronized (this.ready) {
      for (int i=0; i<this.ready.size(); ++i) {
        Ad ad = this.ready.get(i);
        if (adType == AdType.INTERSTITIAL && !deliverableLogic.isDeliverableForInterstitial(orientation, ad)) continue;
        if (adType == AdType.RECTANGLE && !deliverableLogic.isDeliverableForRectangle(ad)) continue;
        double score = cur.score(ad, slotId);
        if (score > maxscore) {
          maxscore = score;
          maxscoredIndex = i;
        }
      }
      if (maxscoredIndex > -1) {
        ret = this.ready.get(maxscoredIndex);
        // Counts outstanding uses; deleteAd decrements it, and the files are deleted only when it
        // reaches zero.
        ret.numReferenced++;
      }
      return ret;
    }
  }
  
  void deleteAd(Ad ad) {
    // Metadata is deleted even when a rectangle ad is kept below.
    this.diskCache.deleteMetadata(ad);

    boolean deleteDiskCache = false;
    synchronized (this.ready) {
      // E.g. an ad selected twice has count 2; the first delete drops it to 1, and its disk files
      // stay.
      ad.numReferenced--;
      if (ad.numReferenced <= 0) {
        deleteDiskCache = true;
      }
      if (ad.type == AdType.INTERSTITIAL) {
        this.ready.remove(ad);
        if (!isReadyForInterstitial_()) {
          this.listenerEventManager.addOnFiveAdInterstitialNotReady(FiveAdListener.ErrorCode.NO_CACHED_AD);
        }
      } else if (ad.type == AdType.RECTANGLE) {
        // The removal is tentative; the check below may put the ad back.
        this.ready.remove(ad);
        if (!isReadyForRectangle_()) {
          // keep the ad so that a rectangle ad stays available
          this.ready.add(ad);
          deleteDiskCache = false;
        }
      }
    }
    if (deleteDiskCache) {
      this.diskCache.deleteAd(ad);
    }
    this.listenerEventManager.processQueuedEvents();
    synchronized(this.downloadTaskMonitor) {
      // Wakes one thread waiting on downloadTaskMonitor.
      this.downloadTaskMonitor.notify();
    }
  }
  
  boolean isReadyForInterstitial() {
    synchronized (this.ready) {
      return this.isReadyForInterstitial_();
    }
  }
  
  boolean isReadyForRectangle() {
    synchronized (this.ready) {
      return this.isReadyForRectangle_();
    }
  }
  
  /**
   * Queues a NotReady event on every call for each enabled type with no deliverable ad, using
   * NO_CACHED_AD on success or the task's error code otherwise. Loading continues after a failure,
   * or while ready holds fewer than the previous count plus the task's value; e.g. previous 2 and
   * value 3 continue while fewer than 5 are ready.
   */
  boolean isNextLoadingNeeded(int numPreviousReady, IOResult<Integer> taskRes) {
    boolean download = false;
    synchronized (this.ready) {
      if (this.fiveAdConfig.enableInterstitial) {
        if (!this.isReadyForInterstitial_()) {
          FiveAdListener.ErrorCode errorCode = taskRes.isSuccess() ? FiveAdListener.ErrorCode.NO_CACHED_AD : taskRes.getErrorCode();
          this.listenerEventManager.addOnFiveAdInterstitialNotReady(errorCode);
        }
      }
      if (this.fiveAdConfig.enableRectangle) {
        if (!this.isReadyForRectangle_()) {
          FiveAdListener.ErrorCode errorCode = taskRes.isSuccess() ? FiveAdListener.ErrorCode.NO_CACHED_AD : taskRes.getErrorCode();
          this.listenerEventManager.addOnFiveAdRectangleNotReady(errorCode);
        }
      }
      if (taskRes.isSuccess()) {
        if (this.ready.size() < taskRes.getValue() + numPreviousReady) {
          download = true;
        }
      } else {
        download = true;
      }
    }
    listenerEventManager.processQueuedEvents();
    return download;
  }
  
  /**
   * The underscore variants assume the caller holds the ready lock; the public ones take it first.
   * The interstitial check uses the current screen orientation.
   */
  private boolean isReadyForInterstitial_() {
    FiveAdOrientation orientation = this.userPrefs.getCurrentScreenOrientation();
    for (Ad ad : this.ready) {
      if (this.deliverableLogic.isDeliverableForInterstitial(orientation, ad)) {
        return true;
      }
    }
    return false;
  }
  
  private boolean isReadyForRectangle_() {
    for (Ad ad : this.ready) {
      if (this.deliverableLogic.isDeliverableForRectangle(ad)) {
        return true;
      }
    }
    return false;
  }
}
