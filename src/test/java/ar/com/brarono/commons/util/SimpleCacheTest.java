/*
 * Checks that a value put for zero seconds reads back as null, since its expiry equals the time it
 * was put.
 */
package ar.com.brarono.commons.util;

import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class SimpleCacheTest {

  @Test
  void entryPutForZeroSecondsIsGone() {
    SimpleCache cache = SimpleCacheManager.getInstance().getCache("test");
    cache.put("key", "value", 0);
    assertNull(cache.get("key"));
  }
}
