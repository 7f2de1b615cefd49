package ar.com.brarono.commons.rest.core;

/**
 * Where a RestConnector sends its requests.
 */
public class RestConnectorEnvironment {

  private final String baseUrl;

  public RestConnectorEnvironment(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  /**
   * This is joined to each request path as text, with no slash added.
   */
  public String getBaseUrl() {
    return baseUrl;
  }
}
