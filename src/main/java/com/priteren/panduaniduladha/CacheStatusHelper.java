package com.priteren.panduaniduladha;

/**
 * Type of the cache status helper slot that Audio158714 keeps beside its AudioCacheService
 * binding and clears when the binding is lost. The screen asks nothing of it, so it has no
 * members.
 */
final class CacheStatusHelper {
}
