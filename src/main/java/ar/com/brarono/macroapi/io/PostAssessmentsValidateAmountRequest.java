/*
 * Lombok data bean carrying the single amount to validate.
 */
package ar.com.brarono.macroapi.io;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class PostAssessmentsValidateAmountRequest {
  private BigDecimal amount;
}
