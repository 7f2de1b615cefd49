/*
 * Lombok data bean for one listed application: taxpayer numbers, category, status, date and
 * amount.
 */
package ar.com.brarono.macroapi.io;

import ar.com.brarono.macroapi.core.MacroApiConnector.Status;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

@Data
public class Application {
  private Long applicationId;
  private String customerTaxPayerNumber;
  private String distributorTaxPayerNumber;
  private Long productCategoryId;
  private Status status;
  private Date date;
  private BigDecimal amount;
}
