/*
 * Lombok data bean with the amount, the available amount and whether it is valid.
 */
package ar.com.brarono.macroapi.io;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class PostAssessmentsValidateAmountResponse {
  private BigDecimal amount;
  private BigDecimal availableAmount;
  private Boolean valid;
}
