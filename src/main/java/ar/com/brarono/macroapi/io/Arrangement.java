/*
 * Lombok data bean for an arrangement: its id, product category and rate.
 */
package ar.com.brarono.macroapi.io;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class Arrangement {
  private Long arrangementId;
  private Long productCategoryId;
  private BigDecimal rate;
}
