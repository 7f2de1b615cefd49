/*
 * Lombok data bean with the customer key, which later calls take, and its accounts.
 */
package ar.com.brarono.macroapi.io;

import java.util.List;

import lombok.Data;

@Data
public class GetCustomerAccountsResponse {
  private String customerKey;
  private List<Account> accounts;
}
