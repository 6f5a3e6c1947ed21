/*
 * Receives a cache entry's key together with its new download state.
 */
package com.solnorel.setan.impor1.id;

import com.solnorel.setan.impor1.id.CacheItem.CacheItemState;

public interface CacheStateListener {

    void onStateChanged(String key, CacheItemState state);

}
