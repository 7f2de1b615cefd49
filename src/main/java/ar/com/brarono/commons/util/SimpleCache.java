/*
 * Keeps values in a concurrent map with an absolute expiry in milliseconds; a missing or expired
 * entry reads as null.
 */
package ar.com.brarono.commons.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values that expire a given number of seconds after they are put.
 */
public class SimpleCache {

  private record Entry(Object value, long expiresAt) {
  }

  private final Map<String, Entry> entries = new ConcurrentHashMap<>();

  public void put(String key, Object value, int seconds) {
    // Multiplying by 1000L keeps the arithmetic in long, so large second counts don't overflow
    // int.
    entries.put(key, new Entry(value, System.currentTimeMillis() + seconds * 1000L));
  }

  public Object get(String key) {
    Entry entry = entries.get(key);
    // With <=, zero seconds expires at once. remove(key, entry) drops only the entry just read,
    // not one put meanwhile.
    if (entry == null || entry.expiresAt() <= System.currentTimeMillis()) {
      entries.remove(key, entry);
      return null;
    }
    return entry.value();
  }
}
