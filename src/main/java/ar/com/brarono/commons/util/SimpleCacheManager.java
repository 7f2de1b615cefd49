/*
 * One process-wide registry of SimpleCache by name. computeIfAbsent creates a cache atomically on
 * first request, so callers using the same name share one cache.
 */
package ar.com.brarono.commons.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The process's named caches.
 */
public class SimpleCacheManager {

  private static final SimpleCacheManager INSTANCE = new SimpleCacheManager();

  private final Map<String, SimpleCache> caches = new ConcurrentHashMap<>();

  public static SimpleCacheManager getInstance() {
    return INSTANCE;
  }

  public static String buildKey(String... parts) {
    // Joins parts with a colon, e.g. "a", "b" gives "a:b".
    return String.join(":", parts);
  }

  public SimpleCache getCache(String name) {
    return caches.computeIfAbsent(name, n -> new SimpleCache());
  }
}
