/*
 * Lombok data bean with a simulation's arrangement id, amount and total amount.
 */
package ar.com.brarono.macroapi.io;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class GetSimulationResponse {
  private Long arrangementId;
  private BigDecimal amount;
  private BigDecimal totalAmount;
}
