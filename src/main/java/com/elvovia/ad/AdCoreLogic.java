/*
 * Runs a single background loader thread and serves the ad entry points used by the rest of the
 * SDK. The loader reads the disk cache once, then repeats a cycle: request ads, save their
 * metadata to disk, download missing resources and move complete ads into the memory cache.
 * Between cycles it either loops at once, sleeps 60 or 3600 seconds, or waits until
 * downloadTaskMonitor is notified, depending on memoryCache.isNextLoadingNeeded and the error
 * code. Soft no-fill counters turn repeated empty responses for a requested orientation or size
 * into NO_FILL. Interrupting the thread through stopLoading ends the loop.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * バックグラウンドスレッドを動かし、加えて広告インタフェースの機能を実装する
 * Implement ad interface methods and run background AdLoadTask.
 * 致命的なエラーが起こると3600秒(1時間)スリープするように設計されている
 */
class AdCoreLogic {
    private static final String TAG = AdCoreLogic.class.toString();

    /**
     * Number of rounds in a row with no ad for a requested orientation or size before NO_FILL is
     * reported instead of NO_CACHED_AD. With 2, the first empty round gives NO_CACHED_AD and the
     * second gives NO_FILL.
     */
    private static final int SOFT_NO_FILL_RETRY_COUNT = 2;
    private static final int NETWORK_ERROR_SLEEP_SEC = 60;
    /**
     * 3600 s. It applies to every error other than NETWORK_ERROR and NO_CACHED_AD, NO_FILL
     * included.
     */
    private static final int FATAL_ERROR_SLEEP_SEC = 60 * 60;

    private final FiveAdConfig fiveAdConfig;
    private final AdApi adApi;
    private final DiskCache diskCache;
    private final MemoryCache memoryCache;
    private final ViewAdapter viewAdapter;
    private final DeliverableLogic deliverableLogic;
    private final AdFetcher adFetcher;
    private final UserPrefs userPrefs;

    /**
     * Shared lock passed in from outside. Between rounds the loader thread waits on it, and a
     * notify on the same object wakes it before its timeout.
     */
    private final Object downloadTaskMonitor;
    private Thread thread;
    /**
     * Set by startLoading before the thread starts and cleared when run exits, so only one loader
     * thread is started at a time.
     */
    private final AtomicBoolean isLoading = new AtomicBoolean(false);
    /**
     * Cleared only after every disk metadata entry has been handled, so an early return leaves it
     * set and the next run reads the disk again.
     */
    private boolean needToLoadDiskCache = true;
    /**
     * The count maps hold how many rounds in a row had no fill. The flag maps mark, for the
     * current round, whether a requested key is still without an ad.
     */
    private Map<FiveAdOrientation, Integer> softNoFillCountInterstitial =
            new EnumMap<FiveAdOrientation, Integer>(FiveAdOrientation.class);
    private Map<FiveAdOrientation, Boolean> softNoFillFlagInterstitial =
            new EnumMap<FiveAdOrientation, Boolean>(FiveAdOrientation.class);
    private Map<FiveAdSize, Integer> softNoFillCountRectangle =
            new EnumMap<FiveAdSize, Integer>(FiveAdSize.class);
    private Map<FiveAdSize, Boolean> softNoFillFlagRectangle =
            new EnumMap<FiveAdSize, Boolean>(FiveAdSize.class);

    AdCoreLogic(
            FiveAdConfig fiveAdConfig,
            UserPrefs userPrefs,
            AdApi adApi,
            DiskCache diskCache,
            MemoryCache memoryCache,
            DeliverableLogic deliverableLogic,
            AdFetcher adFetcher,
            ViewAdapter viewAdapter,
            Object downloadTaskMonitor
    ) {
        this.fiveAdConfig = fiveAdConfig;
        this.userPrefs = userPrefs;
        this.adApi = adApi;
        this.diskCache = diskCache;
        this.memoryCache = memoryCache;
        this.deliverableLogic = deliverableLogic;
        this.adFetcher = adFetcher;
        this.viewAdapter = viewAdapter;
        this.downloadTaskMonitor = downloadTaskMonitor;
    }

    /**
     * Loader body. Every interrupt check returns NO_CACHED_AD, and run then stops at its own
     * interrupt check or on the InterruptedException from wait.
     */
    class AdLoadTask implements Runnable {
        /**
         * Fetch the shared resources in the given map that are not fully downloaded yet
         */
        private IOResult<Void> fetchResourceMap(Map<String, AdResource> map) {
            // Calling setValue while iterating entrySet is allowed, so downloaded values are
            // swapped into the map in place.
            for(Map.Entry<String, AdResource> e : map.entrySet()) {
                String resourceId = e.getKey();
                AdResource value = e.getValue();
                if (value.isTotal) {
                    continue;
                }
                // A failed fetch is skipped without aborting, so that entry stays incomplete and
                // is tried again in a later round.
                IOResult<AdResource> resourceRes = adFetcher.fetchSharedResource(resourceId, value);
                if (Thread.currentThread().isInterrupted()) {
                    return IOResult.errorOf(FiveAdListener.ErrorCode.NO_CACHED_AD);
                }
                if (resourceRes.isSuccess()) {
                    IOResult<Void> diskRes = diskCache.saveSharedResource(resourceId, resourceRes.getValue());
                    if (Thread.currentThread().isInterrupted()) {
                        return IOResult.errorOf(FiveAdListener.ErrorCode.NO_CACHED_AD);
                    }
                    // A failed disk save aborts the whole map and returns the disk error code.
                    if (!diskRes.isSuccess()) {
                        return IOResult.errorOf(diskRes.getErrorCode());
                    }
                    e.setValue(resourceRes.getValue());
                }
            }
            return IOResult.valueOf(null);
        }

        /**
         * Fetch resources for partially downloaded ads
         * partialなAdのリソースのダウンロードを行う
         * リソースのダウンロードに失敗したAdは残される
         */
        private IOResult<Void> fetchResourcesOfPartialAds() {
            if (Thread.currentThread().isInterrupted()) {
                return IOResult.errorOf(FiveAdListener.ErrorCode.NO_CACHED_AD);
            }
            // Iterates over a copy because finished ads are removed from memoryCache.partial
            // inside the loop.
            List<Ad> ads = new ArrayList<Ad>(memoryCache.partial);
            for(Ad ad : ads) {
                // The movie is fetched without a null check, so each ad here is expected to have
                // one; the image is optional.
                if (!ad.movie.isTotal) {
                    IOResult<AdResource> movieRes = adFetcher.fetchResource(ad.ots, ad.movie);
                    if (Thread.currentThread().isInterrupted()) {
                        return IOResult.errorOf(FiveAdListener.ErrorCode.NO_CACHED_AD);
                    }
                    if (movieRes.isSuccess()) {
                        IOResult<Void> diskRes = diskCache.saveResource(ad.ots, movieRes.getValue());
                        if (Thread.currentThread().isInterrupted()) {
                            return IOResult.errorOf(FiveAdListener.ErrorCode.NO_CACHED_AD);
                        }
                        if (!diskRes.isSuccess()) {
                            return IOResult.errorOf(diskRes.getErrorCode());
                        }
                        ad.movie = movieRes.getValue();
                        // The saved copy is on disk, so the bytes field of the in-memory movie
                        // resource is cleared.
                        ad.movie.bytes = null;
                    }
                }
                if (ad.image != null && !ad.image.isTotal) {
                    IOResult<AdResource> imageRes = adFetcher.fetchResource(ad.ots, ad.image);
                    if (Thread.currentThread().isInterrupted()) {
                        return IOResult.errorOf(FiveAdListener.ErrorCode.NO_CACHED_AD);
                    }
                    if (imageRes.isSuccess()) {
                        IOResult<Void> diskRes = diskCache.saveResource(ad.ots, imageRes.getValue());
                        if (Thread.currentThread().isInterrupted()) {
                            return IOResult.errorOf(FiveAdListener.ErrorCode.NO_CACHED_AD);
                        }
                        if (!diskRes.isSuccess()) {
                            return IOResult.errorOf(diskRes.getErrorCode());
                        }
                        ad.image = imageRes.getValue();
                    }
                }
                if (ad.config != null && ad.config.post != null && ad.config.post.html != null) {
                    IOResult<Void> res = fetchResourceMap(ad.config.post.html.sharedResourceMap);
                    if (!res.isSuccess()) {
                        return res;
                    }
                }
                if (ad.config != null && ad.config.pop != null) {
                    IOResult<Void> res = fetchResourceMap(ad.config.pop.resourceMap);
                    if (!res.isSuccess()) {
                        return res;
                    }
                }
                // An ad leaves partial and becomes ready only when all its resources are complete;
                // otherwise it stays for the next round.
                if (ad.isTotal()) {
                    memoryCache.partial.remove(ad);
                    memoryCache.makeAdReady(ad);
                }
            }
            return IOResult.valueOf(null);
        }
        /**
         * ディスクキャッシュを一度だけ読み込む
         *
         * 配信不可能な広告はディスクから削除する
         * リソースがそろっている広告はMemoryCacheで利用可能にし、そうでない広告はpartialに入れてリソースを取得する
         */
        private IOResult<Void> loadFromDisk() {
            if (!needToLoadDiskCache) {
                return IOResult.valueOf(null);
            }
            IOResult<Void> res = diskCache.makeCacheDirectoryIfNotExists();
            if (!res.isSuccess()) {
                return IOResult.errorOf(res.getErrorCode());
            }
            if (Thread.currentThread().isInterrupted()) {
                return IOResult.errorOf(FiveAdListener.ErrorCode.NO_CACHED_AD);
            }
            // Each stored ad ends up in one of three states: deleted as undeliverable, ready in
            // memory, or queued in partial for download.
            AdResponse adResponse = diskCache.loadAllMetadata();
            for(Ad ad : adResponse.ads) {
                // delete stale ad
                if (!deliverableLogic.isEventuallyDeliverable(ad)) {
                    diskCache.deleteAd(ad);
                    continue;
                }
                // load into memory cache
                if (diskCache.existsAllResourcesFor(ad)) {
                    IOResult<Void> loadRes = diskCache.loadAllResources(ad);
                    if (Thread.currentThread().isInterrupted()) {
                        return IOResult.errorOf(FiveAdListener.ErrorCode.NO_CACHED_AD);
                    }
                    if (loadRes.isSuccess()) {
                        memoryCache.makeAdReady(ad);
                    } else {
                        // An ad whose files exist but fail to load is deleted from disk rather
                        // than queued for download again.
                        diskCache.deleteAd(ad);
                    }
                } else {
                    memoryCache.partial.add(ad);
                }
            }
            needToLoadDiskCache = false; // init完了
            if (!memoryCache.partial.isEmpty()) {
                // Any error from this download is not passed on; ads that stay incomplete are
                // retried by task().
                fetchResourcesOfPartialAds();
                if (Thread.currentThread().isInterrupted()) {
                    return IOResult.errorOf(FiveAdListener.ErrorCode.NO_CACHED_AD);
                }
            }
            return IOResult.valueOf(null);
        }

        /**
         * One load round. It returns the number of ads in the response, undeliverable ones
         * included, or an error code.
         */
        private IOResult<Integer> task() {
            Log.d(TAG, "start AdLoadTask.task()");
            List<Ad> cachedAds = memoryCache.getAllCachedAd();
            // The ads already cached are sent along with the request.
            IOResult<AdResponse> adResponseIOResult = adApi.requestAd(fiveAdConfig, cachedAds);
            if (Thread.currentThread().isInterrupted()) {
                return IOResult.errorOf(FiveAdListener.ErrorCode.NO_CACHED_AD);
            }
            if (!adResponseIOResult.isSuccess()) {
                return IOResult.errorOf(adResponseIOResult.getErrorCode());
            }
            // Download and save partial ad to disk cache
            AdResponse adResponse = adResponseIOResult.getValue();
            memoryCache.setAdScorer(adResponse.adScorer);
            // 広告が返ってくるまで、要求した向き・サイズをすべてsoft no fill状態とする
            if (fiveAdConfig.enableInterstitial) {
                for (FiveAdOrientation o : fiveAdConfig.interstitialOrientation.toSet()) {
                    softNoFillFlagInterstitial.put(o, true);
                }
            }
            if (fiveAdConfig.enableRectangle) {
                softNoFillFlagRectangle.put(fiveAdConfig.rectangleSize, true);
            }
            for (Ad ad : adResponse.ads) {
                // skip undeliverable ad
                if (!deliverableLogic.isEventuallyDeliverable(ad)) {
                    continue;
                }
                if (ad.type == AdType.INTERSTITIAL && fiveAdConfig.enableInterstitial) {
                    softNoFillCountInterstitial.put(ad.orientation, 0);
                    softNoFillFlagInterstitial.put(ad.orientation, false);
                }
                if (ad.type == AdType.RECTANGLE && fiveAdConfig.enableRectangle) {
                    FiveAdSize requestSize = fiveAdConfig.rectangleSize;
                    softNoFillCountRectangle.put(ad.size, 0);
                    softNoFillFlagRectangle.put(ad.size, false);
                    // If the returned size and the requested size pass isDoubleSize, the returned
                    // ad also counts as a fill for the requested size.
                    if (FiveAdSize.isDoubleSize(requestSize, ad.size)) {
                        softNoFillCountRectangle.put(requestSize, 0);
                        softNoFillFlagRectangle.put(requestSize, false);
                    }
                }
                // Metadata is written to disk before the ad joins partial, so a failed save
                // returns before the ad is queued.
                IOResult<Void> saveRes = diskCache.saveMetadata(ad);
                if (Thread.currentThread().isInterrupted()) {
                    return IOResult.errorOf(FiveAdListener.ErrorCode.NO_CACHED_AD);
                }
                if (!saveRes.isSuccess()) {
                    return IOResult.errorOf(saveRes.getErrorCode());
                }
                memoryCache.partial.add(ad);
            }
            // Each key still flagged gains one on its count. For example, a count of 1 becomes 2,
            // which meets SOFT_NO_FILL_RETRY_COUNT below.
            if (fiveAdConfig.enableInterstitial) {
                for (FiveAdOrientation o : fiveAdConfig.interstitialOrientation.toSet()) {
                    if (softNoFillFlagInterstitial.get(o)) {
                        Integer count = softNoFillCountInterstitial.get(o);
                        softNoFillCountInterstitial.put(o, (count != null? count : 0) + 1);
                    }
                }
            }
            if (fiveAdConfig.enableRectangle) {
                FiveAdSize requestSize = fiveAdConfig.rectangleSize;
                if (softNoFillFlagRectangle.get(requestSize)) {
                    Integer count = softNoFillCountRectangle.get(requestSize);
                    softNoFillCountRectangle.put(requestSize, (count != null? count : 0) + 1);
                }
            }
            IOResult<Void> fetchPartialResult = fetchResourcesOfPartialAds();
            if (Thread.currentThread().isInterrupted()) {
                return IOResult.errorOf(FiveAdListener.ErrorCode.NO_CACHED_AD);
            }
            if (!fetchPartialResult.isSuccess()) {
                return IOResult.errorOf(fetchPartialResult.getErrorCode());
            }
            // Checked after the downloads so that resources for ads already received are still
            // fetched. The first flagged interstitial orientation returns at once and skips the
            // rectangle check.
            if (fiveAdConfig.enableInterstitial) {
                for (FiveAdOrientation o : fiveAdConfig.interstitialOrientation.toSet()) {
                    if (softNoFillFlagInterstitial.get(o)) {
                        // この向きでリクエストを送ったのに広告が1つも返ってこなかった状態
                        Integer count = softNoFillCountInterstitial.get(o);
                        // When the count reaches the limit it is reset to 0, so after a NO_FILL
                        // the next empty round counts from 1 again.
                        if (count >= SOFT_NO_FILL_RETRY_COUNT) {
                            softNoFillCountInterstitial.put(o, 0);
                            return IOResult.errorOf(FiveAdListener.ErrorCode.NO_FILL);
                        } else {
                            return IOResult.errorOf(FiveAdListener.ErrorCode.NO_CACHED_AD);
                        }
                    }
                }
            }
            if (fiveAdConfig.enableRectangle) {
                FiveAdSize requestSize = fiveAdConfig.rectangleSize;
                if (softNoFillFlagRectangle.get(requestSize)) {
                    Integer count = softNoFillCountRectangle.get(requestSize);
                    if (count >= SOFT_NO_FILL_RETRY_COUNT) {
                        softNoFillCountRectangle.put(requestSize, 0);
                        return IOResult.errorOf(FiveAdListener.ErrorCode.NO_FILL);
                    } else {
                        return IOResult.errorOf(FiveAdListener.ErrorCode.NO_CACHED_AD);
                    }
                }
            }
            // Reached only when every requested key received a fill this round.
            return IOResult.valueOf(adResponse.ads.size());
        }

        @Override
        public void run() {
            // Also set here, because startLoading sets it but run clears it on exit.
            isLoading.set(true);
            // soft no fillのカウントを初期化する
            if (fiveAdConfig.enableInterstitial) {
                for (FiveAdOrientation o : fiveAdConfig.interstitialOrientation.toSet()) {
                    softNoFillCountInterstitial.put(o, 0);
                }
            }
            if (fiveAdConfig.enableRectangle) {
                softNoFillCountRectangle.put(fiveAdConfig.rectangleSize, 0);
            }
            userPrefs.loadAdId();
            // Runs once per thread start. If it fails, every round reports its error code without
            // calling task().
            IOResult<Void> loadFromDiskRes = loadFromDisk();
            do {
                // The cached-ad count is taken before the round, so isNextLoadingNeeded can
                // compare it with the round's result.
                int adCount = memoryCache.getAllCachedAd().size();
                IOResult<Integer> taskRes;
                if (loadFromDiskRes.isSuccess()) {
                    taskRes = task();
                } else {
                    taskRes = IOResult.errorOf(loadFromDiskRes.getErrorCode());
                }
                int waitSec = 0;
                if (memoryCache.isNextLoadingNeeded(adCount, taskRes)) {
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    // A success or NO_CACHED_AD loops again at once. NETWORK_ERROR waits 60 s and
                    // any other error waits 3600 s.
                    if (!taskRes.isSuccess() && taskRes.getErrorCode() != FiveAdListener.ErrorCode.NO_CACHED_AD) {
                        if (taskRes.getErrorCode() == FiveAdListener.ErrorCode.NETWORK_ERROR) {
                            waitSec = NETWORK_ERROR_SLEEP_SEC;
                        } else {
                            waitSec = FATAL_ERROR_SLEEP_SEC;
                        }
                    } else {
                        // In a do-while, continue jumps to the while(true) check, so the next
                        // round starts without waiting.
                        continue;
                    }
                }
                Log.d(TAG, "waitSec:" + waitSec);
                // waitSec == 0 waits until notified
                synchronized(downloadTaskMonitor) {
                    try {
                        // A timeout of 0 means wait with no time limit, which happens when
                        // isNextLoadingNeeded is false. For NETWORK_ERROR the wait is 60 × 1000 =
                        // 60000 ms.
                        downloadTaskMonitor.wait(waitSec * 1000);
                    } catch (InterruptedException e) {
                        Log.d(TAG, "thread interrupted!");
                        // If an interrupt came during a round, wait throws at once, so the thread
                        // exits here instead of sleeping.
                        break;
                    }
                }
            } while(true);
            isLoading.set(false);
        }
    }

    boolean showInterstitial(Activity activity, String slotId) {
        FiveAdOrientation orientation = userPrefs.getCurrentScreenOrientation();
        // Uses the current screen orientation, so an ad is shown only if one matching that
        // orientation and slot is cached. Otherwise the method returns false.
        Ad ad = memoryCache.selectAd(AdType.INTERSTITIAL, orientation, slotId);
        boolean res = false;
        if (ad != null) {
            Log.d(TAG, "showInterstitial:" + ad.ots + "," + ad.campaignId + "-" + ad.creativeId);
            res = viewAdapter.showInterstitial(activity, slotId, ad);
        }
        return res;
    }

    void startLoading() {
        // getAndSet makes the check and the claim one atomic step, so two calls at the same time
        // cannot start two threads.
        if (!isLoading.getAndSet(true)) {
            thread = new Thread(new AdLoadTask());
            thread.start();
        }
    }

    void stopLoading() {
        if (thread != null) {
            // The thread stops at its next interrupt check or wait. isLoading stays true until run
            // returns, so startLoading called before then starts no new thread.
            thread.interrupt();
        }
    }

    FiveAdRectangle newFiveAdRectangle(Activity activity, String slotId) {
        FiveAdRectangle fiveAdRectangle = null;
        // Returns null when no rectangle ad is ready.
        if (memoryCache.isReadyForRectangle()) {
            fiveAdRectangle = viewAdapter.newFiveAdRectangle(activity, slotId, fiveAdConfig.rectangleSize);
        }
        return fiveAdRectangle;
    }

    boolean isReadyForInterstitial() {
        return memoryCache.isReadyForInterstitial();
    }
    boolean isReadyForRectangle() {
        return memoryCache.isReadyForRectangle();
    }

    void enableSound(boolean enable) {
        viewAdapter.enableSound(enable);
    }
}
