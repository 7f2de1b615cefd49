/*
 * Lombok data bean with the customer key, account id and available amount.
 */
package ar.com.brarono.macroapi.io;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class PostAssessmentsResponse {
  private String customerKey;
  private Long accountId;
  private BigDecimal availableAmount;
}
