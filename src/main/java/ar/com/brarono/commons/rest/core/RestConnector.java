/*
 * Sends HTTP requests with JSON bodies to paths under one base URL and returns the decoded answer
 * body with the response headers. Each call goes through execute, which uses send to build the
 * target from base URL, path and query map, let the security manager add its headers, and invoke.
 * A 401 is sent once more when the manager agrees. Answers outside 2xx become a
 * RestConnectorException with the status and the body read as the caller's error class; transport
 * or mapping failures become one with status 0. One Jersey client, built in the constructor,
 * serves every call.
 */
package ar.com.brarono.commons.rest.core;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ContextResolver;

import org.apache.commons.lang3.tuple.Pair;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.jackson.JacksonFeature;

/**
 * JSON over HTTP against one base URL; the security manager adds the auth headers of each request.
 */
public class RestConnector {

  private final RestConnectorEnvironment environment;
  private final RestSecurityManager securityManager;
  private final Client client;

  public RestConnector(RestConnectorEnvironment environment, RestSecurityManager securityManager) {
    this.environment = environment;
    this.securityManager = securityManager;
    // Unknown JSON fields are skipped instead of failing the read, so answers with extra fields
    // still map onto the response classes.
    final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    final ClientBuilder builder = ClientBuilder.newBuilder()
        .register(JacksonFeature.class)
        .register(new ContextResolver<ObjectMapper>() {
          @Override
          public ObjectMapper getContext(Class<?> type) {
            // The same mapper is handed out for every type, so every entity read and written uses
            // the setting above.
            return mapper;
          }
        })
        // A POST with no body is refused by Jersey unless this validation is off.
        .property(ClientProperties.SUPPRESS_HTTP_COMPLIANCE_VALIDATION, true);
    // Read once here: when set, TLS accepts any server certificate and any host name for every
    // request of this connector.
    if (securityManager.getDisableHTTPSErrors()) {
      builder.sslContext(trustAll()).hostnameVerifier((host, session) -> true);
    }
    client = builder.build();
  }

  public <T, E> Pair<T, MultivaluedMap<String, Object>> genericGetWithResponseHeader(
      Map<String, Object> queryParams, Class<T> responseClass, Class<E> errorClass, String path) throws RestConnectorException {
    return execute("GET", queryParams, null, responseClass, errorClass, path, null, null);
  }

  public <T, E> Pair<T, MultivaluedMap<String, Object>> genericPostWithResponseHeader(
      Object request, Class<T> responseClass, Class<E> errorClass, String path, String mediaType) throws RestConnectorException {
    return genericPostWithResponseHeader(request, responseClass, errorClass, path, mediaType, mediaType);
  }

  public <T, E> Pair<T, MultivaluedMap<String, Object>> genericPostWithResponseHeader(
      Object request, Class<T> responseClass, Class<E> errorClass, String path, String accept, String contentType) throws RestConnectorException {
    return execute("POST", null, request, responseClass, errorClass, path, accept, contentType);
  }

  private <T, E> Pair<T, MultivaluedMap<String, Object>> execute(String method, Map<String, Object> queryParams, Object request,
      Class<T> responseClass, Class<E> errorClass, String path, String accept, String contentType) throws RestConnectorException {
    try {
      Response response = send(method, queryParams, request, path, accept, contentType);
      // retryOnUnauthorized is asked only after a 401, and at most one retry happens. send calls
      // addHeaders again, so headers the manager changed in between go on the second attempt,
      // whose status is then used as it is.
      if (response.getStatus() == Response.Status.UNAUTHORIZED.getStatusCode() && securityManager.retryOnUnauthorized()) {
        response.close();
        response = send(method, queryParams, request, path, accept, contentType);
      }
      try {
        if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
          // An empty error answer gives a null error. A body that can't be read as errorClass
          // makes readEntity throw ProcessingException, which the outer catch turns into status 0.
          throw new RestConnectorException(response.getStatus(), response.hasEntity() ? response.readEntity(errorClass) : null);
        }
        // Void.class skips reading, and an answer without a body, such as a 204, gives a null
        // first element.
        T body = responseClass != Void.class && response.hasEntity() ? response.readEntity(responseClass) : null;
        return Pair.of(body, response.getHeaders());
      } finally {
        response.close();
      }
    } catch (ProcessingException e) {
      throw new RestConnectorException(e);
    }
  }

  private Response send(String method, Map<String, Object> queryParams, Object request, String path, String accept, String contentType)
      throws RestConnectorException {
    // Plain concatenation: the slash between base URL and path must come from one of the two.
    WebTarget target = client.target(environment.getBaseUrl() + path);
    if (queryParams != null) {
      for (Map.Entry<String, Object> param : queryParams.entrySet()) {
        // WebTarget is immutable, so the returned target must be kept; a null value leaves that
        // name out of the query.
        target = target.queryParam(param.getKey(), param.getValue());
      }
    }
    final Entity<?> entity = request != null ? Entity.entity(request, contentType != null ? contentType : MediaType.APPLICATION_JSON) : null;
    return securityManager.addHeaders(target.request(accept != null ? accept : MediaType.APPLICATION_JSON)).method(method, entity);
  }

  /**
   * Its only trust manager checks nothing, and the checked setup exceptions are rethrown unchecked
   * so the constructor needn't declare them.
   */
  private static SSLContext trustAll() {
    try {
      final SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, new TrustManager[] {new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
          return new X509Certificate[0];
        }
      }}, new SecureRandom());
      return context;
    } catch (java.security.GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
