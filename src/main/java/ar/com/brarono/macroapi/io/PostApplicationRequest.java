/*
 * Lombok data bean sent to create an application: both accounts, arrangement and amount.
 */
package ar.com.brarono.macroapi.io;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class PostApplicationRequest {
  private Long accountId;
  private Long supplierAccountId;
  private Long arrangementId;
  private BigDecimal amount;
}
