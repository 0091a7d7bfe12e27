package net.mivorio.dev710560.app829175;

/**
 * A screen's client of the bound AudioCacheService. The screen holds it only while it is bound to
 * the service, and drops it when the service disconnects.
 */
public class CacheClient {
}
