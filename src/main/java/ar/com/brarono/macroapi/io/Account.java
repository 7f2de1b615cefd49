/*
 * Lombok data bean with an account's id, currency id and number.
 */
package ar.com.brarono.macroapi.io;

import lombok.Data;

@Data
public class Account {
  private Long accountId;
  private Long currencyId;
  private String number;
}
