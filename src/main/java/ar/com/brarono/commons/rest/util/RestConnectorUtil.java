/*
 * Builds an HTTP Basic Authorization value: "Basic " followed by the Base64 of the UTF-8 bytes of
 * username, colon and password.
 */
package ar.com.brarono.commons.rest.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class RestConnectorUtil {

  public static String getBasicAuthHeader(String username, String password) {
    return "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
  }
}
