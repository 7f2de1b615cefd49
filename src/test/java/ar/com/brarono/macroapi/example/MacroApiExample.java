/*
 * Calls run in a fixed order. The operation id from the first call goes to every later call, and
 * values move forward: the customer key and first account come from the accounts answer, the first
 * product's category goes into the arrangement call, the first arrangement goes into the
 * simulation and the application, and the first supplier account goes into the application. An
 * empty list in any of these answers makes get(0) throw and ends the run.
 */
package ar.com.brarono.macroapi.example;

import ar.com.brarono.macroapi.core.MacroApiConnector;
import ar.com.brarono.macroapi.core.MacroApiConnectorContext;
import ar.com.brarono.macroapi.io.GetArrangementResponse;
import ar.com.brarono.macroapi.io.GetCustomerAccountsResponse;
import ar.com.brarono.macroapi.io.GetProductsResponse;
import ar.com.brarono.macroapi.io.GetSupplierAccountsResponse;
import ar.com.brarono.macroapi.io.PostApplicationRequest;
import ar.com.brarono.macroapi.io.PostAssessmentsValidateAmountRequest;

import java.math.BigDecimal;

/**
 * One loan operation through MacroApiConnector, printing each answer.
 * Args: baseUrl username password customerTaxPayerNumber amount [sandbox]
 */
public class MacroApiExample {

  /**
   * One currency id serves the customer accounts, the parameters call and the supplier accounts.
   */
  private static final Long CURRENCY_ID = 1L;

  public static void main(String[] args) throws Exception {
    MacroApiConnector connector = new MacroApiConnector(new MacroApiConnectorContext() {
      public String getBaseUrl() {
        return args[0];
      }

      public String getUsername() {
        return args[1];
      }

      public String getPassword() {
        return args[2];
      }

      public boolean isSandbox() {
        // Sandbox is on only when a sixth argument parses as true; a missing one means false.
        return args.length > 5 && Boolean.parseBoolean(args[5]);
      }
    });
    String customerTaxPayerNumber = args[3];
    // Parsed from text, so the exact decimal given is kept, e.g. 1500.50.
    BigDecimal amount = new BigDecimal(args[4]);

    String operationId = print(connector.getOperationId()).getOperationId();
    GetCustomerAccountsResponse accounts = print(connector.getCustomerAccounts(operationId, customerTaxPayerNumber, null, CURRENCY_ID));
    String customerKey = accounts.getCustomerKey();
    Long accountId = accounts.getAccounts().get(0).getAccountId();
    print(connector.postAssessmentsAvailability(operationId, customerKey, accountId, args[1]));
    GetProductsResponse products = print(connector.getProducts(operationId, customerKey));
    GetSupplierAccountsResponse supplierAccounts = print(connector.getSupplierAccounts(operationId, CURRENCY_ID));
    PostAssessmentsValidateAmountRequest validateAmountRequest = new PostAssessmentsValidateAmountRequest();
    validateAmountRequest.setAmount(amount);
    print(connector.postAssessmentsValidateAmount(operationId, customerKey, validateAmountRequest));
    // Its answer is not printed; the fixed line only marks that the call returned.
    connector.postParameters(operationId, customerKey, CURRENCY_ID);
    System.out.println("postParameters: OK");
    GetArrangementResponse arrangements = print(connector.getArrangement(operationId, customerKey, products.getProducts().get(0).getProductCategoryId()));
    Long arrangementId = arrangements.getArrangements().get(0).getArrangementId();
    print(connector.getSimulation(operationId, customerKey, arrangementId));
    PostApplicationRequest applicationRequest = new PostApplicationRequest();
    applicationRequest.setAccountId(accountId);
    applicationRequest.setSupplierAccountId(supplierAccounts.getAccounts().get(0).getAccountId());
    applicationRequest.setArrangementId(arrangementId);
    applicationRequest.setAmount(amount);
    print(connector.postApplication(operationId, customerKey, applicationRequest));
    // Lists applications for the same customer with every other filter null.
    print(connector.getApplications(operationId, customerTaxPayerNumber, null, null, null, null, null, null, null, null, null, null));
  }

  private static <T> T print(T answer) {
    System.out.println(answer);
    return answer;
  }
}
