/*
 * Wraps a set of agro-loan REST endpoints on a configured base URL. Each public endpoint method
 * builds a path with query parameters, calls the shared RestConnector, logs any x-request-id
 * response header and returns the deserialized body. The class is also that connector's
 * RestSecurityManager: addHeaders attaches a bearer token from getAccessToken, which fetches one
 * with a client-credentials form POST and caches it. The doingLogin flag is the shared state tying
 * these together, switching headers to Basic credentials while the token request runs. Every
 * endpoint call except getOperationId takes an operation id and sends it as the operation-id query
 * parameter.
 */
package ar.com.brarono.macroapi.core;

import ar.com.brarono.commons.rest.core.RestConnector;
import ar.com.brarono.commons.rest.core.RestConnectorEnvironment;
import ar.com.brarono.commons.rest.core.RestConnectorException;
import ar.com.brarono.commons.rest.core.RestSecurityManager;
import ar.com.brarono.commons.rest.model.TokenOAuth2;
import ar.com.brarono.commons.rest.util.RestConnectorUtil;
import ar.com.brarono.commons.util.DateUtil;
import ar.com.brarono.commons.util.SimpleCache;
import ar.com.brarono.commons.util.SimpleCacheManager;
import ar.com.brarono.commons.util.StringUtil;
import ar.com.brarono.macroapi.io.CommonError;
import ar.com.brarono.macroapi.io.GetApplicationsResponse;
import ar.com.brarono.macroapi.io.GetArrangementResponse;
import ar.com.brarono.macroapi.io.GetCustomerAccountsResponse;
import ar.com.brarono.macroapi.io.GetOperationIdResponse;
import ar.com.brarono.macroapi.io.GetProductsResponse;
import ar.com.brarono.macroapi.io.GetSimulationResponse;
import ar.com.brarono.macroapi.io.GetSupplierAccountsResponse;
import ar.com.brarono.macroapi.io.PostApplicationRequest;
import ar.com.brarono.macroapi.io.PostApplicationResponse;
import ar.com.brarono.macroapi.io.PostAssessmentsResponse;
import ar.com.brarono.macroapi.io.PostAssessmentsValidateAmountRequest;
import ar.com.brarono.macroapi.io.PostAssessmentsValidateAmountResponse;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MacroApiConnector implements RestSecurityManager {

  private static final Logger log = LogManager.getLogger(MacroApiConnector.class);

  /**
   * Single HTTP client built in the constructor; every endpoint call and the token request go
   * through it.
   */
  private final RestConnector connector;
  /**
   * Client credentials, sent as Basic authorization only while the token request is in flight.
   */
  private final String username;
  private final String password;
  /**
   * True only between the start and end of the token POST in getAccessToken; addHeaders and
   * retryOnUnauthorized both branch on it.
   */
  private boolean doingLogin = false;
  /**
   * When true, addHeaders adds a constant x-request-id header to every bearer-authenticated
   * request.
   */
  private final boolean isSandbox;

  /**
   * Values for the filter-options query parameter of getApplications; the wire value is the string
   * field, not name(), so AGRO_SUPPLIER is sent as AGRO-SUPPLIER.
   */
  public enum FilterOptions {
    ALL("ALL"),
    DISTRIBUTOR("DISTRIBUTOR"),
    AGRO_SUPPLIER("AGRO-SUPPLIER");

    private final String value;

    FilterOptions(String value) {
      this.value = value;
    }
  }

  /**
   * Application states that getApplications sends as status-id using name(), so the constant
   * spelling is exactly what goes on the wire.
   */
  public enum Status {
    ACEPTADA,
    ERROR,
    EXPIRADA,
    LIQUIDADA,
    PENDIENTE,
    RECHAZADA,
    REVERSADA
  }

  /**
   * Copies credentials and the sandbox flag from the context, then builds the connector with this
   * object as its security manager, so requests made through it get their headers from addHeaders.
   */
  public MacroApiConnector(MacroApiConnectorContext context) {
    this.username = context.getUsername();
    this.password = context.getPassword();
    this.isSandbox = context.isSandbox();
    final RestConnectorEnvironment environment = new RestConnectorEnvironment(context.getBaseUrl());
    connector = new RestConnector(environment, this);
  }

  /**
   * Requests a new operation id; the header half of the returned pair is used only to log
   * x-request-id, and the body half is returned.
   */
  public GetOperationIdResponse getOperationId() throws RestConnectorException {
    final String path = "/v1/agro-loans/operations-id";
    log.debug("[getOperationId] Request GET por pedir un id de operacion con path [{}]", path);

    Pair<GetOperationIdResponse, MultivaluedMap<String, Object>> getOperationIdResponseWithHeaders =
        connector.genericGetWithResponseHeader(null,
            GetOperationIdResponse.class,
            CommonError.class,
            path
        );
    MultivaluedMap<String, Object> responseHeaders = getOperationIdResponseWithHeaders.getRight();
    // Guards against a null header map and a missing header before reading the first value;
    // further values of a repeated header are not logged.
    if (responseHeaders != null && responseHeaders.containsKey("x-request-id")) {
      log.debug("[getOperationId] Response x-request-id: {}", responseHeaders.get("x-request-id").get(0));
    }

    return getOperationIdResponseWithHeaders.getLeft();
  }

  public GetCustomerAccountsResponse getCustomerAccounts(String operationId, String customerTaxPayerNumber, String distributorTaxPayerNumber, Long currencyId) throws RestConnectorException {

    // currency-id is always added, while the distributor number is added only when non-empty. For
    // example customer 20123, operation op1 and currency 1 give
    // /v1/agro-loans/accounts/taxpayer-numbers/20123?operation-id=op1&currency-id=1.
    String path = "/v1/agro-loans/accounts/taxpayer-numbers/" + customerTaxPayerNumber + "?operation-id=" + operationId + "&currency-id="+currencyId;
    if (StringUtil.isNotEmpty(distributorTaxPayerNumber)) {
      path = path + "&distributor-taxpayer-number=" + distributorTaxPayerNumber;
    }
    log.debug("[getCustomerAccounts] Request GET por pedir las cuentas del cliente con path [{}]", path);

    Pair<GetCustomerAccountsResponse, MultivaluedMap<String, Object>> getCustomerAccountsResponseWithHeaders =
        connector.genericGetWithResponseHeader(null,
        GetCustomerAccountsResponse.class,
        CommonError.class,
        path
      );

    MultivaluedMap<String, Object> responseHeaders = getCustomerAccountsResponseWithHeaders.getRight();
    if (responseHeaders != null && responseHeaders.containsKey("x-request-id")) {
      log.debug("[getCustomerAccounts] Response x-request-id: {}", responseHeaders.get("x-request-id").get(0));
    }

    return getCustomerAccountsResponseWithHeaders.getLeft();
  }

  /**
   * POST with a null body; every input, including userIdentity, travels in the path or query
   * string.
   */
  public PostAssessmentsResponse postAssessmentsAvailability(
      String operationId, String customerKey, Long accountId, String userIdentity) throws RestConnectorException
  {
    String path = "/v1/agro-loans/assessments/customers/" + customerKey + "/availability?operation-id=" + operationId + "&account-id=" + accountId + "&user-identity=" + userIdentity;
    log.debug("[postAssessments] Request POST por crear un assessment con path [{}]", path);

    Pair<PostAssessmentsResponse, MultivaluedMap<String, Object>> postAssessmentResponseWithHeaders =
        connector.genericPostWithResponseHeader(null,
        PostAssessmentsResponse.class,
        CommonError.class,
        path,
        null
      );
    MultivaluedMap<String, Object> responseHeaders = postAssessmentResponseWithHeaders.getRight();
    if (responseHeaders != null && responseHeaders.containsKey("x-request-id")) {
      log.debug("[postAssessments] Response x-request-id: {}", responseHeaders.get("x-request-id").get(0));
    }

    return postAssessmentResponseWithHeaders.getLeft();
  }

  /**
   * GET of the products for a customer key, scoped by the operation id.
   */
  public GetProductsResponse getProducts(String operationId, String customerKey) throws RestConnectorException {
    String path = "/v1/agro-loans/products/customers/" + customerKey + "?operation-id=" + operationId;
    log.debug("[getProducts] Request GET por pedir productos con path [{}]", path);

    Pair<GetProductsResponse, MultivaluedMap<String, Object>> getProductsResponseWithHeaders =
        connector.genericGetWithResponseHeader(null,
            GetProductsResponse.class,
            CommonError.class,
            path
        );
    MultivaluedMap<String, Object> responseHeaders = getProductsResponseWithHeaders.getRight();
    if (responseHeaders != null && responseHeaders.containsKey("x-request-id")) {
      log.debug("[getProducts] Response x-request-id: {}", responseHeaders.get("x-request-id").get(0));
    }

    return getProductsResponseWithHeaders.getLeft();
  }

  /**
   * Supplier accounts take no customer key; only the operation id and the currency select them.
   */
  public GetSupplierAccountsResponse getSupplierAccounts(String operationId, Long currencyId) throws RestConnectorException {
    String path = "/v1/agro-loans/supplier/accounts?operation-id=" + operationId + "&currency-id=" + currencyId;
    log.debug("[getSupplierAccounts] Request GET por pedir cuentas de la insumera (biller) con path [{}]", path);

    Pair<GetSupplierAccountsResponse, MultivaluedMap<String, Object>> getSupplierAccountsResponseWithHeaders =
        connector.genericGetWithResponseHeader(null,
            GetSupplierAccountsResponse.class,
            CommonError.class,
            path
        );
    MultivaluedMap<String, Object> responseHeaders = getSupplierAccountsResponseWithHeaders.getRight();
    if (responseHeaders != null && responseHeaders.containsKey("x-request-id")) {
      log.debug("[getSupplierAccounts] Response x-request-id: {}", responseHeaders.get("x-request-id").get(0));
    }

    return getSupplierAccountsResponseWithHeaders.getLeft();
  }

  /**
   * Only the validate-amount request is sent as the body; the customer key and operation id stay
   * in the URL.
   */
  public PostAssessmentsValidateAmountResponse postAssessmentsValidateAmount(String operationId, String customerKey, PostAssessmentsValidateAmountRequest postAssessmentsValidateAmountRequest) throws RestConnectorException {
    String path = "/v1/agro-loans/assessments/customers/" + customerKey + "/validate-amount?operation-id=" + operationId;
    log.debug("[postAssessmentsValidateAmount] Request POST por validar importes del prestamo con request [{}] y path [{}]", postAssessmentsValidateAmountRequest, path);

    Pair<PostAssessmentsValidateAmountResponse, MultivaluedMap<String, Object>> postAssessmentsValidateAmountResponseWithHeaders =
        connector.genericPostWithResponseHeader(postAssessmentsValidateAmountRequest,
            PostAssessmentsValidateAmountResponse.class,
            CommonError.class,
            path,
            null
        );
    MultivaluedMap<String, Object> responseHeaders = postAssessmentsValidateAmountResponseWithHeaders.getRight();
    if (responseHeaders != null && responseHeaders.containsKey("x-request-id")) {
      log.debug("[postAssessmentsValidateAmount] Response x-request-id: {}", responseHeaders.get("x-request-id").get(0));
    }

    return postAssessmentsValidateAmountResponseWithHeaders.getLeft();
  }

  /**
   * Sends an empty POST and returns the body half typed as Void, so callers get no data back;
   * success is shown by the absence of a RestConnectorException.
   */
  public Void postParameters(String operationId, String customerKey, Long currencyId) throws RestConnectorException {
    String path = "/v1/agro-loans/parameters/customers/" + customerKey + "/product-currencies/" + currencyId + "?operation-id=" + operationId;
    log.debug("[postParameters] Request POST por settear parametros del prestamo con path [{}]", path);

    Pair<Void, MultivaluedMap<String, Object>> postParametersResponseWithHeaders =
        connector.genericPostWithResponseHeader(null,
            Void.class,
            CommonError.class,
            path,
            null
        );
    MultivaluedMap<String, Object> responseHeaders = postParametersResponseWithHeaders.getRight();
    if (responseHeaders != null && responseHeaders.containsKey("x-request-id")) {
      log.debug("[postParameters] Response x-request-id: {}", responseHeaders.get("x-request-id").get(0));
    }

    return postParametersResponseWithHeaders.getLeft();
  }

  /**
   * Returns the arrangements available to the customer within the given product category.
   */
  public GetArrangementResponse getArrangement(String operationId, String customerKey, Long productCategoryId) throws RestConnectorException {
    String path = "/v1/agro-loans/arrangement/customers/" + customerKey + "?operation-id=" + operationId + "&product-category-id=" + productCategoryId;
    log.debug("[getArrangementResponse] Request GET por pedir convenios disponibles con path [{}]", path);

    Pair<GetArrangementResponse, MultivaluedMap<String, Object>> getArrangementResponseWithHeaders =
        connector.genericGetWithResponseHeader(null,
            GetArrangementResponse.class,
            CommonError.class,
            path
        );
    MultivaluedMap<String, Object> responseHeaders = getArrangementResponseWithHeaders.getRight();
    if (responseHeaders != null && responseHeaders.containsKey("x-request-id")) {
      log.debug("[getArrangement] Response x-request-id: {}", responseHeaders.get("x-request-id").get(0));
    }

    return getArrangementResponseWithHeaders.getLeft();
  }

  /**
   * Simulates a loan for the customer under the given arrangement id, sent as the query parameter
   * exactly as spelled in the path.
   */
  public GetSimulationResponse getSimulation(String operationId, String customerKey, Long arrangementId) throws RestConnectorException {
    String path = "/v1/agro-loans/simulation/customers-id/" + customerKey + "?operation-id=" + operationId + "&arrangment-id=" + arrangementId;
    log.debug("[getSimulationResponse] Request GET por pedir simulacion con path [{}]", path);

    Pair<GetSimulationResponse, MultivaluedMap<String, Object>> getSimulationResponseWithHeaders =
        connector.genericGetWithResponseHeader(null,
            GetSimulationResponse.class,
            CommonError.class,
            path
        );
    MultivaluedMap<String, Object> responseHeaders = getSimulationResponseWithHeaders.getRight();
    if (responseHeaders != null && responseHeaders.containsKey("x-request-id")) {
      log.debug("[getSimulation] Response x-request-id: {}", responseHeaders.get("x-request-id").get(0));
    }

    return getSimulationResponseWithHeaders.getLeft();
  }

  /**
   * Posts the application body for the customer; the debug line prints the request through its
   * toString.
   */
  public PostApplicationResponse postApplication(String operationId, String customerKey, PostApplicationRequest postApplicationRequest) throws RestConnectorException {
    String path = "/v1/agro-loans/applications/customers-id/" + customerKey + "?operation-id=" + operationId;
    log.debug("[postApplication] Request POST por generar prestamo con request [{}] y path [{}]", postApplicationRequest, path);

    Pair<PostApplicationResponse, MultivaluedMap<String, Object>> postApplicationResponseWithHeaders =
        connector.genericPostWithResponseHeader(postApplicationRequest,
            PostApplicationResponse.class,
            CommonError.class,
            path,
            null
        );
    MultivaluedMap<String, Object> responseHeaders = postApplicationResponseWithHeaders.getRight();
    if (responseHeaders != null && responseHeaders.containsKey("x-request-id")) {
      log.debug("[postApplications] Response x-request-id: {}", responseHeaders.get("x-request-id").get(0));
    }

    return postApplicationResponseWithHeaders.getLeft();
  }

  /**
   * Builds the query string from optional filters and adds each one only when present: strings
   * when non-empty, objects when non-null and the id list when non-empty.
   */
  public GetApplicationsResponse getApplications(
      String operationId,
      String customerTaxPayerNumber,
      String distributorTaxPayerNumber,
      FilterOptions filterOptions,
      List<Long> productCategoriesIds,
      Status statusId,
      Date dateFrom,
      Date dateTo,
      String orderBy,
      String order,
      Integer page,
      Integer recordsNumber
  ) throws RestConnectorException {

    // For example operation op1, categories [3, 7], status PENDIENTE and page 2 yield
    // /v1/agro-loans/applications?operation-id=op1&product-categories-ids=3,7&status-id=PENDIENTE&page=2;
    // the parameter order is fixed by the order of these checks.
    String path = "/v1/agro-loans/applications?operation-id=" + operationId;
    if (StringUtil.isNotEmpty(customerTaxPayerNumber)) {
      path = path + "&customer-taxpayer-number=" + customerTaxPayerNumber;
    }
    if (StringUtil.isNotEmpty(distributorTaxPayerNumber)) {
      path = path + "&distributor-taxpayer-number=" + distributorTaxPayerNumber;
    }
    if (filterOptions != null) {
      path = path + "&filter-options=" + filterOptions.value;
    }
    if (CollectionUtils.isNotEmpty(productCategoriesIds)) {
      // Ids are joined with commas into one parameter rather than sent as repeated parameters.
      path = path + "&product-categories-ids=" + productCategoriesIds.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
    if (statusId != null) {
      path = path + "&status-id=" + statusId.name();
    }
    if (dateFrom != null) {
      // Both dates go through DateUtil.formatJsonDate, so their text form is whatever that helper
      // produces.
      path = path + "&date-from=" + DateUtil.formatJsonDate(dateFrom);
    }
    if (dateTo != null) {
      path = path + "&date-to=" + DateUtil.formatJsonDate(dateTo);
    }
    if (StringUtil.isNotEmpty(orderBy)) {
      path = path + "&order-by=" + orderBy;
    }
    if (StringUtil.isNotEmpty(order)) {
      path = path + "&order=" + order;
    }
    if (page != null) {
      path = path + "&page=" + page;
    }
    if (recordsNumber != null) {
      path = path + "&records-number=" + recordsNumber;
    }
    log.debug("[getApplications] Request GET por pedir aplicaciones con path [{}]", path);

    Pair<GetApplicationsResponse, MultivaluedMap<String, Object>> getApplicationsResponseWithHeaders =
        connector.genericGetWithResponseHeader(null,
            GetApplicationsResponse.class,
            CommonError.class,
            path
        );
    MultivaluedMap<String, Object> responseHeaders = getApplicationsResponseWithHeaders.getRight();
    if (responseHeaders != null && responseHeaders.containsKey("x-request-id")) {
      log.debug("[getApplications] Response x-request-id: {}", responseHeaders.get("x-request-id").get(0));
    }

    return getApplicationsResponseWithHeaders.getLeft();
  }
  /**
   * Chooses the Authorization header by state: Basic credentials while the token request runs,
   * otherwise a bearer token from the cache or from a fresh fetch. A null builder is returned
   * untouched.
   */
  @Override
  public Invocation.Builder addHeaders(Invocation.Builder builder) throws RestConnectorException {
    if (builder != null) {
      if (doingLogin) {
        builder.header("Authorization", RestConnectorUtil.getBasicAuthHeader(username, password));
      } else {
        // getAccessToken(false) reuses the cached token and posts to the token endpoint only on a
        // cache miss; any failure there propagates out of addHeaders.
        builder.header("Authorization", "Bearer " + getAccessToken(false));
        if (isSandbox) {
          // The sandbox x-request-id goes only on bearer requests, never on the
          // Basic-authenticated token request.
          builder.header("x-request-id", "f61c2780-1f91-48f8-aed7-e687b4c617df");
        }
      }
    }
    return builder;
  }

  /**
   * Refreshes the token after an unauthorized reply and reports whether the refresh worked. During
   * login it returns false at once, so a rejected credentials request is not retried; a failed
   * refresh is logged and also yields false.
   */
  @Override
  public boolean retryOnUnauthorized() {
    if (!doingLogin) { // si estoy haciendo login y tuve un unauthorized lo marco como error
      try {
        getAccessToken(true);
        return true;
      } catch (RestConnectorException e) {
        log.error(e);
      }
    }
    return false;
  }

  /**
   * HTTPS errors are never disabled for this connector.
   */
  @Override
  public boolean getDisableHTTPSErrors() {
    return false;
  }

  /**
   * Returns the cached bearer token, or, when force is true or the cache holds none, posts a
   * client-credentials form and caches the new token. The cache name and key depend only on the
   * class, not on the username.
   */
  public String getAccessToken(boolean force) throws RestConnectorException {
    SimpleCache cache = SimpleCacheManager.getInstance().getCache(MacroApiConnector.class.getName());
    String cacheKey = SimpleCacheManager.buildKey("accessToken");

    // A null here means no live entry, which triggers the fetch below.
    String accessToken = (String) cache.get(cacheKey);

    if (force || accessToken == null) {
      final Form form = new Form();
      form.param("scope", "openid");
      form.param("grant_type", "client_credentials");

      log.debug("[getAccessToken] Por obtener token con username [{}]", username);
      // Set before the POST so that addHeaders sends Basic credentials for this request; the
      // finally block clears it even when the POST throws, so later calls go back to bearer
      // tokens.
      doingLogin = true;
      Pair<TokenOAuth2, MultivaluedMap<String, Object>> postTokenOauth2ResponseWithHeaders;
      try {
        postTokenOauth2ResponseWithHeaders =
            connector.genericPostWithResponseHeader(form,
              TokenOAuth2.class,
              CommonError.class,
              "/v1/oauth/token",
              "application/json",
              "application/x-www-form-urlencoded"
            );
      } finally {
        doingLogin = false;
      }
      MultivaluedMap<String, Object> responseHeaders = postTokenOauth2ResponseWithHeaders.getRight();
      if (responseHeaders != null && responseHeaders.containsKey("x-request-id")) {
        log.debug("[postTokenOauth2] Response x-request-id: {}", responseHeaders.get("x-request-id").get(0));
      }

      // The body's access token becomes both the cached value and the method's result.
      TokenOAuth2 tokenOAuth2Response = postTokenOauth2ResponseWithHeaders.getLeft();
      accessToken = tokenOAuth2Response.getAccessToken();
      log.debug("[getAccessToken] Token recuperado. Expira en [{}] segs. Lo agrego al a cache", tokenOAuth2Response.getExpiresIn());
      // Entries are kept 10 seconds less than the reported lifetime, so the token is refetched
      // before it expires; for expiresIn 3600 the entry lives 3590.
      cache.put(cacheKey, accessToken, tokenOAuth2Response.getExpiresIn().intValue() - 10);
    }

    return accessToken;
  }
}
