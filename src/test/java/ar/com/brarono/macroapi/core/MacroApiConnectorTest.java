/*
 * Runs each MacroApiConnector call against the stub server, started as a child JVM on a free port
 * and shared by all tests with one connector. Most tests fetch a new operation id first: the stub
 * rejects an operation-id it has not registered, and it keeps per-operation state (validated
 * amount, customer, category) that later calls of the same operation read. The stub's application
 * list lasts as long as its process, so the listing tests use taxpayer numbers that no other test
 * uses.
 */
package ar.com.brarono.macroapi.core;

import static org.junit.jupiter.api.Assertions.*;

import ar.com.brarono.commons.rest.core.RestConnectorException;
import ar.com.brarono.macroapi.core.MacroApiConnector.Status;
import ar.com.brarono.macroapi.io.Application;
import ar.com.brarono.macroapi.io.CommonError;
import ar.com.brarono.macroapi.io.GetCustomerAccountsResponse;
import ar.com.brarono.macroapi.io.GetSimulationResponse;
import ar.com.brarono.macroapi.io.PostApplicationRequest;
import ar.com.brarono.macroapi.io.PostApplicationResponse;
import ar.com.brarono.macroapi.io.PostAssessmentsResponse;
import ar.com.brarono.macroapi.io.PostAssessmentsValidateAmountRequest;
import ar.com.brarono.macroapi.io.PostAssessmentsValidateAmountResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Every call against stubs/MacroApiStub.java, run as a child process.
 */
class MacroApiConnectorTest {

  private static final String CUSTOMER = "20123456789";
  private static Process stub;
  /**
   * Port of the first start; the restart test binds to it again so the connectors' base URL stays
   * right.
   */
  private static int port;
  private static MacroApiConnector connector;

  @BeforeAll
  static void start() throws Exception {
    port = startStub(0);
    connector = connector("secret");
  }

  @AfterAll
  static void stop() {
    stub.destroy();
  }

  private static int startStub(int requestedPort) throws Exception {
    // Launches the stub source file with the running JDK's java. The relative stub path needs the
    // project root as working directory, and the stub's stderr shows in the test output.
    stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "stubs/MacroApiStub.java", String.valueOf(requestedPort), "user", "secret").redirectError(ProcessBuilder.Redirect.INHERIT).start();
    // Blocks for the first output line, e.g. "listening on 53412" gives 53412. If the stub exits
    // before printing, readLine gives null and this throws.
    return Integer.parseInt(new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine().replace("listening on ", ""));
  }

  private static MacroApiConnector connector(String password) {
    return new MacroApiConnector(new MacroApiConnectorContext() {
      public String getBaseUrl() {
        return "http://localhost:" + port;
      }

      public String getUsername() {
        return "user";
      }

      public String getPassword() {
        return password;
      }

      public boolean isSandbox() {
        return false;
      }
    });
  }

  private static String operationId() throws Exception {
    return connector.getOperationId().getOperationId();
  }

  private static PostAssessmentsValidateAmountResponse validate(String operationId, long amount) throws Exception {
    PostAssessmentsValidateAmountRequest request = new PostAssessmentsValidateAmountRequest();
    request.setAmount(BigDecimal.valueOf(amount));
    return connector.postAssessmentsValidateAmount(operationId, "CK-1", request);
  }

  /**
   * The accounts call records the customer number and the arrangement call records the category in
   * the stub's operation, so the application created afterwards carries both. The stub reads only
   * the amount from the request body.
   */
  private static PostApplicationResponse apply(String operationId, String customer, long amount, long productCategoryId) throws Exception {
    String customerKey = connector.getCustomerAccounts(operationId, customer, null, 1L).getCustomerKey();
    connector.getArrangement(operationId, customerKey, productCategoryId);
    PostApplicationRequest request = new PostApplicationRequest();
    request.setAmount(BigDecimal.valueOf(amount));
    return connector.postApplication(operationId, customerKey, request);
  }

  private static List<Long> applicationIds(String customer, String distributor, List<Long> categories, Status status, Date from, Date to)
      throws Exception {
    return connector.getApplications(operationId(), customer, distributor, null, categories, status, from, to, null, null, null, null)
        .getApplications().stream().map(Application::getApplicationId).toList();
  }

  @Test
  void getOperationId() throws Exception {
    assertNotEquals(operationId(), operationId());
  }

  @Test
  void getCustomerAccounts() throws Exception {
    // The stub builds the key as CK- plus the taxpayer number from the path, and echoes
    // currency-id as the account's currency.
    GetCustomerAccountsResponse accounts = connector.getCustomerAccounts(operationId(), CUSTOMER, "30111111111", 2L);
    assertTrue(accounts.getCustomerKey().contains(CUSTOMER));
    assertEquals(2L, accounts.getAccounts().get(0).getCurrencyId());
  }

  @Test
  void postAssessmentsAvailability() throws Exception {
    PostAssessmentsResponse assessment = connector.postAssessmentsAvailability(operationId(), "CK-1", 7L, "user");
    assertEquals("CK-1", assessment.getCustomerKey());
    assertEquals(7L, assessment.getAccountId());
  }

  @Test
  void getProducts() throws Exception {
    assertFalse(connector.getProducts(operationId(), "CK-1").getProducts().isEmpty());
  }

  @Test
  void getSupplierAccounts() throws Exception {
    assertEquals(3L, connector.getSupplierAccounts(operationId(), 3L).getAccounts().get(0).getCurrencyId());
  }

  @Test
  void postAssessmentsValidateAmount() throws Exception {
    PostAssessmentsValidateAmountResponse validation = validate(operationId(), 1000);
    // compareTo ignores scale, unlike BigDecimal.equals, so 1000 and 1000.0 count as the same.
    assertEquals(0, BigDecimal.valueOf(1000).compareTo(validation.getAmount()));
    assertTrue(validation.getValid());
  }

  @Test
  void postParameters() throws Exception {
    // The stub answers this route with 204 and no body, which the assertion expects to come back
    // as null.
    assertNull(connector.postParameters(operationId(), "CK-1", 1L));
  }

  @Test
  void getArrangement() throws Exception {
    assertEquals(4L, connector.getArrangement(operationId(), "CK-1", 4L).getArrangements().get(0).getProductCategoryId());
  }

  @Test
  void getSimulation() throws Exception {
    String operationId = operationId();
    // Must run first in the same operation: the stub's simulation reads the stored amount and
    // answers 400 when there is none.
    validate(operationId, 1000);
    GetSimulationResponse simulation = connector.getSimulation(operationId, "CK-1", 9L);
    assertEquals(9L, simulation.getArrangementId());
    assertEquals(0, BigDecimal.valueOf(1000).compareTo(simulation.getAmount()));
  }

  @Test
  void postApplication() throws Exception {
    // 1000 is within the stub's 200000 limit, so the status is PENDIENTE.
    assertEquals(Status.PENDIENTE, apply(operationId(), CUSTOMER, 1000, 1L).getStatus());
  }

  @Test
  void getApplications() throws Exception {
    Long applicationId = apply(operationId(), "20000000001", 1000, 1L).getApplicationId();
    assertEquals(List.of(applicationId), applicationIds("20000000001", null, null, null, null, null));
  }

  @Test
  void getApplicationsFiltersNarrowTheList() throws Exception {
    String operationId = operationId();
    // One operation: 1000 under category 1 gives PENDIENTE, and 1 000 000 under category 2 exceeds
    // 200000 and gives RECHAZADA. Results without an order keep creation order.
    Long accepted = apply(operationId, "20000000002", 1000, 1L).getApplicationId();
    Long rejected = apply(operationId, "20000000002", 1_000_000, 2L).getApplicationId();
    Date minuteAgo = new Date(System.currentTimeMillis() - 60_000);
    Date inAMinute = new Date(System.currentTimeMillis() + 60_000);
    // An empty distributor number is left out, as if not given.
    assertEquals(List.of(accepted, rejected), applicationIds("20000000002", "", null, null, minuteAgo, inAMinute));
    // The status filter keeps the first, the category filter keeps the second, and a date-from in
    // the future excludes both.
    assertEquals(List.of(accepted), applicationIds("20000000002", null, null, Status.PENDIENTE, null, null));
    assertEquals(List.of(rejected), applicationIds("20000000002", null, List.of(2L), null, null, null));
    assertEquals(List.of(), applicationIds("20000000002", null, null, null, inAMinute, null));
  }

  @Test
  void tokenIsReusedUntilForced() throws Exception {
    // false reuses the token and true asks for a new one; the stub issues a new UUID each time.
    String token = connector.getAccessToken(false);
    assertEquals(token, connector.getAccessToken(false));
    assertNotEquals(token, connector.getAccessToken(true));
  }

  @Test
  void unknownTokenAfterRestartIsRefreshedAndRetried() throws Exception {
    connector.getAccessToken(false);
    // waitFor lets the old process release the port before the new one binds it. The new stub
    // knows no token, so the call below first meets a 401.
    stub.destroy();
    stub.waitFor();
    startStub(port);
    assertNotNull(operationId());
  }

  @Test
  void wrongPasswordIs401() {
    // The stub answers 401 to Basic credentials that don't match the username and password it was
    // started with.
    RestConnectorException e = assertThrows(RestConnectorException.class, () -> connector("wrong").getAccessToken(true));
    assertEquals(401, e.getStatus());
  }

  @Test
  void unknownOperationIdIs400WithMessage() {
    // The stub reports the unregistered operation-id as a 400 with the id in the message, read
    // back as a CommonError.
    RestConnectorException e = assertThrows(RestConnectorException.class, () -> connector.getProducts("never-made", "CK-1"));
    assertEquals(400, e.getStatus());
    assertTrue(((CommonError) e.getError()).getMessage().contains("never-made"));
  }
}
