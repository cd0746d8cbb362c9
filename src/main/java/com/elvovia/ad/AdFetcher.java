package com.elvovia.ad;

import android.content.Context;

// Utility to fetch the ad resources.
class AdFetcher {
    private final Context ctx;
    /**
     * Cache holding ad resources saved on disk; checked before any network fetch.
     */
    private final DiskCache diskCache;
    AdFetcher(Context ctx, DiskCache diskCache) {
        this.ctx = ctx;
        this.diskCache = diskCache;
    }

    // get the binary at a given URL
    private IOResult<byte[]> fetchBinary(String url) {
        // Blocks until the request completes, so callers must not be on the UI thread.
        HttpResult res = NetUtil.doHttpGetBlocking(this.ctx, url);
        // A transport failure gives NETWORK_ERROR; any status other than exactly 200, including
        // other 2xx codes, gives INTERNAL_ERROR.
        return !res.isSuccess() ?
                IOResult.<byte[]>errorOf(FiveAdListener.ErrorCode.NETWORK_ERROR) :
                res.getHttpStatus() != 200 ? IOResult.<byte[]>errorOf(FiveAdListener.ErrorCode.INTERNAL_ERROR) :
                    IOResult.<byte[]>valueOf(res.getContentAsByteArray());
    }
    
    // Get the ad resource at a given URL.
    // If it is in the disk cache, return it directly.
    public IOResult<AdResource> fetchResource(String ots, AdResource resource) {
        // If a cached copy exists but fails to load, this falls through to the network instead of
        // returning the load error.
        if (this.diskCache.existsResource(ots, resource.extension)) {
            IOResult<AdResource> diskCacheRes = this.diskCache.loadResource(ots, resource.extension);
            if (diskCacheRes.isSuccess()) {
                return diskCacheRes;
            }
        }
        // Nothing here writes the fetched bytes back to the disk cache.
        IOResult<byte[]> netRes = this.fetchBinary(resource.url);
        if (!netRes.isSuccess()) {
            // fetch failed. return the error.
            return IOResult.<AdResource>errorOf(netRes.getErrorCode());
        } else {
            // fetch succeeded. return the result.
            AdResource res = new AdResource();
            res.url = resource.url;
            res.extension = resource.extension;
            res.bytes = netRes.getValue();
            res.isTotal = true;
            return IOResult.<AdResource>valueOf(res);
        }
    }

    // Get the shared ad resource at a given URL.
    // If it is in the disk cache, return it directly.
    public IOResult<AdResource> fetchSharedResource(String resourceId, AdResource resource) {
        // Same flow as fetchResource, but keyed by the shared resource id instead of ots.
        if (this.diskCache.existsSharedResource(resourceId, resource.extension)) {
            IOResult<AdResource> diskCacheRes = this.diskCache.loadSharedResource(resourceId, resource.extension);
            if (diskCacheRes.isSuccess()) {
                return diskCacheRes;
            }
        }
        IOResult<byte[]> netRes = this.fetchBinary(resource.url);
        if (!netRes.isSuccess()) {
            // fetch failed. return the error.
            return IOResult.<AdResource>errorOf(netRes.getErrorCode());
        } else {
            // fetch succeeded. return the result.
            AdResource res = new AdResource();
            res.url = resource.url;
            res.extension = resource.extension;
            res.bytes = netRes.getValue();
            res.isTotal = true;
            return IOResult.<AdResource>valueOf(res);
        }
    }
}
