package com.solnorel.setan.impor1.id;

/**
 * Implemented by AudioCacheService, which reports its cache events as local broadcasts. It asks
 * for nothing the service does not already have.
 */
public interface CacheEventListener {
}
