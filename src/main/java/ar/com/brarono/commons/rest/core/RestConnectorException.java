package ar.com.brarono.commons.rest.core;

/**
 * An answer outside 2xx, with its status and its error body, or a transport failure (status 0).
 */
public class RestConnectorException extends Exception {

  private final int status;
  /**
   * This field is not serialized, so a deserialized copy has a null error.
   */
  private final transient Object error;

  public RestConnectorException(int status, Object error) {
    // For example, 401 with no body gives "HTTP 401". Otherwise the error's toString follows.
    super("HTTP " + status + (error != null ? ": " + error : ""));
    this.status = status;
    this.error = error;
  }

  public RestConnectorException(Throwable cause) {
    super(cause);
    this.status = 0;
    this.error = null;
  }

  public int getStatus() {
    return status;
  }

  public Object getError() {
    return error;
  }
}
