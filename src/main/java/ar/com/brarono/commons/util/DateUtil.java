package ar.com.brarono.commons.util;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class DateUtil {

  /**
   * The text is always UTC, with a literal Z and three millisecond digits, whatever the JVM's
   * zone.
   */
  private static final DateTimeFormatter JSON_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

  /**
   * ISO 8601 in UTC, with no '+', so the text can go into a URL unencoded.
   */
  public static String formatJsonDate(Date date) {
    // A null date throws NullPointerException.
    return JSON_DATE.format(date.toInstant());
  }
}
