/*
 * True only for a non-null string with at least one character.
 */
package ar.com.brarono.commons.util;

public class StringUtil {

  public static boolean isNotEmpty(String value) {
    return value != null && !value.isEmpty();
  }
}
