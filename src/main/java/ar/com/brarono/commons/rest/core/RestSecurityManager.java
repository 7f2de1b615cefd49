package ar.com.brarono.commons.rest.core;

import javax.ws.rs.client.Invocation;

/**
 * Supplies the auth headers of a RestConnector and decides on 401 retries.
 */
public interface RestSecurityManager {
  public Invocation.Builder addHeaders(Invocation.Builder builder) throws RestConnectorException;
  /**
   * This is asked only after a 401. True sends the same request once more.
   */
  public boolean retryOnUnauthorized();
  public boolean getDisableHTTPSErrors();
}
